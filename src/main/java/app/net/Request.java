/*
 * Holds a fixed HTTP request taken from a RequestBuilder: URL, method, headers, body and tag. The
 * cache-control view of the headers is parsed on first use and kept in a volatile field. toString
 * prints the method, the URL and any tag the caller set.
 */
package app.net;

public final class Request {
    public final HttpUrl url;
    public final String method;
    public final Headers headers;
    public final RequestBody body;
    public final Object tag;

    public volatile CacheControl cacheControl; // Lazily initialized.

    public Request(RequestBuilder builder) {
        this.url = builder.url;
        this.method = builder.method;
        this.headers = new Headers(builder.headers);
        this.body = builder.body;
        // Without an explicit tag the request is its own tag, so tag is never null. toString
        // checks for this and prints null instead of the request itself.
        this.tag = builder.tag != null ? builder.tag : this;
    }

    // XORs each character with a key chosen by its position.
    private static String decodeString(String s) {
        StringBuilder builder = new StringBuilder();
        char[] cs = s.toCharArray();
        for (int i = 0; i < cs.length; i++) {
            switch (i % 4) {
                case 0:
                    builder.append((char) (cs[i] ^ 0x4f44a));
                    break;
                case 1:
                    builder.append((char) (cs[i] ^ 0x59e033db));
                    break;
                case 2:
                    builder.append((char) (cs[i] ^ 0xae8a0446));
                    break;
                default:
                    builder.append((char) ~cs[i]);
                    break;
            }
        }
        return builder.toString();
    }

    public CacheControl cacheControl() {
        // The volatile field is read once into a local. Concurrent first calls may each parse the
        // headers, and the last write stays in the field.
        CacheControl result = cacheControl;
        return result != null ? result : (cacheControl = CacheControl.parse(headers));
    }

    @Override
    public String toString() {
        return Strings.builder(decodeString("").intern())
                .append(method)
                .append(decodeString("").intern())
                .append(url)
                .append(decodeString("").intern())
                .append(tag != this ? tag : null)
                .append('}')
                .toString();
    }
}
