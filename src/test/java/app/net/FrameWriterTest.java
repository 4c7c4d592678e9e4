/*
 * Checks the HTTP/2 frames FrameWriter produces, byte by byte, by collecting them in memory and
 * reading them back. frame parses the 9-byte frame header and returns the payload. Header blocks
 * go through a real HPACK Decoder whose dynamic table lasts the whole test, so blocks must be
 * decoded in the order they were written or indexed entries resolve wrongly. Each test writes
 * everything first, calls flush once, then reads frames in write order.
 */
package app.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import arm.Header;
import com.twitter.hpack.Decoder;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** FrameWriter's frames against RFC 7540, header blocks decoded by a real HPACK decoder. */
public class FrameWriterTest {
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final FrameWriter writer = new FrameWriter(new FrameSink(bytes), true);
    private final Decoder decoder = new Decoder(65536, 4096);
    private DataInputStream in;

    private static final List<Header> REQUEST = Arrays.asList(new Header(":method", "GET"),
            new Header(":path", "/x"), new Header("User-Agent", "qnet"), new Header("x-long", "v".repeat(40)));

    private void flush() {
        writer.flush();
        in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    }

    /** Reads a frame header, checks it, and returns the payload. */
    private byte[] frame(int length, int type, int flags, int streamId) throws IOException {
        int header = in.readInt();
        // The first int packs the 24-bit length over the 8-bit type: length 60 with type 1 reads
        // as 0x00003C01.
        assertEquals("length", length, header >>> 8);
        assertEquals("type", type, header & 0xff);
        assertEquals("flags", flags, in.readUnsignedByte());
        assertEquals("stream", streamId, in.readInt());
        byte[] payload = new byte[length];
        in.readFully(payload);
        return payload;
    }

    private List<String> decode(byte[] block) throws IOException {
        List<String> headers = new ArrayList<>();
        decoder.decode(new ByteArrayInputStream(block), (name, value, sensitive) ->
                headers.add(new String(name, StandardCharsets.UTF_8) + ": " + new String(value, StandardCharsets.UTF_8)));
        // endHeaderBlock reports whether a header was truncated for exceeding the decoder's
        // 65536-byte limit.
        assertTrue("block complete", !decoder.endHeaderBlock());
        return headers;
    }

    private static final List<String> DECODED = Arrays.asList(":method: GET", ":path: /x", "user-agent: qnet", "x-long: " + "v".repeat(40));

    private static int settingsOf(Settings settings, int index, int value) {
        settings.set |= 1 << index;
        settings.values[index] = value;
        return value;
    }

    @Test
    public void writesPrefaceSettingsHeadersAndData() throws IOException {
        Settings settings = new Settings();
        settingsOf(settings, 4, 100);
        settingsOf(settings, 7, 65535);
        Buffer data = new Buffer().write("hello!".getBytes(StandardCharsets.US_ASCII));

        writer.writeConnectionPreface();
        writer.writeSettings(settings);
        writer.writeHeaders(false, 3, REQUEST);
        writer.writeData(true, 3, data, 5);
        flush();

        byte[] preface = new byte[24];
        in.readFully(preface);
        assertEquals("PRI * HTTP/2.0\r\n\r\nSM\r\n\r\n", new String(preface, StandardCharsets.US_ASCII));
        // Two entries of a 2-byte id and a 4-byte value make 12 bytes; the payload shows index 4
        // sent as setting id 3 and index 7 as id 4.
        DataInputStream payload = new DataInputStream(new ByteArrayInputStream(frame(12, 4, 0, 0)));
        assertEquals(3, payload.readShort());
        assertEquals(100, payload.readInt());
        assertEquals(4, payload.readShort());
        assertEquals(65535, payload.readInt());
        // 60 bytes: 1 for static :method GET, 4 for :path with the new value /x, 6 for
        // user-agent's static name plus qnet, and 49 for x-long with a literal name and its
        // 40-byte value. Flags 4 is END_HEADERS alone because the stream stays open.
        byte[] block = frame(1 + 4 + 6 + 49, 1, 4, 3);
        assertEquals(DECODED, decode(block));
        // Only 5 of the 6 buffered bytes are sent, flagged END_STREAM, leaving the 1 byte checked
        // below.
        assertEquals("hello", new String(frame(5, 0, 1, 3), StandardCharsets.US_ASCII));
        assertEquals(-1, in.read());
        assertEquals(1, data.size);
    }

    @Test
    public void repeatedHeadersComeFromTheDynamicTableAndSmallFramesContinue() throws IOException {
        writer.writeHeaders(true, 1, REQUEST);
        writer.writeHeaders(true, 3, REQUEST);
        Settings settings = new Settings();
        settingsOf(settings, 5, 40);
        writer.applySettings(settings);
        writer.writeHeaders(true, 5, Arrays.asList(new Header("x-new", "w".repeat(70))));
        flush();

        assertEquals(DECODED, decode(frame(60, 1, 5, 1)));
        byte[] indexed = frame(4, 1, 5, 3);
        // After the first block the dynamic table holds x-long at 62, user-agent at 63 and :path
        // at 64, so the repeat is 0x82 for static :method GET, then 0xc0, 0xbf and 0xbe for 64, 63
        // and 62.
        assertArrayEquals(new byte[]{(byte) 0x82, (byte) 0xc0, (byte) 0xbf, (byte) 0xbe}, indexed);
        assertEquals(DECODED, decode(indexed));
        // Applying settings makes the writer emit an empty SETTINGS frame with the ACK flag.
        frame(0, 4, 1, 0);
        ByteArrayOutputStream block = new ByteArrayOutputStream();
        // The 78-byte block (1 + 1 + 5 name bytes + 1 + 70 value bytes) is cut at the new 40-byte
        // frame size: HEADERS with END_STREAM only, then a 38-byte CONTINUATION carrying
        // END_HEADERS.
        block.write(frame(40, 1, 1, 5));
        block.write(frame(78 - 40, 9, 4, 5));
        assertEquals(Arrays.asList("x-new: " + "w".repeat(70)), decode(block.toByteArray()));
    }

    @Test
    public void smallerHeaderTableEvictsAndIsAnnounced() throws IOException {
        writer.writeHeaders(false, 1, REQUEST);
        Settings settings = new Settings();
        settingsOf(settings, 1, 0);
        writer.applySettings(settings);
        // A zero-size table evicts every entry the first block added.
        assertEquals(0, writer.hpackWriter.tableByteCount);
        writer.pushPromise(1, 2, REQUEST.subList(2, 3));
        settingsOf(settings, 1, 100);
        writer.applySettings(settings);
        writer.writeHeaders(false, 3, REQUEST.subList(3, 4));
        // An entry costs its name and value lengths plus 32: 32 + 6 + 40 = 78, which fits in 100.
        assertEquals(32 + 6 + 40, writer.hpackWriter.tableByteCount);
        flush();

        decode(frame(60, 1, 4, 1));
        frame(0, 4, 1, 0);
        byte[] promise = frame(4 + 1 + 6, 5, 4, 1);
        assertEquals(2, new DataInputStream(new ByteArrayInputStream(promise)).readInt());
        // 0x20 is the table size update to 0, sent before the literal user-agent field; with the
        // 4-byte promised stream id that makes 11 bytes.
        assertEquals(0x20, promise[4]);
        // The decoder is lowered first so that it expects that update.
        decoder.setMaxHeaderTableSize(0);
        assertEquals(Arrays.asList("user-agent: qnet"), decode(Arrays.copyOfRange(promise, 4, promise.length)));
        frame(0, 4, 1, 0);
        byte[] block = frame(2 + 49, 1, 4, 3);
        // 0x3f fills the 5-bit prefix, so a second byte carries 100 - 31 = 69; the decoder is
        // raised to 100 first so it accepts the new size.
        assertEquals(0x3f, block[0] & 0xff);
        decoder.setMaxHeaderTableSize(100);
        assertEquals(DECODED.subList(3, 4), decode(block));
    }

    @Test
    public void writesControlFrames() throws IOException {
        writer.ping(true, 1, 2);
        writer.goAway(7, ErrorCode.PROTOCOL_ERROR, "dbg".getBytes(StandardCharsets.US_ASCII));
        writer.windowUpdate(3, 1000);
        writer.reset(3, ErrorCode.CANCEL);
        flush();

        assertArrayEquals(new byte[]{0, 0, 0, 1, 0, 0, 0, 2}, frame(8, 6, 1, 0));
        // GOAWAY carries last stream id 7, code 1 for PROTOCOL_ERROR, then the debug bytes; below,
        // 1000 is 0x03e8 and CANCEL is code 8.
        assertArrayEquals(new byte[]{0, 0, 0, 7, 0, 0, 0, 1, 'd', 'b', 'g'}, frame(11, 7, 0, 0));
        assertArrayEquals(new byte[]{0, 0, 3, (byte) 0xe8}, frame(4, 8, 0, 3));
        assertArrayEquals(new byte[]{0, 0, 0, 8}, frame(4, 3, 0, 3));
    }

    @Test
    public void refusesBadFramesAndWritesOnceClosed() {
        // Rejected: a zero window increment, one of 2^31 that exceeds 31 bits, a 16385-byte frame,
        // one past 16384, and a stream id with the reserved top bit set.
        for (Runnable bad : new Runnable[]{
                () -> writer.windowUpdate(3, 0),
                () -> writer.windowUpdate(3, 0x80000000L),
                () -> writer.writeFrameHeader(1, 16385, (byte) 0, (byte) 0),
                () -> writer.writeFrameHeader(0x80000001, 0, (byte) 0, (byte) 0)}) {
            try {
                bad.run();
                fail();
            } catch (IllegalArgumentException expected) {
            }
        }
        writer.close();
        // Once the writer is closed, every write must fail with IOException; if another exception
        // type appears, its text becomes the assertion message.
        for (Runnable closed : new Runnable[]{writer::flush, () -> writer.reset(1, ErrorCode.CANCEL),
                () -> writer.windowUpdate(1, 1), () -> writer.goAway(0, ErrorCode.NO_ERROR, new byte[0]),
                () -> writer.pushPromise(1, 2, REQUEST), () -> writer.writeHeadersSynchronized(true, 1, REQUEST),
                () -> writer.applySettings(new Settings())}) {
            try {
                closed.run();
                fail();
            } catch (Exception e) {
                assertTrue(e.toString(), e instanceof IOException);
            }
        }
    }
}
