/*
 * Wraps the stream in a DataOutputStream over a BufferedOutputStream, so numbers go out
 * big-endian: writeInt(0x01020304) writes bytes 01 02 03 04. No method declares IOException; each
 * catches it and passes it to sneakyThrow, which throws the same object unchecked. Nothing reaches
 * the stream until flush() or close(), or until the internal buffer fills.
 */
package app.net;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The buffered, big-endian byte sink HTTP/2 frames are written to, over an OutputStream. Writes
 * collect in a buffer until {@link #flush()}; an IOException of the stream is rethrown unchecked
 * in type but as itself.
 */
public final class FrameSink {
    private final DataOutputStream out;

    public FrameSink(OutputStream out) {
        this.out = new DataOutputStream(new BufferedOutputStream(out));
    }

    public void writeByte(int b) {
        try {
            out.writeByte(b);
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    public void writeShort(int s) {
        try {
            out.writeShort(s);
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    public void writeInt(int i) {
        try {
            out.writeInt(i);
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    public void write(byte[] source) {
        try {
            out.write(source);
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    /** Moves the first {@code byteCount} bytes of {@code source} to this sink. */
    public void write(Buffer source, long byteCount) {
        try {
            // Drains byteCount bytes from source into the buffered stream; an EOFException for a
            // count beyond source.size is rethrown here too.
            source.writeTo(out, byteCount);
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    public void flush() {
        try {
            out.flush();
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    /** Flushes what is buffered and closes the stream. */
    public void close() {
        try {
            // Closing the DataOutputStream flushes the buffered bytes and then closes the wrapped
            // stream.
            out.close();
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * T is inferred as RuntimeException at each call, so the cast is erased and the original
     * exception is thrown unchanged.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Never returns; the return type lets callers write throw sneakyThrow(e) so the compiler
        // sees the method end there.
        throw (T) thrown;
    }
}
