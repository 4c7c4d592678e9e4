/*
 * Holds the address being reached, the proxy used and the socket address to connect to, in final
 * fields. RouteSelection.next creates a new Route for every attempt.
 */
package app.net;

import java.net.InetSocketAddress;
import java.net.Proxy;

/** One way to reach an address: through a proxy (or none) to a socket address. */
public final class Route {
    public final ConnectionAddress address;
    public final Proxy proxy;
    public final InetSocketAddress socketAddress;

    public Route(ConnectionAddress address, Proxy proxy, InetSocketAddress socketAddress) {
        this.address = address;
        this.proxy = proxy;
        this.socketAddress = socketAddress;
    }
}
