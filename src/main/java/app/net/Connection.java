/*
 * Pairs a connection with its Route; Exchange matches that route's address on reuse.
 */
package app.net;

/** A connection made over a route. */
public final class Connection {
    public final Route route;

    public Connection(Route route) {
        this.route = route;
    }
}
