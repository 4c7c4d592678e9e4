/*
 * Two outcomes: onConfirmed carries the resulting CardToken, onRefused a message.
 */
package app.net;

/** Told the outcome of registering a card key. */
public interface ConfirmCallback {
    void onConfirmed(CardToken token);

    void onRefused(String msg);
}
