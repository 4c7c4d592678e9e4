/*
 * Parses one URL string into public fields that build then copies into an HttpUrl, so parse must
 * return SUCCESS before build is called. Each failing check returns its own ParseResult before any
 * field is written.
 */
package app.net;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

/** Parses an http or https URL, absolute or relative to a base URL, with {@link URI}. */
public final class HttpUrlBuilder {
    public String scheme;
    public String host;
    public int port = -1;
    public URI uri;

    /** Parses {@code input}, resolved against {@code base} when that is not null. */
    public ParseResult parse(HttpUrl base, String input) {
        URI parsed;
        try {
            // Surrounding whitespace is trimmed first, and syntax errors come back as MALFORMED
            // rather than as an exception.
            parsed = new URI(input.trim());
            // With a base, a relative input such as "/a" takes the base's scheme, host and port.
            if (base != null) parsed = base.uri.resolve(parsed);
        } catch (URISyntaxException | IllegalArgumentException e) {
            return ParseResult.MALFORMED;
        }
        String parsedScheme = parsed.getScheme();
        // This is the result for a relative input given without a base.
        if (parsedScheme == null) return ParseResult.MISSING_SCHEME;
        int defaultPort;
        // Either letter case is accepted here; the scheme is lower-cased when stored.
        if (parsedScheme.equalsIgnoreCase("http")) {
            defaultPort = 80;
        } else if (parsedScheme.equalsIgnoreCase("https")) {
            defaultPort = 443;
        } else {
            return ParseResult.UNSUPPORTED_SCHEME;
        }
        String parsedHost = parsed.getHost();
        // URI reports no host for inputs such as "http:foo", so these are rejected.
        if (parsedHost == null || parsedHost.isEmpty()) return ParseResult.INVALID_HOST;
        int parsedPort = parsed.getPort();
        if (parsedPort == -1) {
            parsedPort = defaultPort;
        } else if (parsedPort < 1 || parsedPort > 65535) {
            return ParseResult.INVALID_PORT;
        }
        // Fields are written only after every check has passed, so a failed parse leaves the
        // previous result in place.
        this.scheme = parsedScheme.toLowerCase(Locale.US);
        this.host = parsedHost.toLowerCase(Locale.US);
        this.port = parsedPort;
        this.uri = parsed;
        return ParseResult.SUCCESS;
    }

    public HttpUrl build() {
        // Guards against calling build before a successful parse.
        if (scheme == null) throw new IllegalStateException("scheme == null");
        if (host == null) throw new IllegalStateException("host == null");
        return new HttpUrl(this);
    }
}
