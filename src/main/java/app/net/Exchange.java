/*
 * Holds at most one connection for a call. findConnection() reuses the held one, else removes a
 * matching idle one from the shared pool, else makes one on the next route. trackFailure() drops
 * it and marks its route failed; release() puts it back into the pool. Pool access is synchronized
 * on the list itself, the lock every exchange sharing it uses.
 */
package app.net;

import java.io.Closeable;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

/**
 * One call's hold on a connection: it finds one (from the pool, else on the next route), drops
 * it when it fails, and returns it to the pool when released.
 */
public final class Exchange {
    public final List<Connection> connectionPool;
    public final ConnectionAddress address;
    public final Object callTag;
    public final RouteSelection routeSelection;
    /** The connection held, or null. */
    public Connection connection;
    /** The stream open on the connection, or null. */
    public Closeable codec;

    public Exchange(List<Connection> connectionPool, ConnectionAddress address, Object callTag) {
        this.connectionPool = connectionPool;
        this.address = address;
        this.callTag = callTag;
        this.routeSelection = new RouteSelection(address);
    }

    public Closeable codec() {
        return codec;
    }

    /**
     * Returns the connection held, else takes an idle one to this address from the pool, else
     * one on the next route; null once every route has been tried.
     */
    public Connection findConnection() throws IOException {
        // Repeated calls return the same connection until it is dropped or released.
        if (connection != null) return connection;
        synchronized (connectionPool) {
            for (Iterator<Connection> it = connectionPool.iterator(); it.hasNext(); ) {
                Connection pooled = it.next();
                if (pooled.route.address.equals(address)) {
                    // Removing it from the pool gives this exchange sole hold, so no other
                    // exchange takes it meanwhile.
                    it.remove();
                    return connection = pooled;
                }
            }
        }
        // Reached only when no pooled connection matches; a null route ends the search.
        Route route = routeSelection.next();
        return route == null ? null : (connection = new Connection(route));
    }

    /** Drops the connection after a failure: {@code e} (when not null) counts against its route. */
    public void trackFailure(IOException e) {
        if (connection == null) return;
        // A null e drops the connection without marking its route failed.
        if (e != null) routeSelection.connectFailed(connection.route);
        connection = null;
    }

    /** Gives the connection held back to the pool. */
    public void release() {
        if (connection == null) return;
        synchronized (connectionPool) {
            // Once back in the pool, any exchange with an equal address may take it.
            connectionPool.add(connection);
        }
        connection = null;
    }
}
