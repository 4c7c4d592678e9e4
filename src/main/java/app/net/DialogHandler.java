/*
 * Handles the card-key input dialog's two buttons: confirm passes the trimmed text to the Listener
 * and closes the dialog, the other closes it and reports onCancel.
 */
package app.net;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

/** Owner of the card-key input dialog: hands the entered card key on, or the cancel. */
public class DialogHandler {
    public void onInputConfirm(EditText editText, Listener callback, AlertDialog dialog, View v) {
        String card = editText.getText().toString().trim();
        // Blank input leaves the dialog open and calls nothing.
        if (card.isEmpty()) {
            return;
        }
        dialog.dismiss();
        callback.onConfirm(card);
    }

    public void onBindInput(EditText editText, Listener callback, AlertDialog dialog, View v) {
        dialog.dismiss();
        callback.onCancel();
    }
}
