/*
 * A fixed-size byte block with read and write cursors. Its neighbour links let a Buffer chain many
 * segments, since one segment never grows past its array.
 */
package app.net;

/** A piece of a {@link Buffer}: bytes {@code data[pos..limit)} are readable. */
public final class Segment {
    /**
     * Each segment holds 8192 bytes. The readable count is limit minus pos, and the free space at
     * the end is 8192 minus limit.
     */
    public final byte[] data = new byte[8192];
    /** The next byte to read. */
    public int pos;
    /** The first byte free to write. */
    public int limit;
    /** True if other segments share {@code data}: it can't then be recycled. */
    public boolean shared;
    /** Neighbours in the buffer's ring, or the next one in SegmentPool's list. */
    public Segment next;
    public Segment prev;
}
