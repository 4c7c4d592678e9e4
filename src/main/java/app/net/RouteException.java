/*
 * Wraps the last IOException from connecting. Because it is unchecked through RouteFailure, it can
 * travel up through methods that don't declare IOException.
 */
package app.net;

import java.io.IOException;

/** No route could be connected; carries the last connect failure. */
public final class RouteException extends arm.RouteFailure {
    public RouteException(IOException cause) {
        super(cause);
    }

    public IOException getLastConnectException() {
        // The cast holds because the only constructor takes an IOException as the cause.
        return (IOException) getCause();
    }
}
