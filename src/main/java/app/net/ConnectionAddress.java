/*
 * Immutable value of everything that decides how a connection is made: host, port, resolver,
 * socket and TLS factories, verifier, pinner, proxy settings, protocols and TLS versions. equals
 * compares all of them, so Exchange reuses a pooled connection only for an address matching in
 * every field. hashCode uses only host and port, which stays consistent with equals because equal
 * addresses always share those two.
 */
package app.net;

import java.net.Authenticator;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import javax.net.SocketFactory;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;

/**
 * What a connection is made to and how: two equal addresses can share a connection. The TLS
 * fields are null for plain http.
 */
public final class ConnectionAddress {
    public final String host;
    public final int port;
    public final Function<String, List<InetAddress>> dns;
    public final SocketFactory socketFactory;
    public final SSLSocketFactory sslSocketFactory;
    public final HostnameVerifier hostnameVerifier;
    public final CertificatePinner certificatePinner;
    public final Authenticator proxyAuthenticator;
    public final Proxy proxy;
    public final List<Protocol> protocols;
    public final List<String> connectionSpecs;
    public final ProxySelector proxySelector;

    public ConnectionAddress(String host, int port, Function<String, List<InetAddress>> dns,
                             SocketFactory socketFactory, SSLSocketFactory sslSocketFactory,
                             HostnameVerifier hostnameVerifier, CertificatePinner certificatePinner,
                             Authenticator proxyAuthenticator, Proxy proxy, List<Protocol> protocols,
                             List<String> connectionSpecs, ProxySelector proxySelector) {
        this.host = host;
        this.port = port;
        this.dns = dns;
        this.socketFactory = socketFactory;
        this.sslSocketFactory = sslSocketFactory;
        this.hostnameVerifier = hostnameVerifier;
        this.certificatePinner = certificatePinner;
        this.proxyAuthenticator = proxyAuthenticator;
        this.proxy = proxy;
        this.protocols = protocols;
        this.connectionSpecs = connectionSpecs;
        this.proxySelector = proxySelector;
    }

    @Override
    public boolean equals(Object other) {
        // A null other fails instanceof, so equals(null) is false.
        if (!(other instanceof ConnectionAddress)) return false;
        ConnectionAddress that = (ConnectionAddress) other;
        // host must not be null here; the other fields go through Objects.equals, so two nulls
        // match. Objects without their own equals, such as a lambda dns, match only when they are
        // the same instance.
        return host.equals(that.host) && port == that.port && Objects.equals(dns, that.dns)
                && Objects.equals(socketFactory, that.socketFactory)
                && Objects.equals(sslSocketFactory, that.sslSocketFactory)
                && Objects.equals(hostnameVerifier, that.hostnameVerifier)
                && Objects.equals(certificatePinner, that.certificatePinner)
                && Objects.equals(proxyAuthenticator, that.proxyAuthenticator)
                && Objects.equals(proxy, that.proxy) && Objects.equals(protocols, that.protocols)
                && Objects.equals(connectionSpecs, that.connectionSpecs)
                && Objects.equals(proxySelector, that.proxySelector);
    }

    @Override
    public int hashCode() {
        // Addresses that differ only in factories or proxies get the same hash; equals alone tells
        // them apart.
        return Objects.hash(host, port);
    }
}
