/*
 * Immutable view of one successful HttpUrlBuilder parse. The constructor copies the builder's four
 * fields once, so later parses on the same builder don't change it.
 */
package app.net;

import java.net.URI;

/** An absolute http or https URL. Built by {@link HttpUrlBuilder}. */
public final class HttpUrl {
    /** "http" or "https". */
    public final String scheme;
    /** The host, lower-cased. */
    public final String host;
    /** The explicit port, else the scheme's default. */
    public final int port;
    /**
     * The resolved URI as parsed. Unlike scheme and host, it keeps the input's case.
     */
    public final URI uri;

    public HttpUrl(HttpUrlBuilder builder) {
        this.scheme = builder.scheme;
        this.host = builder.host;
        this.port = builder.port;
        this.uri = builder.uri;
    }

    @Override
    public String toString() {
        return uri.toString();
    }
}
