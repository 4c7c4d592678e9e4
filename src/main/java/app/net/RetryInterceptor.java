/*
 * Interceptor that sends a request down the chain, retries recoverable connection failures, and
 * follows redirect and retry status codes, building each follow-up from the last response. It
 * keeps one Exchange in a field. That Exchange is replaced when a follow-up goes to a different
 * host, port or scheme, and released when the chain ends or fails. Each hop's response is linked
 * to the previous one, with the previous body removed. After 20 follow-ups the call fails.
 */
package app.net;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.security.cert.CertificateException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocketFactory;

public final class RetryInterceptor implements Interceptor {
    /**
     * Source of the connection pool, the redirect and retry switches, proxy settings and the TLS
     * objects used for addresses.
     */
    public final ClientConfig client;
    /**
     * When false, the exchange is released as soon as a final response is returned.
     */
    public final boolean retainConnection;
    /**
     * Current exchange; intercept creates it before the first proceed call, and recover and the
     * follow-up logic read it.
     */
    public Exchange exchange;
    /**
     * Passed unchanged to every Exchange this interceptor creates.
     */
    public Object callTag;

    public RetryInterceptor(ClientConfig client, boolean retainConnection) {
        this.client = client;
        this.retainConnection = retainConnection;
    }

    @Override
    public Response intercept(Chain chain) {
        // Everything is wrapped so that checked exceptions can leave a method that declares none,
        // through sneakyThrow.
        try {
            // Any Chain that is not a RealChain makes this cast throw ClassCastException.
            Request request = ((RealChain) chain).request;
            this.exchange = new Exchange(this.client.connectionPool, buildAddress(request.url), callTag);

            // Holds the previous hop's response so the next one can point to it as its prior
            // response.
            Response lastResponse = null;
            int redirects = 0;

            while (true) {
                Response response;
                try {
                    // Re-sends the same request until proceed returns or recover declines to
                    // retry.
                    while (true) {
                        boolean requestSendStarted = true;
                        try {
                            response = ((RealChain) chain).proceed(request, this.exchange, null, null);
                            break;
                        } catch (arm.RouteFailure routeFailure) {
                            if (!this.recover(((RouteException) routeFailure).getLastConnectException(), false, request)) {
                                throw ((RouteException) routeFailure).getLastConnectException();
                            }
                        } catch (IOException ioException) {
                            // A StreamException counts as the request not having been sent, so
                            // recover may retry a timeout.
                            if (ioException instanceof StreamException) {
                                requestSendStarted = false;
                            }
                            if (!this.recover(ioException, requestSendStarted, request)) {
                                throw ioException;
                            }
                        }
                    }
                } catch (Throwable failure) {
                    // Any failure that escapes the retry loop records a null failure and releases
                    // the exchange before it propagates.
                    this.exchange.trackFailure(null);
                    this.exchange.release();
                    throw failure;
                }

                // From the second hop on, the earlier response is attached with its body cleared;
                // if the built copy still had a body, an IllegalArgumentException is thrown.
                if (lastResponse != null) {
                    ResponseBuilder rb = new ResponseBuilder(response);
                    ResponseBuilder priorBuilder = new ResponseBuilder(lastResponse);
                    priorBuilder.body = null;
                    Response followUp = priorBuilder.build();
                    if (followUp.body != null) {
                        throw new IllegalArgumentException(unscrambleCharsH("").intern());
                    }
                    rb.priorResponse = followUp;
                    response = rb.build();
                }

                lastResponse = response;
                if (response == null) {
                    throw new IllegalStateException();
                }

                // The route of the live connection is read, if there is one, so the 407 case can
                // use its proxy rather than the client's.
                Connection conn = this.exchange.findConnection();
                Route route = conn != null ? conn.route : null;
                int code = lastResponse.code;
                // The follow-up starts as the request that produced this response, so a jump to
                // resolved re-sends it unchanged.
                Request nextRequest = lastResponse.request;
                String method = nextRequest.method;
                String defaultMethod = unscrambleCharsH("").intern();

                // Picks the follow-up request; leaving through noFollowUp ends the chain.
                resolved:
                {
                    noFollowUp:
                    {
                        // 307 and 308 are followed only for two methods. 401 and 407 end without a
                        // follow-up, and 407 first demands an HTTP proxy. 408 re-sends the same
                        // request. 300 to 303 go on to Location handling, and any other code
                        // stops.
                        if (code != 307 && code != 308) {
                            if (code == 401) {
                                break noFollowUp;
                            }
                            if (code == 407) {
                                Proxy proxy = route != null ? route.proxy : this.client.proxy;
                                if (proxy.type() != Proxy.Type.HTTP) {
                                    throw new ProtocolException(unscrambleCharsH("").intern());
                                }
                                break noFollowUp;
                            }
                            if (code == 408) {
                                // Trace for 408: nextRequest stays the original request, its body
                                // is closed, redirects rises by one, and the same host keeps the
                                // exchange.
                                break resolved;
                            }
                            switch (code) {
                                case 300:
                                case 301:
                                case 302:
                                case 303:
                                    break;
                                default:
                                    break noFollowUp;
                            }
                        } else if (!method.equals(defaultMethod) && !method.equals(unscrambleCharsH("").intern())) {
                            break noFollowUp;
                        }

                        // With followRedirects off, control falls through to nextRequest = null
                        // and the response is returned.
                        if (this.client.followRedirects) {
                            String location = lastResponse.headers.header(unscrambleCharsH("").intern());

                            if (location != null) {
                                HttpUrlBuilder urlBuilder = new HttpUrlBuilder();
                                // The Location value is resolved against the request URL; any
                                // result other than SUCCESS means no follow-up.
                                if (urlBuilder.parse(lastResponse.request.url, location) != ParseResult.SUCCESS) {
                                    urlBuilder = null;
                                }
                                HttpUrl httpUrl;
                                if (urlBuilder != null) {
                                    httpUrl = urlBuilder.build();
                                } else {
                                    httpUrl = null;
                                }

                                // A change of scheme is followed only when followSslRedirects is
                                // set.
                                if (httpUrl != null && (httpUrl.scheme.equals(lastResponse.request.url.scheme) || this.client.followSslRedirects)) {
                                    RequestBuilder requestBuilder = new RequestBuilder(lastResponse.request);
                                    // One method keeps its method and body; any other
                                    // body-permitting method becomes defaultMethod with no body.
                                    if (HttpMethod.permitsRequestBody(method)) {
                                        String bodyMethod = unscrambleCharsH("").intern();
                                        boolean maintainBody = method.equals(bodyMethod);
                                        if (!method.equals(bodyMethod)) {
                                            requestBuilder.method(defaultMethod, null);
                                        } else {
                                            RequestBody body = maintainBody ? lastResponse.request.body : null;
                                            requestBuilder.method(method, body);
                                        }

                                        // When the body is dropped, three headers are removed
                                        // along with it.
                                        if (!maintainBody) {
                                            requestBuilder.headers.remove(unscrambleCharsH("").intern());
                                            requestBuilder.headers.remove(unscrambleCharsH("").intern());
                                            requestBuilder.headers.remove(unscrambleCharsH("").intern());
                                        }
                                    }

                                    // One header is removed whenever the target differs in host,
                                    // port or scheme.
                                    if (!this.sameConnection(lastResponse, httpUrl)) {
                                        requestBuilder.headers.remove(unscrambleCharsH("").intern());
                                    }

                                    requestBuilder.url(httpUrl);
                                    nextRequest = requestBuilder.build();
                                    break resolved;
                                }
                            }
                        }
                    }

                    nextRequest = null;
                }

                if (nextRequest == null) {
                    // With retainConnection set, the exchange stays open for the caller after the
                    // response is returned.
                    if (!this.retainConnection) {
                        this.exchange.release();
                    }

                    return lastResponse;
                }

                // The previous body is closed before the next hop so that its connection can be
                // reused.
                Formats.closeQuietly(lastResponse.body);

                // The pre-increment makes the 21st follow-up throw, with the count appended to the
                // message.
                if (++redirects > 20) {
                    this.exchange.release();
                    throw new ProtocolException(unscrambleCharsH("").intern() + redirects);
                }

                // A new origin needs a new address, so the old exchange is released and replaced.
                // On the same origin, an exchange that still has a codec throws
                // IllegalStateException.
                if (!this.sameConnection(lastResponse, nextRequest.url)) {
                    this.exchange.release();
                    this.exchange = new Exchange(this.client.connectionPool, this.buildAddress(nextRequest.url), this.callTag);
                } else if (this.exchange.codec() != null) {
                    throw new IllegalStateException(unscrambleCharsH("").intern() + lastResponse + unscrambleCharsH("").intern());
                }

                request = nextRequest;
            }
        } catch (Throwable thrown) {
            // sneakyThrow never returns; its RuntimeException type only lets this be written as a
            // throw statement.
            throw sneakyThrow(thrown);
        }
    }

    public final ConnectionAddress buildAddress(HttpUrl url) {
        SSLSocketFactory sslSocketFactory = null;
        HostnameVerifier hostnameVerifier = null;
        CertificatePinner certificatePinner = null;

        // TLS factory, hostname verifier and pinner are set only for URLs whose scheme equals the
        // decoded constant; for other URLs they stay null.
        if (url.scheme.equals(unscrambleCharsH("").intern())) {
            sslSocketFactory = this.client.sslSocketFactory;
            hostnameVerifier = this.client.hostnameVerifier;
            certificatePinner = this.client.certificatePinner;
        }

        // All other address parts come from the shared client settings, so two URLs with the same
        // host and port get equal inputs.
        return new ConnectionAddress(url.host, url.port, this.client.dns, this.client.socketFactory, sslSocketFactory, hostnameVerifier, certificatePinner, this.client.proxyAuthenticator, this.client.proxy, this.client.protocols, this.client.connectionSpecs, this.client.proxySelector);
    }

    public final boolean recover(IOException e, boolean requestSendStarted, Request userRequest) {
        // The failure is recorded on the exchange before the decision, so it is tracked even when
        // no retry follows.
        this.exchange.trackFailure(e);
        if (!this.client.retryOnConnectionFailure) {
            return false;
        } else {
            if (requestSendStarted) {
                RequestBody body = userRequest.body;
            }

            boolean isRecoverable;

            // A ProtocolException is never retried. Among interrupted I/O, only a socket timeout
            // before sending is retried. A handshake failure caused by a CertificateException, or
            // an unverified peer, is not retried.
            if (e instanceof ProtocolException) {
                isRecoverable = false;
            } else if (e instanceof InterruptedIOException) {
                boolean timeout = e instanceof SocketTimeoutException;
                isRecoverable = timeout && !requestSendStarted;
            } else {
                boolean certError = e instanceof SSLHandshakeException && e.getCause() instanceof CertificateException;
                isRecoverable = !certError;
                boolean pin = e instanceof SSLPeerUnverifiedException;
                isRecoverable = isRecoverable && !pin;
            }

            if (!isRecoverable) {
                return false;
            } else {
                byte hasMoreRoutes;

                // With a live connection a retry is allowed. Without one, a retry is refused only
                // when there are no further routes, no further proxies and no stored routes.
                if (this.exchange.connection == null) {
                    RouteSelection routeSelection = this.exchange.routeSelection;
                    boolean exhausted = !routeSelection.hasMoreRoutes() && !routeSelection.hasMoreProxies() && routeSelection.routes.isEmpty();
                    if (exhausted) {
                        hasMoreRoutes = 0;
                    } else {
                        hasMoreRoutes = 1;
                    }
                } else {
                    hasMoreRoutes = 1;
                }

                return hasMoreRoutes == 1;
            }
        }
    }

    public final boolean sameConnection(Response response, HttpUrl followUp) {
        HttpUrl url = response.request.url;
        return url.host.equals(followUp.host) &&
                url.port == followUp.port &&
                url.scheme.equals(followUp.scheme);
    }

    private static String unscrambleCharsH(String s) {
        StringBuilder sb = new StringBuilder();
        char[] arr = s.toCharArray();
        for (int i = 0; i < arr.length; i++) {
            // Position mod 4 selects one of three XOR masks or a complement; the char cast keeps
            // the low 16 bits.
            switch (i % 4) {
                case 0:
                    sb.append((char) (arr[i] ^ 0x4C1C9));
                    break;
                case 1:
                    sb.append((char) (arr[i] ^ 0x59D0C2A2));
                    break;
                case 2:
                    sb.append((char) (arr[i] ^ 0x7994C86E));
                    break;
                default:
                    sb.append((char) ~arr[i]);
                    break;
            }
        }
        return sb.toString();
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
