package app.net;

/** The rest of a call as an interceptor sees it; {@link RealChain} is the one there is. */
public interface Chain {
}
