/*
 * Collects fields in a public flat list of alternating names and values that Headers copies.
 * checkNameAndValue only validates and adds nothing; remove() drops every pair with a
 * case-insensitive name match.
 */
package app.net;

import java.util.ArrayList;
import java.util.List;

/** Builds {@link Headers}. */
public final class HeadersBuilder {
    /** Names at even indices, each followed by its value. */
    public final List<String> namesAndValues = new ArrayList<>(20);

    /** Throws unless {@code name} is a non-empty token of visible ASCII and {@code value} is printable ASCII or tab. */
    public void checkNameAndValue(String name, String value) {
        if (name == null) throw new NullPointerException("name == null");
        if (name.isEmpty()) throw new IllegalArgumentException("name is empty");
        for (int i = 0, length = name.length(); i < length; i++) {
            char c = name.charAt(i);
            // Rejects space, control chars, DEL and anything beyond ASCII: "Content Type" fails at
            // index 7.
            if (c <= '\u0020' || c >= '\u007f') {
                // %#04x prints the char as hex with a 0x prefix, so a space shows as 0x20.
                throw new IllegalArgumentException(Formats.format(
                        "Unexpected char %#04x at %d in header name: %s", (int) c, i, name));
            }
        }
        if (value == null) throw new NullPointerException("value for name " + name + " == null");
        for (int i = 0, length = value.length(); i < length; i++) {
            char c = value.charAt(i);
            // Values allow tab and space but no other control char, DEL or non-ASCII.
            if ((c <= '\u001f' && c != '\t') || c >= '\u007f') {
                throw new IllegalArgumentException(Formats.format(
                        "Unexpected char %#04x at %d in %s value: %s", (int) c, i, name, value));
            }
        }
    }

    /** Removes every field named {@code name}. */
    public HeadersBuilder remove(String name) {
        for (int i = 0; i < namesAndValues.size(); i += 2) {
            if (name.equalsIgnoreCase(namesAndValues.get(i))) {
                // Removing the same index twice drops the name, then the value that shifted into
                // its place.
                namesAndValues.remove(i); // name
                namesAndValues.remove(i); // value
                // Stepping back means the loop's += 2 revisits this index, which now holds the
                // next pair.
                i -= 2;
            }
        }
        return this;
    }
}
