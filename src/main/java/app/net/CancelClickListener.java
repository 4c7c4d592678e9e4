/*
 * Click listener that forwards a click to DialogHandler.onBindInput. It passes along the EditText,
 * Listener and AlertDialog it was built with, so the handler alone decides what the click does.
 */
package app.net;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

public final class CancelClickListener implements View.OnClickListener {
    private final DialogHandler owner;
    private final EditText editText;
    private final Listener callback;
    private final AlertDialog dialog;
    /**
     * All four references are stored as given and never reassigned. The listener keeps no other
     * state, so one instance can serve repeated clicks.
     */
    public CancelClickListener(DialogHandler o, EditText txt, Listener cb,
                               AlertDialog dlg) {
        owner = o;
        editText = txt;
        callback = cb;
        dialog = dlg;
    }
    @Override
    public final void onClick(View v) {
        // The clicked view goes last, after the captured objects, and nothing is read from the
        // text field here.
        owner.onBindInput(editText,
                callback, dialog, v);
    }
    private static String unscramble(String _path){
        StringBuilder _result=new StringBuilder();
        char[] _arr=_path.toCharArray();
        for(int _i=0; _i<_arr.length; ++_i){
            switch(_i%4){
                case 0:
                    _result.append((char)(_arr[_i]^246463));
                    break;
                case 1:
                    _result.append((char)(_arr[_i]^1481141053));
                    break;
                case 2:
                    _result.append((char)(_arr[_i]^265918716));
                    break;
                default:
                    _result.append((char)(~_arr[_i]));
                    break;
            }
        }
        return _result.toString();
    }
}
