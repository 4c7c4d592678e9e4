/*
 * Implemented by each step that RealChain.proceed calls in turn. A step passes control on by
 * calling proceed on the chain it receives.
 */
package app.net;

import java.io.IOException;

/** One step of a call: reads the request from its chain, proceeds, and returns the response. */
public interface Interceptor {
    Response intercept(Chain chain) throws IOException;
}
