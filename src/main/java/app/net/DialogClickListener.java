/*
 * Turns a view click into a call to PopupManager.dismissWithVideo. The presenter data, a view and
 * the alert dialog are captured at construction and passed on with the clicked view when the click
 * arrives.
 */
package app.net;

import android.app.AlertDialog;
import android.view.View;

public final class DialogClickListener implements View.OnClickListener {
    private final ItemData presenter;
    private final View view;
    private final AlertDialog dialog;

    public DialogClickListener(ItemData presenter, View view, AlertDialog dialog) {
        this.presenter = presenter;
        this.view = view;
        this.dialog = dialog;
    }

    // XORs each character with a key chosen by its position.
    private static String decodeString(String s) {
        StringBuilder builder = new StringBuilder();
        char[] cs = s.toCharArray();
        for (int i = 0; i < cs.length; i++) {
            // Indexes 0, 4 and 8 share the first key. Every fourth character (index 3, 7 and so
            // on) is bitwise complemented instead of XORed.
            switch (i % 4) {
                case 0:
                    builder.append((char) (cs[i] ^ 0x481ef));
                    break;
                case 1:
                    builder.append((char) (cs[i] ^ 0x588e6bad));
                    break;
                case 2:
                    builder.append((char) (cs[i] ^ 0xed96b036));
                    break;
                default:
                    builder.append((char) ~cs[i]);
                    break;
            }
        }
        return builder.toString();
    }

    @Override
    public final void onClick(View v) {
        PopupManager.dismissWithVideo(presenter, view, dialog, v);
    }
}
