/*
 * Result codes of HttpUrlBuilder.parse. Only SUCCESS means the builder's fields were written.
 */
package app.net;

/** The outcome of {@link HttpUrlBuilder#parse}. */
public enum ParseResult {
    SUCCESS,
    MALFORMED,
    MISSING_SCHEME,
    UNSUPPORTED_SCHEME,
    INVALID_PORT,
    INVALID_HOST
}
