/*
 * Ties an AsyncTimeout to a socket. When the timeout fires, timedOut closes the socket so a thread
 * blocked reading or writing it fails. newTimeoutException builds the SocketTimeoutException that
 * caller sees.
 */
package app.net;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.logging.Level;

public final class SocketAsyncTimeout extends AsyncTimeout {
    public final Socket socket;

    public SocketAsyncTimeout(Socket socket) {
        this.socket = socket;
    }

    // XORs each character with a key chosen by its position.
    private static String decodeString(String s) {
        StringBuilder builder = new StringBuilder();
        char[] cs = s.toCharArray();
        for (int i = 0; i < cs.length; i++) {
            switch (i % 4) {
                case 0:
                    builder.append((char) (cs[i] ^ 0x498e2));
                    break;
                case 1:
                    builder.append((char) (cs[i] ^ 0x59c298b8));
                    break;
                case 2:
                    builder.append((char) (cs[i] ^ 0x463a0024));
                    break;
                default:
                    builder.append((char) ~cs[i]);
                    break;
            }
        }
        return builder.toString();
    }

    @Override
    public IOException newTimeoutException(IOException cause) {
        InterruptedIOException ioe = new SocketTimeoutException(decodeString("").intern());
        // initCause may run only once on a throwable, and only when no cause was set by its
        // constructor, so it is applied just when a cause exists.
        if (cause != null) {
            ioe.initCause(cause);
        }
        return ioe;
    }

    @Override
    public void timedOut() {
        try {
            // A failure to close is logged with the socket and not rethrown, so timedOut itself
            // never fails on an ordinary Exception.
            socket.close();
        } catch (Exception e) {
            Logs.LOGGER.log(Level.WARNING, decodeString("").intern() + socket, e);
        } catch (AssertionError e) {
            // Only an AssertionError that Logs.isAndroidGetsocknameError accepts is logged like an
            // ordinary close failure. Any other is rethrown to the caller.
            if (!Logs.isAndroidGetsocknameError(e)) throw e;
            Logs.LOGGER.log(Level.WARNING, decodeString("").intern() + socket, e);
        }
    }
}
