/*
 * An immutable name-value pair for one HTTP/2 header field.
 */
package arm;

/** One HTTP/2 header field: a name and its value. */
public final class Header {
    public final String name;
    public final String value;

    public Header(String name, String value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public String toString() {
        // Prints "name: value"; for example, name ":status" with value "200" prints ":status:
        // 200".
        return name + ": " + value;
    }
}
