/*
 * Drives RetryInterceptor inside a two-step RealChain whose last step is a scripted terminal
 * interceptor. The tests check which failures and response codes lead to another attempt, and what
 * happens to the exchange and the connection pool. Every attempt asks the exchange for a
 * connection and logs its route, so routesTried counts the attempts and shows the address each one
 * used. retry() must run before call(), because it sets the client's DNS answer and direct proxy,
 * which the route lookup reads. The same ClientConfig is shared by both helpers and by later
 * settings such as retryOnConnectionFailure.
 */
package app.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

import org.junit.Test;

/** RetryInterceptor in a RealChain ahead of a caller's terminal interceptor. */
public class RetryInterceptorTest {
    private final ClientConfig client = new ClientConfig();
    private final Request request = new RequestBuilder().url("http://app.test:8080/").build();
    /**
     * One entry per attempt that reached the terminal step.
     */
    private final List<Route> routesTried = new ArrayList<>();

    /** A terminal step answering in turn: an IOException or RuntimeException is thrown, an Integer is a response code. */
    private Response call(RetryInterceptor retry, Object... answers) throws IOException {
        Interceptor terminal = chain -> {
            RealChain realChain = (RealChain) chain;
            Connection connection = realChain.exchange.findConnection();
            routesTried.add(connection.route);
            // Answer n serves attempt n. Once the script runs out, the last answer repeats, so a
            // single 408 answers every attempt.
            Object answer = answers[Math.min(routesTried.size(), answers.length) - 1];
            if (answer instanceof IOException) throw (IOException) answer;
            if (answer instanceof RuntimeException) throw (RuntimeException) answer;
            // Any other answer is taken as the response code for the current request.
            return HttpMessageTest.response(realChain.request, (Integer) answer, null);
        };
        // Index 0 starts the chain at the retry interceptor, which hands each attempt on to the
        // terminal step.
        return new RealChain(Arrays.asList(retry, terminal), 0, request, null, null, null)
                .proceed(request, null, null, null);
    }

    private RetryInterceptor retry(String... addresses) throws IOException {
        List<InetAddress> resolved = new ArrayList<>();
        for (String address : addresses) resolved.add(InetAddress.getByName(address));
        // Every host lookup resolves to the given addresses, giving one route per address.
        client.dns = host -> resolved;
        client.proxy = Proxy.NO_PROXY;
        // Built with false: after the call the exchange no longer holds the connection, unlike the
        // true case tested below.
        return new RetryInterceptor(client, false);
    }

    @Test
    public void retriesAConnectFailureAndReleasesTheExchange() throws IOException {
        RetryInterceptor retry = retry("10.0.0.1");
        // With a single address, the first attempt fails to connect and the second gets 200.
        Response response = call(retry, new ConnectException(), 200);

        assertEquals(200, response.code);
        assertEquals(2, routesTried.size());
        assertEquals("app.test", routesTried.get(1).address.host);
        // At the end the exchange drops the connection and the pool holds it for reuse.
        assertNull(retry.exchange.connection);
        assertEquals(1, client.connectionPool.size());
    }

    @Test
    public void retainedConnectionStaysWithTheExchange() throws IOException {
        retry("10.0.0.1");
        // retry() is called above only to configure the client; this interceptor is built with
        // true and keeps its connection.
        RetryInterceptor retry = new RetryInterceptor(client, true);
        call(retry, 200);
        assertNotNull(retry.exchange.connection);
        assertTrue(client.connectionPool.isEmpty());
    }

    @Test
    public void givesUpOnceEveryRouteFailedTwice() throws IOException {
        ConnectException failure = new ConnectException();
        try {
            // The same failure answers every attempt. Two addresses tried twice each make four
            // attempts before the original exception surfaces, and no connection is pooled.
            call(retry("10.0.0.1", "10.0.0.2"), failure);
            fail();
        } catch (ConnectException e) {
            assertSame(failure, e);
        }
        assertEquals(4, routesTried.size());
        assertTrue(client.connectionPool.isEmpty());
    }

    @Test
    public void retriesRouteAndShutdownFailuresButNotWhenDisabled() throws IOException {
        RetryInterceptor retry = retry("10.0.0.1", "10.0.0.2");
        // A RouteException and a StreamException are both retried, so the third attempt's 200
        // comes back.
        assertEquals(200, call(retry, new RouteException(new SocketTimeoutException()), new StreamException(), 200).code);
        assertEquals(3, routesTried.size());

        routesTried.clear();
        // With retries disabled, the first ConnectException ends the call after one attempt.
        client.retryOnConnectionFailure = false;
        try {
            call(retry, new ConnectException(), 200);
            fail();
        } catch (ConnectException expected) {
        }
        assertEquals(1, routesTried.size());
    }

    @Test
    public void givesUpOnUnrecoverableFailures() {
        // Each of these ends the call on the first attempt, although another address and a 200 are
        // waiting. They cover a protocol error, a bare timeout, an interrupt, an unverified peer
        // and a handshake failure caused by a certificate.
        IOException[] failures = {
                new ProtocolException(),
                new SocketTimeoutException(),
                new InterruptedIOException(),
                new SSLPeerUnverifiedException("pin"),
                (IOException) new SSLHandshakeException("cert").initCause(new CertificateException()),
        };
        for (IOException failure : failures) {
            routesTried.clear();
            try {
                call(retry("10.0.0.1", "10.0.0.2"), failure, 200);
                fail(failure.toString());
            } catch (IOException e) {
                assertSame(failure, e);
            }
            assertEquals(failure.toString(), 1, routesTried.size());
        }
    }

    @Test
    public void answers408BySendingTheRequestAgain() throws IOException {
        // The request is sent again over the same route. The 408 stays reachable as priorResponse,
        // without its body.
        Response response = call(retry("10.0.0.1"), 408, 200);
        assertEquals(200, response.code);
        assertEquals(408, response.priorResponse.code);
        assertNull(response.priorResponse.body);
        assertEquals(2, routesTried.size());
        assertSame(routesTried.get(0), routesTried.get(1));
    }

    @Test
    public void capsFollowUpsAtTwenty() throws IOException {
        try {
            // Every attempt answers 408, so one first try plus 20 follow-ups makes 21 attempts
            // before ProtocolException. The connection still ends up in the pool.
            call(retry("10.0.0.1"), 408);
            fail();
        } catch (ProtocolException expected) {
        }
        assertEquals(21, routesTried.size());
        assertEquals(1, client.connectionPool.size());
    }

    @Test
    public void authChallengesEndTheChain() throws IOException {
        // A 401 comes back to the caller unchanged; a 407 over a route without a proxy is a
        // protocol error.
        assertEquals(401, call(retry("10.0.0.1"), 401).code);
        try {
            call(retry("10.0.0.1"), 407);
            fail("407 over a direct route");
        } catch (ProtocolException expected) {
        }
    }
}
