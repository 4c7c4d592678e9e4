/*
 * Holds an immutable HTTP response built from a ResponseBuilder. It keeps the request, protocol,
 * status code and message, handshake, headers and body. It also keeps the linked network, cache
 * and prior responses and the send and receive timestamps. The only mutable state is a lazily
 * parsed CacheControl memo. Closing the response closes its body.
 */
package app.net;

import java.io.Closeable;

public final class Response implements Closeable {
    public final Request request;
    public final Protocol protocol;
    public final int code;
    public final String message;
    public final Handshake handshake;
    public final Headers headers;
    public final ResponseBody body;
    public final Response networkResponse;
    public final Response cacheResponse;
    public final Response priorResponse;
    public final long sentRequestAtMillis;
    public final long receivedResponseAtMillis;

    /**
     * Declared volatile so that a value parsed on one thread is visible to others. Concurrent
     * first calls to cacheControl may each parse, and the last store is kept.
     */
    public volatile CacheControl cachedCacheControl;

    public Response(ResponseBuilder builder) {
        this.request = builder.request;
        this.protocol = builder.protocol;
        this.code = builder.code;
        this.message = builder.message;
        this.handshake = builder.handshake;
        // Creates a new Headers object from the builder's HeadersBuilder. Every other field is
        // copied by reference.
        this.headers = new Headers(builder.headers);
        this.body = builder.body;
        this.networkResponse = builder.networkResponse;
        this.cacheResponse = builder.cacheResponse;
        this.priorResponse = builder.priorResponse;
        this.sentRequestAtMillis = builder.sentRequestAtMillis;
        this.receivedResponseAtMillis = builder.receivedResponseAtMillis;
    }

    @Override
    public String toString() {
        // Joins protocol, code, message and the request URL between masked literal pieces and ends
        // with '}'. A null request throws NullPointerException here; build() rejects that case
        // beforehand.
        return Strings.builder(unmaskLiteral("").intern()).append(protocol).append(unmaskLiteral("").intern()).append(code)
                .append(unmaskLiteral("").intern()).append(message).append(unmaskLiteral("").intern()).append(request.url)
                .append('}').toString();
    }

    /**
     * Unmasks by index modulo 4: XOR with a constant at 0, 1 and 2, and bitwise complement at 3.
     */
    private  static String unmaskLiteral(String value) {
        StringBuilder sb = new StringBuilder();
        char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            switch (i % 4) {
                case 0:
                    sb.append((char) (chars[i] ^ 0x3ee81));
                    break;
                case 1:
                    sb.append((char) (chars[i] ^ 0x5856fea1));
                    break;
                case 2:
                    sb.append((char) (chars[i] ^ 0x4353bee3));
                    break;
                default:
                    sb.append((char) ~chars[i]);
            }
        }
        return sb.toString();
    }

    /**
     * Closes the response body.
     */
    @Override
    public void close() {
        // A null body throws NullPointerException, because build() does not require a body.
        body.close();
    }
    /**
     * Reads the volatile field once into a local and parses the headers only when no value is
     * stored yet.
     */
    public CacheControl cacheControl() {
        CacheControl result = cachedCacheControl;
        return result != null ? result : (cachedCacheControl = CacheControl.parse(headers));
    }
}
