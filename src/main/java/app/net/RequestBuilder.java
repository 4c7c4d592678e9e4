/*
 * Gathers the parts of an HTTP request through chained setters, each of which validates its input
 * and returns this, and produces a Request with build(). It starts either from a default method
 * and an empty header set, or from the fields of an existing Request. build() itself checks only
 * that a URL was set.
 */
package app.net;

public class RequestBuilder {
    public String method;
    public HeadersBuilder headers;
    public HttpUrl url;
    public RequestBody body;
    public Object tag;

    public RequestBuilder() {
        this.method = decodeString("").intern();
        this.headers = new HeadersBuilder();
    }

    public RequestBuilder(Request request) {
        this.url = request.url;
        this.method = request.method;
        this.body = request.body;
        this.tag = request.tag;
        this.headers = request.headers.toBuilder();
    }

    // XORs each character with a key chosen by its position.
    private static String decodeString(String s) {
        StringBuilder builder = new StringBuilder();
        char[] cs = s.toCharArray();
        for (int i = 0; i < cs.length; i++) {
            switch (i % 4) {
                case 0:
                    builder.append((char) (cs[i] ^ 0x5d26d));
                    break;
                case 1:
                    builder.append((char) (cs[i] ^ 0x5a335f8e));
                    break;
                case 2:
                    builder.append((char) (cs[i] ^ 0x3a03fc45));
                    break;
                default:
                    builder.append((char) ~cs[i]);
                    break;
            }
        }
        return builder.toString();
    }

    /**
     * Sets the header named {@code name} to {@code value}. If this request
     * already has any headers with that name, they are all replaced.
     */
    public RequestBuilder header(String name, String value) {
        headers.checkNameAndValue(name, value);
        // Removing first makes this a replace: every earlier entry with the name goes, then
        // exactly one name and value pair is added, value after name.
        headers.remove(name);
        headers.namesAndValues.add(name);
        // Only the value is trimmed, so ' x ' is stored as 'x' while the name stays as given.
        headers.namesAndValues.add(value.trim());
        return this;
    }

    /**
     * Sets the URL target of this request.
     *
     * @throws IllegalArgumentException if {@code url} cannot be parsed.
     */
    public RequestBuilder url(String url) {
        if (url == null) {
            throw new NullPointerException(decodeString("").intern());
        }
        // Swap a leading three- or four-character prefix for another one before parsing.
        if (url.regionMatches(true, 0, decodeString("").intern(), 0, 3)) {
            url = Strings.builder(decodeString("").intern()).append(url.substring(3)).toString();
        } else if (url.regionMatches(true, 0, decodeString("").intern(), 0, 4)) {
            url = Strings.builder(decodeString("").intern()).append(url.substring(4)).toString();
        }

        HttpUrlBuilder parser = new HttpUrlBuilder();
        HttpUrl parsed = null;
        // Any result other than SUCCESS leaves parsed null. That becomes an
        // IllegalArgumentException whose message ends with the URL after any prefix swap.
        if (parser.parse(null, url) == ParseResult.SUCCESS) {
            parsed = parser.build();
        }
        if (parsed == null) {
            throw new IllegalArgumentException(Strings.concat(decodeString("").intern(), url));
        }
        return url(parsed);
    }

    /**
     * Sets the URL target of this request.
     */
    public RequestBuilder url(HttpUrl url) {
        if (url == null) throw new NullPointerException(decodeString("").intern());
        this.url = url;
        return this;
    }

    public RequestBuilder method(String method, RequestBody body) {
        if (method == null) throw new NullPointerException(decodeString("").intern());
        if (method.length() == 0) {
            throw new IllegalArgumentException(decodeString("").intern());
        }
        String prefix = decodeString("").intern();
        // A non-null body is rejected when HttpMethod does not permit one for this method. The
        // message is the shared prefix, the method name and a suffix.
        if (body != null && !HttpMethod.permitsRequestBody(method)) {
            throw new IllegalArgumentException(prefix + method +
                    decodeString("").intern());
        }
        // The opposite case: a null body fails for a method that HttpMethod says requires one.
        // Method and body are stored only after both checks pass.
        if (body == null && HttpMethod.requiresRequestBody(method)) {
            throw new IllegalArgumentException(prefix + method +
                    decodeString("").intern());
        }
        this.method = method;
        this.body = body;
        return this;
    }

    public Request build() {
        if (url == null) throw new IllegalStateException(decodeString("").intern());
        return new Request(this);
    }
}
