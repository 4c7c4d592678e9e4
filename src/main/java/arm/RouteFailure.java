/*
 * Unchecked base for route failures, so the cause can pass through code with no throws clause.
 * RouteException adds the typed accessor.
 */
package arm;

/** An unchecked failure to reach a route; app.net.RouteException is the one thrown. */
public class RouteFailure extends RuntimeException {
    public RouteFailure(Throwable cause) {
        super(cause);
    }
}
