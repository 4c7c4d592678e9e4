/*
 * Click listener that forwards a click to DialogHandler.onInputConfirm. It passes along the
 * EditText, Listener and AlertDialog it was built with, so the handler alone decides what
 * confirming does.
 */
package app.net;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

public final class ConfirmClickListener implements View.OnClickListener {
    private final EditText editText;
    private final Listener callback;
    private final AlertDialog dialog;
    private final DialogHandler owner;
    /**
     * The constructor takes its arguments in the same order as CancelClickListener, although the
     * fields are declared in a different order. It stores them unchanged.
     */
    public ConfirmClickListener(DialogHandler o, EditText txt, Listener cb,
                                AlertDialog dlg) {
        owner = o;
        editText = txt;
        callback = cb;
        dialog = dlg;
    }
    @Override
    public final void onClick(View v) {
        // The clicked view is passed last, and no text is read or validated in this class.
        owner.onInputConfirm(editText,
                callback, dialog, v);
    }
    private static String unscramble(String _path){
        StringBuilder _result=new StringBuilder();
        char[] _arr=_path.toCharArray();
        for(int _i=0; _i<_arr.length; ++_i){
            switch(_i%4){
                case 0:
                    _result.append((char)(_arr[_i]^393236));
                    break;
                case 1:
                    _result.append((char)(_arr[_i]^1514296424));
                    break;
                case 2:
                    _result.append((char)(_arr[_i]^1839604302));
                    break;
                default:
                    _result.append((char)(~_arr[_i]));
                    break;
            }
        }
        return _result.toString();
    }
}
