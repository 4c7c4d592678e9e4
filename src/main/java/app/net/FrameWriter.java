/*
 * Serializes HTTP/2 frames onto a FrameSink. Each frame starts with the nine-byte header from
 * writeFrameHeader, followed by its payload written straight to the sink. Header lists are
 * HPACK-encoded by hpackWriter into hpackBuffer, then drained into a HEADERS or PUSH_PROMISE frame
 * and, past maxFrameSize, into CONTINUATION frames. applySettings adopts the peer's frame size and
 * table size before acknowledging them. Most public methods are synchronized and check closed.
 * writeHeaders, writeContinuationFrames and writeFrameHeader are not synchronized, while
 * writeHeadersSynchronized runs writeHeaders under the lock.
 */
package app.net;

import arm.Header;
import java.io.Closeable;
import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Writes transport frames for HTTP/2. */
public final class FrameWriter implements Closeable {
    /**
     * Only a client writes the connection preface; a server-side writer skips it.
     */
    public final boolean client;
    /**
     * Holds the encoded header block between hpackWriter.writeHeaders and the frames that send it.
     * The block goes out in consecutive slices, relying on each sink.write to consume the bytes it
     * sends.
     */
    public final Buffer hpackBuffer;
    public final FrameSink sink;
    /**
     * applySettings adjusts this encoder's table size fields directly.
     */
    public final HpackWriter hpackWriter;
    /** Set once this writer has been closed. */
    public boolean closed;
    /**
     * The maximum length of a single frame. Initially this is 0x4000 (16384) bytes, and changes
     * when the peer's settings carry a new maximum frame size.
     */
    public int maxFrameSize;
    /**
     * The logger is named after Http2 rather than this class, and frames are logged only at FINE.
     */
    public static final Logger LOG = Logger.getLogger( Http2.class.getName() );

    public FrameWriter(FrameSink sink, boolean client) {
        this.sink = sink;
        this.client = client;
        this.hpackBuffer = new Buffer();
        this.hpackWriter = new HpackWriter( hpackBuffer );
        // Starts at the HTTP/2 default of 16384 until applySettings sees a peer value.
        this.maxFrameSize = 16384;
    }

    public synchronized void writeSettings(Settings settings) throws IOException {
        if (closed) throw new IOException(unscramble("").intern());

        // Each present setting takes 6 bytes: a 2-byte id and a 4-byte value. For example, set =
        // 0b100010 (indexes 1 and 5) gives length 12.
        int length = Integer.bitCount( settings.set ) * 6;
        // Type 4 is SETTINGS. It is sent on stream 0 with no flags, so it is not an ACK.
        writeFrameHeader( 0, length,
                (byte) 4, (byte) 0 );

        int bit = 0x001;
        boolean r;
        int key;
        int i = 0;

        // Walks indexes 0 through 9 in ascending order, writing only those whose bit is set.
        do {
            r = ((bit << i) & settings.set) != 0;
            if ( r ) {
                // Setting ids 4 and 7 are written as 3 and 4.
                key = ( i == 4 ? 3 :
                        (i == 7 ? 4 : i) );

                sink.writeShort( key );
                sink.writeInt( settings.values[i] );
            }
            i++;

        } while( i < 10 );

        // The frame is flushed at once so the peer gets the settings without waiting for other
        // writes.
        sink.flush();
    }

    public synchronized void writeData(boolean outFinished, int streamId, Buffer source, int byteCount) throws IOException {
        if (closed) throw new IOException(unscramble("").intern());
        // Flag 1 is END_STREAM, set when this is the last data on the stream.
        byte flags = (outFinished ? (byte) 1 : (byte) 0);
        // The header check limits byteCount to maxFrameSize, so callers must split larger data
        // themselves. This method does not flush.
        writeFrameHeader( streamId, byteCount,
                (byte) 0, flags );
        // A zero-length frame is still sent, for example to end a stream; only the payload write
        // is skipped.
        if (byteCount > 0) {
            sink.write(source, byteCount);
        }
    }

    /** Writes a header block, continuing in further frames when it exceeds the frame size. */
    public void writeHeaders(boolean outFinished, int streamId, List<Header> headerBlock) throws IOException {
        if (closed) throw new IOException(unscramble("").intern());

        // The whole list is encoded first, so the block's size is known before any frame header is
        // written.
        hpackWriter.writeHeaders( headerBlock );
        long byteCount = hpackBuffer.size;

        // For example, with maxFrameSize 16384 and a 20000-byte block, this HEADERS frame carries
        // 16384 bytes and one CONTINUATION frame carries the remaining 3616.
        long length = Math.min( maxFrameSize, byteCount );
        byte type = (byte) 1;
        // Flag 4, END_HEADERS, is set only when the whole block fits in this frame. Flag 1,
        // END_STREAM, is added independently.
        byte flags = ( byteCount == length ? (byte) 4 : (byte) 0 );
        if ( outFinished ) flags |= 1;
        writeFrameHeader( streamId, (int)length, type, flags );
        sink.write( hpackBuffer, length );

        if ( byteCount > length ) writeContinuationFrames( streamId, byteCount - length );
    }

    /**
     * Runs writeHeaders under this object's lock and rethrows its IOException unchecked.
     */
    public synchronized  void writeHeadersSynchronized(boolean outFinished, int streamId, List headerBlock) {
        try {
            if (closed) throw new IOException(unscramble("").intern());
            writeHeaders(outFinished, streamId, headerBlock);
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    /** Applies the peer's settings and acknowledges them. */
    public synchronized void applySettings( Settings settings ) {
        try {
            if (closed) throw new IOException(unscramble("").intern());
            // Bit 0x20 marks index 5, the peer's maximum frame size; without it the current value
            // is kept.
            maxFrameSize = (settings.set & 0x20) != 0 ? settings.values[5] : maxFrameSize;

            // Bit 2 marks index 1, the header table size. A value of -1 means the peer did not
            // send one.
            int tableSize = (settings.set & 2) != 0 ? settings.values[1] : -1;
            if (tableSize != -1) {
                // The encoder's table is capped at 16384 bytes. A peer value of 65536 becomes
                // 16384, while 4096 stays 4096.
                int effectiveSize = Math.min( tableSize, 16384 );
                int currentMax = hpackWriter.maxTableSize;
                if (currentMax != effectiveSize) {
                    // Only a shrink lowers smallestTableSize; nothing here raises it.
                    if (effectiveSize < currentMax) {
                        hpackWriter.smallestTableSize = Math.min( hpackWriter.smallestTableSize, effectiveSize );
                    }
                    // The pending flag is set on every change, whether the table grows or shrinks.
                    hpackWriter.tableSizeUpdatePending = true;
                    hpackWriter.maxTableSize = effectiveSize;
                    int tableByteCount = hpackWriter.tableByteCount;
                    // Entries already stored beyond the new limit are dropped now: all of them for
                    // a limit of 0, otherwise just the excess. For example, 5000 stored bytes with
                    // a limit of 4096 evicts 904.
                    if (effectiveSize < tableByteCount) {
                        if (effectiveSize == 0) {
                            hpackWriter.clearTable();
                        } else {
                            hpackWriter.evictBytes( tableByteCount - effectiveSize );
                        }
                    }
                }
            }
            // An empty SETTINGS frame with flag 1 (ACK) acknowledges the peer's settings, sent
            // only after they have been applied.
            writeFrameHeader( 0, 0, (byte) 4, (byte) 1 );
            sink.flush();
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    public synchronized void pushPromise(int streamId, int promisedStreamId, List<Header> requestHeaders) {
        try {
            if (closed) throw new IOException(unscramble("").intern());
            hpackWriter.writeHeaders( requestHeaders );

            long byteCount = hpackBuffer.size;
            // Four payload bytes hold the promised stream id, so the header block gets at most
            // maxFrameSize - 4 bytes, for example 16380 when the limit is 16384.
            int length = (int) Math.min( maxFrameSize - 4, byteCount );
            byte flags = ( byteCount == length ? (byte) 4 : (byte) 0 );

            // Type 5 is PUSH_PROMISE, and its length counts those 4 id bytes. Only END_HEADERS can
            // be set, never END_STREAM.
            writeFrameHeader( streamId, length + 4, (byte) 5, flags );

            // The mask clears the reserved top bit of the promised id.
            sink.writeInt( promisedStreamId & 0x7fffffff );

            sink.write(hpackBuffer, length);

            // Any remaining bytes go into CONTINUATION frames on the same stream id.
            if (byteCount > length) writeContinuationFrames( streamId, byteCount - length );
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    public synchronized void ping(boolean reply, int payload1, int payload2) throws IOException {
        if (closed) throw new IOException(unscramble("").intern());
        // Flag 1 marks an ACK reply to a received ping. The two ints form the 8-byte opaque
        // payload.
        byte b = (reply ? (byte) 1 : (byte) 0);
        writeFrameHeader( 0, 8, (byte) 6, b );
        sink.writeInt( payload1 );
        sink.writeInt( payload2 );
        sink.flush();
    }

    public synchronized  void goAway(int lastGoodStreamId, ErrorCode errorCode, byte[] debugData) {
        try {
            if (closed) throw new IOException(unscramble("").intern());
            // An error code of -1 has no wire value and is handed to Http2.fail before anything is
            // written.
            if ( errorCode.httpCode == -1) {
                Http2.fail(unscramble("").intern());
            }
            // The payload is the last stream id and the error code (4 bytes each) plus the debug
            // data, so the length is 8 + debugData.length. A null debugData throws
            // NullPointerException here.
            writeFrameHeader( 0, 8 + debugData.length, (byte) 7, (byte) 0 );
            sink.writeInt( lastGoodStreamId );
            sink.writeInt( errorCode.httpCode );
            if ( debugData.length > 0 ) sink.write( debugData );
            sink.flush();
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    public synchronized  void windowUpdate(int streamId, long windowSizeIncrement) {
        try {
            if (closed) throw new IOException(unscramble("").intern());
            // Zero and values above 0x7fffffff go to Http2.fail. A value in range fits an int, so
            // the cast below keeps it intact.
            if ( windowSizeIncrement == 0 || windowSizeIncrement > 0x7fffffffL ) {
                Http2.fail(unscramble("").intern(), windowSizeIncrement);
            }
            // Type 8 is WINDOW_UPDATE; stream 0 updates the connection-level window.
            writeFrameHeader( streamId, 4, (byte) 8, (byte) 0 );
            sink.writeInt( ( int )windowSizeIncrement );
            sink.flush();
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    public synchronized void reset(int streamId, ErrorCode errorCode) {
        try {
            if (closed) throw new IOException(unscramble("").intern());
            // An IllegalArgumentException is not an IOException, so it bypasses the catch below
            // and reaches the caller directly.
            if ( errorCode.httpCode == -1 ) throw new IllegalArgumentException();
            int length = 4;
            // Type 3 is RST_STREAM, whose payload is only the 4-byte error code.
            byte type = (byte) 3;
            byte flags = (byte) 0;
            writeFrameHeader( streamId, length, type, flags );
            sink.writeInt( errorCode.httpCode );
            sink.flush();
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    /** Writes the rest of the header block in frames of at most maxFrameSize bytes. */
    public final void writeContinuationFrames(int streamId, long byteCount) {
        while (byteCount > 0) {
            // Each frame takes up to maxFrameSize bytes, with flag 4 only on the last. For
            // example, 40000 bytes at 16384 gives frames of 16384, 16384 and 7232.
            int length = ( int )Math.min( maxFrameSize, byteCount );
            byteCount -= length;
            byte flags = ( byteCount == 0 ? (byte) 4 : (byte) 0 );
            // Type 9 is CONTINUATION, sent on the same stream as the frame it continues.
            writeFrameHeader( streamId, length, (byte) 9, flags );
            sink.write( hpackBuffer, length );
        }
    }

    /**
     * Write length24 type8 flags8 reserved1 streamId31
     */
    public void writeFrameHeader(int streamId, int length, byte type, byte flags) {
        // Logging happens before validation, so an oversize or invalid frame is still logged.
        if (LOG.isLoggable(Level.FINE)) LOG.fine(Http2.frameLog(false, streamId, length, type, flags));
        // Every frame-writing method in this class passes through this length check.
        if ( length > maxFrameSize ) {
            Http2.fail(unscramble("").intern(), maxFrameSize, length);
        }
        // Stream ids are 31 bits, so an id with the top bit set goes to Http2.fail.
        if ( (0x80000000 & streamId) != 0 ) {
            Http2.fail(unscramble("").intern(), streamId);
        }
        // The length goes out as three big-endian bytes; 16384 (0x004000) becomes 0x00, 0x40,
        // 0x00.
        sink.writeByte( ( length >>> 16 ) & 0xff );
        sink.writeByte( ( length >>> 8 ) & 0xff );
        sink.writeByte( length & 0xff );
        sink.writeByte( type & 0xff );
        sink.writeByte( flags & 0xff );
        sink.writeInt( streamId & 0x7fffffff );
    }

    @Override public synchronized void close() {
        // closed is set before the sink closes, so methods that check the flag refuse to write
        // afterwards.
        this.closed = true;
        sink.close();
    }

    public synchronized void flush() {
        try {
            if (closed) throw new IOException(unscramble("").intern());
            sink.flush();
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    public synchronized void writeConnectionPreface() throws IOException {
        if (closed) throw new IOException(unscramble("").intern());
        // Only the client side sends the fixed preface, flushed at once so it reaches the peer
        // before any frame.
        if (!client) return;
        if (LOG.isLoggable(Level.FINE)) {
            LOG.fine(Formats.format(unscramble("").intern(), Http2.CONNECTION_PREFACE.hex()));
        }
        sink.write(Http2.CONNECTION_PREFACE.toByteArray());
        sink.flush();
    }

    private static String unscramble(String _path){
        StringBuilder _result=new StringBuilder();
        char[] _arr=_path.toCharArray();
        for(int _i=0; _i<_arr.length; ++_i){
            switch(_i%4){
                case 0:
                    _result.append((char)(_arr[_i]^244907));
                    break;
                case 1:
                    _result.append((char)(_arr[_i]^1481086094));
                    break;
                case 2:
                    _result.append((char)(_arr[_i]^241132729));
                    break;
                default:
                    _result.append((char)(~_arr[_i]));
                    break;
            }
        }
        return _result.toString();
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original exception is thrown unchanged.
        // The RuntimeException return type lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }
}
