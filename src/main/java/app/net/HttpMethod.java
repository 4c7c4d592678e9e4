/*
 * Decides, by exact case-sensitive string comparison, whether an HTTP method may or must carry a
 * request body.
 */
package app.net;

/** Which HTTP methods take a request body (RFC 7231, RFC 5789, RFC 4918, RFC 3253). */
public final class HttpMethod {
    private HttpMethod() {
    }

    /** Returns true if a request of {@code method} may carry a body: all but GET and HEAD. */
    public static boolean permitsRequestBody(String method) {
        // Anything other than exactly GET or HEAD permits a body, so lower-case "get" or an
        // unknown method returns true. A null method throws NullPointerException.
        return !(method.equals("GET") || method.equals("HEAD"));
    }

    /** Returns true if a request of {@code method} must carry a body. */
    public static boolean requiresRequestBody(String method) {
        // This is not the negation of permitsRequestBody: DELETE may carry a body but need not.
        return method.equals("POST") || method.equals("PUT") || method.equals("PATCH")
                || method.equals("PROPPATCH") || method.equals("REPORT");
    }
}
