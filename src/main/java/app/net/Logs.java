/*
 * Shares one java.util.logging Logger named after this class. It also recognises one Android
 * socket-close error, so callers can tell it apart from other AssertionErrors.
 */
package app.net;

import java.util.logging.Logger;

/** The logger of the I/O classes. */
public final class Logs {
    public static final Logger LOGGER = Logger.getLogger(Logs.class.getName());

    private Logs() {
    }

    /**
     * Returns true if {@code e} is the AssertionError some Android versions throw from
     * Socket.close() when getsockname fails on an already broken socket.
     */
    public static boolean isAndroidGetsocknameError(AssertionError e) {
        // Requires both a cause and a message. The message test is a substring match, so a null
        // message returns false instead of throwing.
        return e.getCause() != null && e.getMessage() != null
                && e.getMessage().contains("getsockname failed");
    }
}
