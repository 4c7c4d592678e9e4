/*
 * Thin wrappers for starting a StringBuilder and joining two strings.
 */
package app.net;

/** String building helpers. */
public final class Strings {
    private Strings() {
    }

    /** Returns a builder that starts with {@code prefix}. */
    public static StringBuilder builder(String prefix) {
        return new StringBuilder(prefix);
    }

    /** Returns {@code a} followed by {@code b}. */
    public static String concat(String a, String b) {
        // String.concat throws NullPointerException when either a or b is null, whereas + would
        // print "null".
        return a.concat(b);
    }
}
