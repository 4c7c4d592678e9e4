/*
 * Callback with two outcomes: onConfirm receives the entered card key, and onCancel reports that
 * none was entered.
 */
package app.net;

/** Told what the card-key input dialog ends with. */
public interface Listener {
    void onConfirm(String card);

    void onCancel();
}
