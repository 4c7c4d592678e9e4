package app.net;

import java.io.IOException;

/** The connection was shut down before the request could be sent on it. */
public final class StreamException extends IOException {
}
