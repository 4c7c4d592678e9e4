/*
 * Stores fields as one flat array of alternating names and values, copied from a HeadersBuilder.
 * Lookups compare names case-insensitively, and toBuilder() copies the array back into a new
 * builder for changes.
 */
package app.net;

import java.util.Collections;

/** An immutable list of header fields, in order; names match case-insensitively. */
public final class Headers {
    /** Names at even indices, each followed by its value. */
    private final String[] namesAndValues;

    public Headers(HeadersBuilder builder) {
        // toArray makes a new array, so later changes to the builder don't reach this instance.
        this.namesAndValues = builder.namesAndValues.toArray(new String[0]);
    }

    /** Returns the last value of the header named {@code name}, or null. */
    public String header(String name) {
        // Scans backwards, so the last duplicate wins: with fields "A: 1" then "a: 2", header("A")
        // returns "2".
        for (int i = namesAndValues.length - 2; i >= 0; i -= 2) {
            if (name.equalsIgnoreCase(namesAndValues[i])) return namesAndValues[i + 1];
        }
        return null;
    }

    /** The number of fields. */
    public int size() {
        return namesAndValues.length / 2;
    }

    public String name(int index) {
        // index runs from 0 to size() - 1; a name sits at twice the index, its value just after.
        return namesAndValues[index * 2];
    }

    public String value(int index) {
        return namesAndValues[index * 2 + 1];
    }

    /** Returns a builder that starts with these fields. */
    public HeadersBuilder toBuilder() {
        HeadersBuilder result = new HeadersBuilder();
        Collections.addAll(result.namesAndValues, namesAndValues);
        return result;
    }
}
