/*
 * Timeout that forwards every overridden call to another Timeout. Deadlines and timeouts set
 * through the wrapper are stored and checked on the wrapped object, and the wrapper keeps no
 * timing state of its own.
 */
package app.net;

import java.io.InterruptedIOException;
import java.util.concurrent.TimeUnit;

/** A timeout that forwards every call to the timeout it wraps. */
public class DelegatingTimeout extends Timeout {
    /**
     * The field is public and not final. Assigning a different Timeout redirects every later call
     * to that object, and such assignments bypass the constructor's null check.
     */
    public Timeout delegate;

    public DelegatingTimeout(Timeout delegate) {
        // A null delegate is refused at construction, so each forwarding method can call delegate
        // directly.
        if (delegate == null) throw new IllegalArgumentException(unscramble("").intern());
        this.delegate = delegate;
    }

    /**
     * The result is whatever the delegate returns, not this wrapper, so a chained call made on the
     * result does not pass through the wrapper.
     */
    @Override
    public Timeout clearDeadline() {
        return delegate.clearDeadline();
    }

    @Override
    public Timeout deadline(long duration) {
        return delegate.deadline(duration);
    }

    @Override
    public Timeout timeout(long timeout, TimeUnit unit) {
        return delegate.timeout(timeout, unit);
    }

    @Override
    public Timeout clearTimeout() {
        return delegate.clearTimeout();
    }

    @Override
    public long getDeadlineNanos() {
        return delegate.getDeadlineNanos();
    }

    @Override
    public boolean hasDeadlineSet() {
        return delegate.hasDeadlineSet();
    }

    /**
     * An InterruptedIOException thrown by the delegate propagates unchanged.
     */
    @Override
    public void throwIfReached() throws InterruptedIOException {
        delegate.throwIfReached();
    }

    /**
     * Maps each character by its position modulo 4. Positions 0 to 2 are XORed with fixed
     * constants, position 3 is bitwise complemented, and the char cast keeps the low 16 bits, so
     * the output has the input's length.
     */
    private static String unscramble(String _path){
        StringBuilder _result=new StringBuilder();
        char[] _arr=_path.toCharArray();
        for(int _i=0; _i<_arr.length; ++_i){
            switch(_i%4){
                case 0:
                    _result.append((char)(_arr[_i]^178466));
                    break;
                case 1:
                    _result.append((char)(_arr[_i]^1455342050));
                    break;
                case 2:
                    _result.append((char)(_arr[_i]^-1355209475));
                    break;
                default:
                    _result.append((char)(~_arr[_i]));
                    break;
            }
        }
        return _result.toString();
    }
}
