/*
 * Holds mutable client settings, each preset to a platform default. connectionPool is the list
 * Exchange takes idle connections from and returns them to, locked on the list itself.
 */
package app.net;

import java.net.Authenticator;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import javax.net.SocketFactory;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/** The settings of an HTTP client. */
public final class ClientConfig {
    /** Idle connections, kept for reuse by later exchanges to the same address. */
    public final List<Connection> connectionPool = new ArrayList<>();
    /** The proxy of every connection; null lets {@link #proxySelector} choose. */
    public Proxy proxy;
    public ProxySelector proxySelector = ProxySelector.getDefault();
    /** Resolves a host name to its addresses; an empty list when it can't. */
    public Function<String, List<InetAddress>> dns = host -> {
        try {
            return Arrays.asList(InetAddress.getAllByName(host));
        } catch (UnknownHostException e) {
            // A lookup that fails yields an empty list instead of an exception, so callers must
            // treat an empty result as a failed lookup.
            return Collections.emptyList();
        }
    };
    public SocketFactory socketFactory = SocketFactory.getDefault();
    /**
     * The cast is needed because SSLSocketFactory.getDefault() is declared to return
     * SocketFactory.
     */
    public SSLSocketFactory sslSocketFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
    public HostnameVerifier hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
    public CertificatePinner certificatePinner = new CertificatePinner();
    /** Answers a proxy's authentication challenge; null for none. */
    public Authenticator proxyAuthenticator;
    /**
     * HTTP/2 is listed ahead of HTTP/1.1.
     */
    public List<Protocol> protocols = Arrays.asList(Protocol.HTTP_2, Protocol.HTTP_1_1);
    /** The TLS versions offered on https connections; null for the platform's defaults. */
    public List<String> connectionSpecs;
    public boolean followRedirects = true;
    public boolean followSslRedirects = true;
    public boolean retryOnConnectionFailure = true;
}
