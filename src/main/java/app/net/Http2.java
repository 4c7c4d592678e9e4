/*
 * Holds HTTP/2 constants, namely the client connection preface and the frame type names, with two
 * helpers: fail turns a formatted message into an IllegalArgumentException, and frameLog renders
 * one frame header as a fixed-width log line. Bytes keeps the preface in its own array, so no
 * caller can alter the shared constant.
 */
package app.net;

import java.nio.charset.StandardCharsets;

/** HTTP/2 constants and helpers (RFC 7540). */
public final class Http2 {
    /** What a client sends first on an HTTP/2 connection (RFC 7540 section 3.5). */
    public static final Bytes CONNECTION_PREFACE =
            new Bytes("PRI * HTTP/2.0\r\n\r\nSM\r\n\r\n".getBytes(StandardCharsets.US_ASCII));

    /** Frame type names, by type code (RFC 7540 section 6). */
    private static final String[] FRAME_NAMES = {
            "DATA", "HEADERS", "PRIORITY", "RST_STREAM", "SETTINGS",
            "PUSH_PROMISE", "PING", "GOAWAY", "WINDOW_UPDATE", "CONTINUATION"
    };

    private Http2() {
    }

    /** Throws an IllegalArgumentException with the formatted message. */
    public static void fail(String message, Object... args) {
        // Always throws, so callers can use it as a guard without a following return.
        throw new IllegalArgumentException(Formats.format(message, args));
    }

    /** Describes a frame header for the log, e.g. {@code >> 0x00000003    12 HEADERS 0x04}. */
    public static String frameLog(boolean inbound, int streamId, int length, byte type, byte flags) {
        // Type codes 0 to 9 index the name table, so 0x01 gives HEADERS. Any other code, including
        // a negative one since byte is signed, is printed as two hex digits.
        String typeName = type >= 0 && type < FRAME_NAMES.length ? FRAME_NAMES[type] : Formats.format("0x%02x", type);
        // The pattern prints the direction arrow, then the stream id as eight hex digits, the
        // length right-aligned in five columns and the name left-aligned in thirteen, so
        // successive lines form columns.
        return Formats.format("%s 0x%08x %5d %-13s 0x%02x", inbound ? "<<" : ">>", streamId, length, typeName, flags);
    }

    /** An immutable byte string. */
    public static final class Bytes {
        private final byte[] data;

        public Bytes(byte[] data) {
            // Copies on the way in, so later changes to the caller's array don't show through.
            this.data = data.clone();
        }

        public byte[] toByteArray() {
            // Copies on the way out as well, so no holder of the result can change the stored
            // bytes.
            return data.clone();
        }

        /** The bytes in lower-case hexadecimal. */
        public String hex() {
            StringBuilder sb = new StringBuilder(data.length * 2);
            // Writes two digits per byte, high nibble first. The mask drops the sign bits that >>
            // shifts in, so byte -1 gives 15 twice, which is "ff".
            for (byte b : data) sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            return sb.toString();
        }
    }
}
