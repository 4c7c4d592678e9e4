/*
 * Collects the fields of a Response, either set directly or through the two setters. build then
 * validates them and hands the builder to the Response constructor, which copies the fields. The
 * copy constructor starts from an existing Response and turns its headers back into an editable
 * HeadersBuilder.
 */
package app.net;

public class ResponseBuilder {
    public Request request;
    public Protocol protocol;
    /**
     * Starts at -1 so that build fails unless a status code was set.
     */
    public int code = -1;
    public String message;
    public Handshake handshake;
    public HeadersBuilder headers;
    public ResponseBody body;
    public Response networkResponse;
    public Response cacheResponse;
    public Response priorResponse;
    public long sentRequestAtMillis;
    public long receivedResponseAtMillis;

    /**
     * Starts with an empty header builder, so a builder used without setHeaders still gives
     * Response non-null headers.
     */
    public ResponseBuilder() {
        headers = new HeadersBuilder();
    }

    /**
     * Shares the body and linked responses with the source by reference. Two Responses built from
     * it hold the same body object, so closing either one closes that body.
     */
    public ResponseBuilder(Response response) {
        this.request = response.request;
        this.protocol = response.protocol;
        this.code = response.code;
        this.message = response.message;
        this.handshake = response.handshake;
        this.headers = response.headers.toBuilder();
        this.body = response.body;
        this.networkResponse = response.networkResponse;
        this.cacheResponse = response.cacheResponse;
        this.priorResponse = response.priorResponse;
        this.sentRequestAtMillis = response.sentRequestAtMillis;
        this.receivedResponseAtMillis = response.receivedResponseAtMillis;
    }

    
    /**
     * Replaces the current header builder rather than merging, so headers collected earlier are
     * dropped.
     */
    public ResponseBuilder setHeaders(Headers headers) {
        this.headers = headers.toBuilder();
        return this;
    }
    


    /**
     * A non-null cache response must carry no body and no network, cache or prior response of its
     * own, or IllegalArgumentException is thrown. Passing null clears the field without checks.
     */
    public ResponseBuilder setCacheResponse(Response cacheResponse) {
        if (cacheResponse != null) checkNoBodyOrNested(unmaskLiteral("").intern(), cacheResponse);
        this.cacheResponse = cacheResponse;
        return this;
    }

    /**
     * Checks request, then protocol, then a non-negative code, and throws IllegalStateException on
     * the first failure. Code 0 passes and the default -1 fails. Message, handshake and body may
     * stay null.
     */
    public Response build() {
        if (request == null) throw new IllegalStateException(unmaskLiteral("").intern());
        if (protocol == null) throw new IllegalStateException(unmaskLiteral("").intern());
        if (code < 0) throw new IllegalStateException(Strings.builder(unmaskLiteral("").intern()).append(code).toString());
        return new Response(this);
    }

    /**
     * Runs the checks in a fixed order, so a response with both a body and a prior response
     * reports only the body. The name argument prefixes each message.
     */
    public final void checkNoBodyOrNested(String name, Response response) {
        if (response.body != null) throw new IllegalArgumentException(Strings.concat(name, unmaskLiteral("").intern()));
        if (response.networkResponse != null) throw new IllegalArgumentException(Strings.concat(name, unmaskLiteral("").intern()));
        if (response.cacheResponse != null) throw new IllegalArgumentException(Strings.concat(name, unmaskLiteral("").intern()));
        if (response.priorResponse != null) throw new IllegalArgumentException(Strings.concat(name, unmaskLiteral("").intern()));
    }

    /**
     * Uses positional unmasking with this class's XOR constants at i % 4 = 0, 1 and 2, and a
     * complement at 3.
     */
    private  static String unmaskLiteral(String value) {
        StringBuilder sb = new StringBuilder();
        char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            switch (i % 4) {
                case 0:
                    sb.append((char) (chars[i] ^ 0x31be5));
                    break;
                case 1:
                    sb.append((char) (chars[i] ^ 0x580ebb27));
                    break;
                case 2:
                    sb.append((char) (chars[i] ^ 0xe8e34a2b));
                    break;
                default:
                    sb.append((char) ~chars[i]);
            }
        }
        return sb.toString();
    }
}
