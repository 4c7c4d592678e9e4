/*
 * Produces the routes for one address, one per next call. Proxies are chosen once in the
 * constructor, and each proxy's socket addresses are looked up only when the selection reaches
 * that proxy. Callers report failures through connectFailed, and the failed routes are handed out
 * once more after all fresh routes are used up. next returns null once nothing remains.
 */
package app.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/**
 * The routes to an address, in turn: each proxy (the address's own, else the ProxySelector's
 * choice, else none), and for each the socket addresses it leads to. A route that fails is
 * postponed in {@link #routes} and tried once more after all the others.
 */
public final class RouteSelection {
    public final ConnectionAddress address;
    /** Routes that failed once, to be tried again last. */
    public final List<Route> routes = new ArrayList<>();
    /**
     * Compares routes by identity, and Route does not override equals. Because next builds a new
     * Route each time, a route counts as failed twice only when the same object, taken back from
     * the postponed list, fails again.
     */
    private final Set<Route> failed = Collections.newSetFromMap(new IdentityHashMap<>());
    private final List<Proxy> proxies;
    private int nextProxy;
    private Proxy proxy;
    private List<InetSocketAddress> socketAddresses = Collections.emptyList();
    private int nextSocketAddress;

    public RouteSelection(ConnectionAddress address) {
        this.address = address;
        List<Proxy> selected = null;
        if (address.proxy != null) {
            selected = Collections.singletonList(address.proxy);
        } else if (address.proxySelector != null) {
            try {
                String scheme = address.sslSocketFactory != null ? "https" : "http";
                // The selector gets a URI with only the scheme, host and port. The scheme is https
                // when the address has an SSL socket factory.
                selected = address.proxySelector.select(new URI(scheme, null, address.host, address.port, null, null, null));
            } catch (URISyntaxException | IllegalArgumentException ignored) {
            }
        }
        // No selection, an empty one, or a URI that could not be built means a direct connection.
        // A non-empty list is copied, so later changes to the selector's list have no effect here.
        proxies = selected == null || selected.isEmpty()
                ? Collections.singletonList(Proxy.NO_PROXY) : new ArrayList<>(selected);
    }

    /** Whether the current proxy has socket addresses left. */
    public boolean hasMoreRoutes() {
        return nextSocketAddress < socketAddresses.size();
    }

    public boolean hasMoreProxies() {
        return nextProxy < proxies.size();
    }

    /** Returns the next route, the postponed ones last; null when none is left. */
    public Route next() throws IOException {
        // Moves to the next proxy whenever the current one's addresses are used up. With one
        // direct proxy and a host that resolves to A and B, successive calls give A, then B, then
        // any postponed routes.
        while (!hasMoreRoutes()) {
            // Postponed routes come back in the order they failed. The result is null only when
            // proxies, addresses and postponed routes are all used up.
            if (!hasMoreProxies()) return routes.isEmpty() ? null : routes.remove(0);
            proxy = proxies.get(nextProxy++);
            // Cleared before the lookup. If the lookup throws UnknownHostException, this proxy is
            // already consumed and has no addresses, so the next call moves on to the following
            // proxy.
            socketAddresses = Collections.emptyList();
            nextSocketAddress = 0;
            socketAddresses = socketAddressesOf(proxy);
        }
        return new Route(address, proxy, socketAddresses.get(nextSocketAddress++));
    }

    /** Postpones {@code route} after its first failure; a second failure drops it. */
    public void connectFailed(Route route) {
        // add returns false for a route that already failed once, so a second failure drops it.
        // For example, A fails and is postponed, is handed out again after B, fails again, and is
        // not added back.
        if (failed.add(route)) routes.add(route);
    }

    private List<InetSocketAddress> socketAddressesOf(Proxy proxy) throws UnknownHostException {
        SocketAddress proxyAddress = proxy.address();
        // An HTTP or SOCKS proxy with a socket address is the only destination for its route; only
        // a direct connection resolves the target host.
        if (proxy.type() != Proxy.Type.DIRECT && proxyAddress instanceof InetSocketAddress) {
            return Collections.singletonList((InetSocketAddress) proxyAddress);
        }
        List<InetAddress> resolved = address.dns.apply(address.host);
        // A null or empty lookup is treated as an unknown host.
        if (resolved == null || resolved.isEmpty()) throw new UnknownHostException(address.host);
        List<InetSocketAddress> result = new ArrayList<>(resolved.size());
        // Every resolved address gets the address's own port, in lookup order.
        for (InetAddress inetAddress : resolved) result.add(new InetSocketAddress(inetAddress, address.port));
        return result;
    }
}
