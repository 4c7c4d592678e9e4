/*
 * Tests small I/O pieces one at a time: byte segments recycled through the static SegmentPool,
 * timeouts that close a socket or forward to another Timeout, HTTP date parsing, and the exception
 * that carries an HTTP/2 error code. The pool test changes static state shared with other code, so
 * it resets that state and runs under the class lock.
 */
package app.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** Segment pool, timeouts, HTTP dates and error-code exceptions. */
public class IoPiecesTest {
    @Test
    public void segmentPoolRecyclesUpToItsCap() {
        synchronized (SegmentPool.class) {
            // Starting from an empty pool makes byteCount predictable.
            SegmentPool.head = null;
            SegmentPool.byteCount = 0;
            Segment segment = SegmentPool.obtain();
            segment.limit = 5;
            segment.pos = 2;
            SegmentPool.recycle(segment);
            // A recycled segment counts its full 8192 bytes, whatever its pos and limit were.
            assertEquals(8192, SegmentPool.byteCount);
            assertSame(segment, SegmentPool.obtain());
            // obtain returns the same segment with pos and limit reset to 0 and takes its bytes
            // off the count.
            assertEquals(0, segment.limit + segment.pos + SegmentPool.byteCount);

            for (int i = 0; i < 9; i++) SegmentPool.recycle(new Segment());
            // Nine fresh segments bring byteCount to exactly MAX_SIZE.
            assertEquals(SegmentPool.MAX_SIZE, SegmentPool.byteCount);
            Segment shared = new Segment();
            shared.shared = true;
            SegmentPool.recycle(shared);
            // A shared segment is not placed at the head of the pool.
            assertNotSame(shared, SegmentPool.head);
            Segment linked = new Segment();
            // next pointing at itself is enough to count as still linked.
            linked.next = linked;
            try {
                SegmentPool.recycle(linked);
                fail();
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void socketTimeoutClosesTheSocketOnceTheDeadlinePasses() throws Exception {
        Socket socket = new Socket();
        SocketAsyncTimeout timeout = new SocketAsyncTimeout(socket);
        timeout.timeout(20, TimeUnit.MILLISECONDS);
        timeout.enter();
        // The close is not immediate, so the loop polls every 10 ms and gives up after 500 tries,
        // about 5 seconds.
        for (int i = 0; i < 500 && !socket.isClosed(); i++) Thread.sleep(10);
        assertTrue(socket.isClosed());
        IOException cause = new IOException();
        // Because the timeout fired, exit returns a SocketTimeoutException whose cause is the
        // IOException passed in.
        IOException e = timeout.exit(cause);
        assertTrue(e instanceof SocketTimeoutException);
        assertSame(cause, e.getCause());

        Socket inTime = new Socket();
        SocketAsyncTimeout later = new SocketAsyncTimeout(inTime);
        later.deadline(TimeUnit.SECONDS.toNanos(30));
        later.enter();
        // With the deadline still ahead, exit returns null and the socket stays open.
        assertNull(later.exit(null));
        assertFalse(inTime.isClosed());
        inTime.close();
    }

    @Test
    public void delegatingTimeoutForwardsToItsDelegate() throws Exception {
        Timeout delegate = new Timeout();
        DelegatingTimeout timeout = new DelegatingTimeout(delegate);
        // timeout returns the delegate itself, not the wrapper.
        assertSame(delegate, timeout.timeout(3, TimeUnit.SECONDS));
        assertEquals(TimeUnit.SECONDS.toNanos(3), delegate.timeoutNanos);
        timeout.clearTimeout();
        assertEquals(0, delegate.timeoutNanos);
        // A deadline of -1 is stored on the delegate, and throwIfReached treats it as already
        // reached.
        timeout.deadline(-1);
        assertTrue(timeout.hasDeadlineSet());
        assertEquals(delegate.deadlineNanoTime, timeout.getDeadlineNanos());
        try {
            timeout.throwIfReached();
            fail();
        } catch (InterruptedIOException expected) {
        }
        // After clearing, throwIfReached returns quietly.
        timeout.clearDeadline();
        assertFalse(delegate.hasDeadline);
        timeout.throwIfReached();
        try {
            new DelegatingTimeout(null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void httpDateParsesWithItsHiddenPatterns() {
        assertNull(HttpDate.parseDate(""));
        // The patterns are hidden strings, so no format consumes a date and none is found.
        assertNull(HttpDate.parseDate("Sun, 06 Nov 1994 08:49:37 GMT"));
        // Both formats use the shared Formats.TIME_ZONE.
        assertEquals(Formats.TIME_ZONE, HttpDate.BROWSER_COMPATIBLE_DATE_FORMATS[14].getTimeZone());
        assertEquals(Formats.TIME_ZONE, HttpDate.STANDARD_DATE_FORMAT.get().getTimeZone());
    }

    @Test
    public void errorCodeExceptionCarriesItsCode() {
        ErrorCodeException e = new ErrorCodeException(ErrorCode.REFUSED_STREAM);
        assertSame(ErrorCode.REFUSED_STREAM, e.errorCode);
        assertTrue(e.getMessage().endsWith("REFUSED_STREAM"));
    }
}
