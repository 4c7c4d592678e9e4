/*
 * Runs a list of interceptors in order. Each proceed call builds a new chain one step further
 * along and hands it to the current interceptor, which continues by calling proceed on it. Chains
 * are never modified, so an interceptor may call proceed more than once with different requests.
 */
package app.net;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;

/** A chain of interceptors: {@link #proceed} hands the request to the interceptor at {@code index}. */
public final class RealChain implements Chain {
    public final List<Interceptor> interceptors;
    public final int index;
    public final Request request;
    public final Exchange exchange;
    public final Closeable codec;
    public final Connection connection;

    public RealChain(List<Interceptor> interceptors, int index, Request request, Exchange exchange,
                     Closeable codec, Connection connection) {
        this.interceptors = interceptors;
        this.index = index;
        this.request = request;
        this.exchange = exchange;
        this.codec = codec;
        this.connection = connection;
    }

    /** Calls the next interceptor with a chain that carries {@code request} and the given exchange. */
    public Response proceed(Request request, Exchange exchange, Closeable codec, Connection connection)
            throws IOException {
        // With three interceptors, the chain at index 3 has no interceptor left, so the last
        // interceptor must answer without calling proceed.
        if (index >= interceptors.size()) throw new IllegalStateException("no interceptor left to proceed to");
        // The new chain points past the interceptor about to run, so that interceptor's own
        // proceed call reaches the next one. For example, the chain at index 0 runs interceptor 0
        // and hands it a chain at index 1.
        RealChain next = new RealChain(interceptors, index + 1, request, exchange, codec, connection);
        return interceptors.get(index).intercept(next);
    }
}
