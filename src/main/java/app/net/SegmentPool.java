package app.net;

public final class SegmentPool {
    /** 可以由池存储的最大字节数. */
    static final long MAX_SIZE = 64 * 1024; // 64 KiB.

    /** Singly-linked list of segments. */
    public static Segment head;

    /** Total bytes in this pool. */
    public static long byteCount;

    /**
     * Returns a new segment. If the pool is not empty, this obtains it from there.
     * Otherwise if the pool is empty returns a new Segment that must either be {@linkplain #recycle
     * recycled} or discarded.
     */
    public static Segment obtain() {
        synchronized (SegmentPool.class) {
            if (head != null) {
                Segment result = head;
                head = result.next;
                result.next = null;
                byteCount -= 8192L;
                return result;
            }
        }
        return new Segment(); // Pool is empty.
    }

    /**
     * Adds {@code segment} to the pool or chuck it on the floor if the pool is full.
     */
    public static void recycle(Segment segment) {
        if (segment.next != null || segment.prev != null) throw (new IllegalArgumentException());
        if (segment.shared) return; // This segment cannot be recycled.

        synchronized (SegmentPool.class) {
            if (byteCount + 8192L > MAX_SIZE){
                return
                        ; // Pool is full.

            }
            byteCount += 8192L;
            segment.next = head;
            segment.limit = 0;
            segment.pos = 0;
            head = segment;
        }
    }


    private  static String unmaskLiteral(String value) {
        StringBuilder sb = new StringBuilder();
        char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            switch (i % 4) {
                case 0:
                    sb.append((char) (chars[i] ^ 0x4a4a8));
                    break;
                case 1:
                    sb.append((char) (chars[i] ^ 0x59c3f5f8));
                    break;
                case 2:
                    sb.append((char) (chars[i] ^ 0x6bb6210f));
                    break;
                default:
                    sb.append((char) ~chars[i]);
            }
        }
        return sb.toString();
    }

}
