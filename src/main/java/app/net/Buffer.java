/*
 * Keeps bytes in a circular doubly linked ring of segments taken from SegmentPool. Writes fill the
 * tail (head.prev), adding a segment when it is full or shared; writeTo drains from head, unlinks
 * each emptied segment and recycles it. size is kept equal to the bytes held across all segments.
 */
package app.net;

import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;

/** A queue of bytes in a ring of pooled {@link Segment}s: written at the tail, read from the head. */
public final class Buffer {
    /** The number of bytes held. */
    public long size;
    private Segment head;

    public Buffer writeByte(int b) {
        Segment tail = writableSegment();
        // writableSegment() always returns a segment with at least one free byte.
        tail.data[tail.limit++] = (byte) b;
        size++;
        return this;
    }

    public Buffer write(byte[] source) {
        int offset = 0;
        while (offset < source.length) {
            Segment tail = writableSegment();
            // Copies only what fits in the tail: with 300 bytes left and 100 free, 100 go here and
            // the loop takes a new segment for the rest.
            int n = Math.min(source.length - offset, tail.data.length - tail.limit);
            System.arraycopy(source, offset, tail.data, tail.limit, n);
            offset += n;
            tail.limit += n;
        }
        size += source.length;
        return this;
    }

    /** Moves the first {@code byteCount} bytes of this buffer to {@code out}. */
    public void writeTo(OutputStream out, long byteCount) throws IOException {
        // Checked before any byte moves, so a too-large count leaves the buffer unchanged.
        if (byteCount < 0 || byteCount > size) throw new EOFException("size=" + size + " byteCount=" + byteCount);
        while (byteCount > 0) {
            Segment s = head;
            int n = (int) Math.min(byteCount, s.limit - s.pos);
            out.write(s.data, s.pos, n);
            s.pos += n;
            size -= n;
            byteCount -= n;
            if (s.pos == s.limit) {
                // When s was the only segment its next is itself, so the ring becomes empty and
                // the next write starts a fresh head.
                head = s.next != s ? s.next : null;
                s.prev.next = s.next;
                s.next.prev = s.prev;
                s.next = null;
                s.prev = null;
                // Recycled only after its links are cleared, so the pool never gets a segment
                // still tied to this ring.
                SegmentPool.recycle(s);
            }
        }
    }

    /** Returns the tail segment if it has room for a byte, else a new one from the pool. */
    private Segment writableSegment() {
        if (head == null) {
            head = SegmentPool.obtain();
            head.next = head;
            head.prev = head;
            return head;
        }
        Segment tail = head.prev;
        // A shared segment is never written into; a new one is appended instead.
        if (tail.limit < tail.data.length && !tail.shared) return tail;
        Segment s = SegmentPool.obtain();
        s.prev = tail;
        s.next = head;
        tail.next = s;
        head.prev = s;
        return s;
    }
}
