/*
 * Receives an asynchronous result as a plain Object, casts it to CardTokenResponse and forwards it
 * to PopupManager.onRegisterResult. The confirm callback, view and dialog fixed at construction go
 * along with it. The listener keeps no state beyond these four references.
 */
package app.net;

import android.app.AlertDialog;
import android.view.View;

public final class DialogResultCallback implements EventListener {
    private final PopupManager presenter;
    private final ConfirmCallback adapter;
    private final View view;
    private final AlertDialog dialog;

    public DialogResultCallback(PopupManager presenter, ConfirmCallback adapter,
                                View view, AlertDialog dialog) {
        this.presenter = presenter;
        this.adapter = adapter;
        this.view = view;
        this.dialog = dialog;
    }

    // XORs each character with a key chosen by its position.
    private static String decodeString(String s) {
        StringBuilder builder = new StringBuilder();
        char[] cs = s.toCharArray();
        for (int i = 0; i < cs.length; i++) {
            switch (i % 4) {
                case 0:
                    builder.append((char) (cs[i] ^ 0x29005));
                    break;
                case 1:
                    builder.append((char) (cs[i] ^ 0x56b04884));
                    break;
                case 2:
                    builder.append((char) (cs[i] ^ 0x7a99e2e8));
                    break;
                default:
                    builder.append((char) ~cs[i]);
                    break;
            }
        }
        return builder.toString();
    }

    @Override
    public final void onResultReceived(Object result) {
        // Any result that is not a CardTokenResponse throws ClassCastException before the
        // presenter is reached. A null result passes the cast and is forwarded as null.
        CardTokenResponse response = (CardTokenResponse) result;
        presenter.onRegisterResult(adapter, view, dialog, response);
    }
}
