/*
 * Closes the card-key popup in two cases: before playing an item's video, and after the licence
 * server returns a token. A refused registration leaves the popup open.
 */
package app.net;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

/** Owner of the card-key popup. */
public class PopupManager {
    /** Closes the popup and plays the item's video, if it has one. */
    public static void dismissWithVideo(ItemData item, View view, AlertDialog dialog, View v) {
        // Dismisses first, so the dialog closes even when there is no video to start.
        dialog.dismiss();
        if (item.video != null) {
            view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(item.video)));
        }
    }

    /** The licence server's answer to a card-key registration: without a token it is refused and the popup stays. */
    public void onRegisterResult(ConfirmCallback adapter, View view, AlertDialog dialog, CardTokenResponse response) {
        // A null response, null data and a token whose value is null all count as refused.
        CardToken token = response == null ? null : response.getData();
        if (token == null || token.getToken() == null) {
            // Passes on the server's message when there is one; with no response, the adapter gets
            // null.
            adapter.onRefused(response == null ? null : response.getMsg());
            return;
        }
        // Dismisses before onConfirmed, so the popup is already gone when the adapter reacts.
        dialog.dismiss();
        adapter.onConfirmed(token);
    }
}
