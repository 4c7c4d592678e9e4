package app.net;

import java.io.Closeable;

/** The content of a response. */
public abstract class ResponseBody implements Closeable {
    /** The content's length in bytes, or -1 if unknown. */
    public abstract long contentLength();

    /** The content's media type, or null if unknown. */
    public abstract MediaType contentType();

    /** Releases what the body holds; a body without a source of its own holds nothing. */
    @Override
    public void close() {
    }
}
