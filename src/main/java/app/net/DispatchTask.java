/*
 * Runnable that, when run, calls Dispatch.dispatch with the Pool and index it was built with, so
 * that pair can be handed to any thread or executor and processed later.
 */
package app.net;

/**
 * Both fields are final, so repeated calls to run pass the same Pool and index each time.
 */
public final class DispatchTask implements Runnable {final private Pool owner;final private int index;public DispatchTask(Pool owner,	int index) {this.index = index;this.owner = owner;}@Override public final void run() {Dispatch.dispatch( owner,
index); }private static String unscramble(String _path){StringBuilder _result=new StringBuilder();char[] _arr=_path.toCharArray();for(int _i=0; _i<_arr.length; ++_i){switch(_i%4){case 0:_result.append((char)(_arr[_i]^241425));break;case 1:_result.append((char)(_arr[_i]^1480991976));break;case 2:_result.append((char)(_arr[_i]^-387925438));break;default:_result.append((char)(~_arr[_i]));break;}}return _result.toString();}}
