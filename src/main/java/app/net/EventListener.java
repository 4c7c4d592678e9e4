/*
 * One-method callback taking a request's result as an untyped Object for the receiver to cast.
 */
package app.net;

/** Told the result of a server request. */
public interface EventListener {
    void onResultReceived(Object result);
}
