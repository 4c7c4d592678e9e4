/*
 * Appends HPACK header blocks to a Buffer and keeps a dynamic table that must match the decoder's,
 * so every block must be sent in the order it is written. Each field is lower-cased and looked up
 * in the static table, then the dynamic one: a full match becomes an index, otherwise a literal is
 * written, with an indexed name when one matched, and then inserted into the dynamic table,
 * evicting the oldest entries to stay within maxTableSize. A pending table size change is written
 * at the start of the next block.
 */
package app.net;

import arm.Header;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Encodes header blocks with HPACK (RFC 7541): fields found in the static or dynamic table are
 * written as indices, the others as literals with incremental indexing (by an indexed name where
 * the tables have it), strings without Huffman coding. Names are lower-cased.
 */
public final class HpackWriter {
    /** The static table, RFC 7541 appendix A; index i + 1 is entry i. */
    private static final String[][] STATIC_TABLE = {
            {":authority", ""}, {":method", "GET"}, {":method", "POST"}, {":path", "/"},
            {":path", "/index.html"}, {":scheme", "http"}, {":scheme", "https"}, {":status", "200"},
            {":status", "204"}, {":status", "206"}, {":status", "304"}, {":status", "400"},
            {":status", "404"}, {":status", "500"}, {"accept-charset", ""},
            {"accept-encoding", "gzip, deflate"}, {"accept-language", ""}, {"accept-ranges", ""},
            {"accept", ""}, {"access-control-allow-origin", ""}, {"age", ""}, {"allow", ""},
            {"authorization", ""}, {"cache-control", ""}, {"content-disposition", ""},
            {"content-encoding", ""}, {"content-language", ""}, {"content-length", ""},
            {"content-location", ""}, {"content-range", ""}, {"content-type", ""}, {"cookie", ""},
            {"date", ""}, {"etag", ""}, {"expect", ""}, {"expires", ""}, {"from", ""}, {"host", ""},
            {"if-match", ""}, {"if-modified-since", ""}, {"if-none-match", ""}, {"if-range", ""},
            {"if-unmodified-since", ""}, {"last-modified", ""}, {"link", ""}, {"location", ""},
            {"max-forwards", ""}, {"proxy-authenticate", ""}, {"proxy-authorization", ""},
            {"range", ""}, {"referer", ""}, {"refresh", ""}, {"retry-after", ""}, {"server", ""},
            {"set-cookie", ""}, {"strict-transport-security", ""}, {"transfer-encoding", ""},
            {"user-agent", ""}, {"vary", ""}, {"via", ""}, {"www-authenticate", ""},
    };

    /**
     * Receives every encoded byte; nothing here flushes or clears it.
     */
    private final Buffer out;
    /** The dynamic table, newest first: entry i has index STATIC_TABLE.length + 1 + i. */
    private final List<Header> dynamicTable = new ArrayList<>();

    /** The dynamic table's size limit, in RFC 7541 section 4.1 bytes. */
    public int maxTableSize = 4096;
    /** The smallest limit since the last block, when it fell and rose again before it. */
    public int smallestTableSize = Integer.MAX_VALUE;
    /** True when the next block must start with a dynamic table size update. */
    public boolean tableSizeUpdatePending;
    /** The dynamic table's current size. */
    public int tableByteCount;

    public HpackWriter(Buffer out) {
        this.out = out;
    }

    /** Appends the encoded block to the buffer. */
    public void writeHeaders(List<Header> headerBlock) {
        if (tableSizeUpdatePending) {
            // If the limit fell below its final value since the last block, the smallest is sent
            // first so the decoder evicts as far as the encoder did, then the final limit.
            if (smallestTableSize < maxTableSize) writeInt(smallestTableSize, 0x1f, 0x20);
            tableSizeUpdatePending = false;
            smallestTableSize = Integer.MAX_VALUE;
            // Size updates use the 001 pattern with a 5-bit prefix.
            writeInt(maxTableSize, 0x1f, 0x20);
        }
        for (Header header : headerBlock) {
            // The tables hold lower-case names, so lower-casing first lets mixed-case input match.
            String name = header.name.toLowerCase(Locale.US);
            String value = header.value;
            int index = -1;
            int nameIndex = -1;
            // The search stops at the first full match; nameIndex keeps the first entry matching
            // only by name.
            for (int i = 0; i < STATIC_TABLE.length && index == -1; i++) {
                if (!STATIC_TABLE[i][0].equals(name)) continue;
                // The static index is one-based: {":method", "GET"} is entry 1, index 2, written
                // as the single byte 0x82.
                if (STATIC_TABLE[i][1].equals(value)) index = i + 1;
                else if (nameIndex == -1) nameIndex = i + 1;
            }
            // Dynamic indices follow the 61 static ones, so the newest entry is 62.
            for (int i = 0; i < dynamicTable.size() && index == -1; i++) {
                Header entry = dynamicTable.get(i);
                if (!entry.name.equals(name)) continue;
                if (entry.value.equals(value)) index = STATIC_TABLE.length + 1 + i;
                else if (nameIndex == -1) nameIndex = STATIC_TABLE.length + 1 + i;
            }
            if (index != -1) {
                writeInt(index, 0x7f, 0x80); // Indexed header field.
                continue;
            }
            // Literal header field with incremental indexing.
            if (nameIndex != -1) {
                // Literal with incremental indexing: the 01 pattern with a 6-bit name index.
                writeInt(nameIndex, 0x3f, 0x40);
            } else {
                // Index 0 in the 6-bit prefix means the name follows as a string.
                out.writeByte(0x40);
                writeString(name);
            }
            writeString(value);
            // Inserting after writing keeps this table in step with the decoder, which adds the
            // field once it reads it.
            insert(new Header(name, value));
        }
    }

    /** Empties the dynamic table. */
    public void clearTable() {
        dynamicTable.clear();
        tableByteCount = 0;
    }

    /** Evicts the oldest entries until at least {@code bytesToRecover} bytes are free. */
    public void evictBytes(int bytesToRecover) {
        while (bytesToRecover > 0 && !dynamicTable.isEmpty()) {
            // Takes from the end, where the oldest entries sit; a count of zero or less evicts
            // nothing.
            int size = entrySize(dynamicTable.remove(dynamicTable.size() - 1));
            tableByteCount -= size;
            bytesToRecover -= size;
        }
    }

    private void insert(Header entry) {
        int size = entrySize(entry);
        // An entry larger than the whole limit empties the table and is not added.
        if (size > maxTableSize) {
            clearTable();
            return;
        }
        // With 4090 bytes used, a 40-byte entry and a 4096 limit, 34 bytes are evicted first.
        evictBytes(tableByteCount + size - maxTableSize);
        // Index 0 holds the newest entry, giving it the lowest dynamic index.
        dynamicTable.add(0, entry);
        tableByteCount += size;
    }

    private static int entrySize(Header entry) {
        // 32 bytes of overhead plus the UTF-8 lengths: name "a" with value "b" counts 34.
        return 32 + entry.name.getBytes(StandardCharsets.UTF_8).length
                + entry.value.getBytes(StandardCharsets.UTF_8).length;
    }

    /** A string literal: length with a 7-bit prefix, the H bit clear, then the octets. */
    private void writeString(String s) {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        // Bits 0 leaves the H bit clear, so "abc" is written as 0x03 then its three bytes.
        writeInt(bytes.length, 0x7f, 0);
        out.write(bytes);
    }

    /** An integer with an N-bit prefix (RFC 7541 section 5.1); {@code bits} fills the rest of the first byte. */
    private void writeInt(int value, int prefixMask, int bits) {
        // Values below the mask fit in the prefix: 10 with a 5-bit prefix is one byte.
        if (value < prefixMask) {
            out.writeByte(bits | value);
            return;
        }
        out.writeByte(bits | prefixMask);
        // 1337 with a 5-bit prefix: the first byte is bits | 31 and 1306 remains.
        value -= prefixMask;
        while (value >= 0x80) {
            out.writeByte((value & 0x7f) | 0x80);
            // Seven bits at a time, low bits first with the high bit set to mark that more
            // follows: 1306 writes 154, then the final byte 10.
            value >>>= 7;
        }
        out.writeByte(value);
    }
}
