/*
 * Stores setting values in a fixed array at the indices listed, with a bitmask recording which
 * indices hold a value.
 */
package app.net;

/**
 * HTTP/2 settings (RFC 7540 section 6.5.2), by index: 1 HEADER_TABLE_SIZE, 2 ENABLE_PUSH,
 * 4 MAX_CONCURRENT_STREAMS, 5 MAX_FRAME_SIZE, 6 MAX_HEADER_LIST_SIZE, 7 INITIAL_WINDOW_SIZE.
 * FrameWriter writes indices 4 and 7 under their identifiers 3 and 4.
 */
public final class Settings {
    /** Bit {@code 1 << i} is set when {@code values[i]} holds a setting. */
    public int set;
    /**
     * Ten slots, so indices 0 to 9. Storing MAX_FRAME_SIZE at index 5 goes with bit 1 << 5, which
     * is 32, in set.
     */
    public final int[] values = new int[10];
}
