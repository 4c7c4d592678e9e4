/*
 * Lets an I/O operation be timed from outside. enter() links this node into one static list sorted
 * by due time and starts a shared watchdog thread if none is running; exit() unlinks it. The
 * watchdog sleeps until the head is due, removes it and calls timedOut() on it. Only the watchdog
 * removes due nodes, so exit() can tell a timeout from a normal end by whether cancel() still
 * finds the node. The list and the watchdog field are guarded by the AsyncTimeout.class monitor.
 */
package app.net;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.concurrent.TimeUnit;

/**
 * A timeout kept by a background watchdog thread: between {@link #enter()} and
 * {@link #exit(IOException)}, the watchdog calls {@link #timedOut()} once the timeout or the
 * deadline has passed.
 */
public class AsyncTimeout extends Timeout {
    /** How long the watchdog waits with nothing to watch before it ends. */
    private static final long IDLE_TIMEOUT_MILLIS = TimeUnit.SECONDS.toMillis(60);

    /** The entered timeouts, soonest first. Guarded by AsyncTimeout.class. */
    private static AsyncTimeout head;
    /**
     * The running watchdog thread, or null when none runs; read and written only under the class
     * lock, so schedule() and watch() agree on whether a new one must start.
     */
    private static Thread watchdog;

    /**
     * True from a scheduling enter() until exit(); stays false when enter() had nothing to watch.
     */
    private boolean inQueue;
    private AsyncTimeout next;
    /**
     * The System.nanoTime() value at which this node is due.
     */
    private long timeoutAt;

    /** Starts watching; does nothing when neither a timeout nor a deadline is set. */
    public final void enter() {
        if (inQueue) throw new IllegalStateException("Unbalanced enter/exit");
        // With nothing to watch, inQueue stays false, so exit() returns cause unchanged.
        if (timeoutNanos == 0 && !hasDeadline) return;
        inQueue = true;
        schedule(this);
    }

    /**
     * Stops watching. Returns {@code cause} if the operation ended in time, else the exception
     * {@link #newTimeoutException} makes of it.
     */
    public final IOException exit(IOException cause) {
        if (!inQueue) return cause;
        inQueue = false;
        // cancel() fails only when the watchdog has already removed this node as due, so the cause
        // is then wrapped as a timeout.
        return cancel(this) ? cause : newTimeoutException(cause);
    }

    /** Called on the watchdog thread once the time is up. */
    public void timedOut() {
    }

    /** Returns the exception that reports a timeout, caused by {@code cause} if not null. */
    public IOException newTimeoutException(IOException cause) {
        InterruptedIOException e = new InterruptedIOException("timeout");
        if (cause != null) e.initCause(cause);
        return e;
    }

    private static synchronized void schedule(AsyncTimeout node) {
        long now = System.nanoTime();
        if (node.timeoutNanos != 0 && node.hasDeadline) {
            // Whichever comes first wins: with a 5 s timeout and a deadline 2 s away, timeoutAt is
            // now + 2 s.
            node.timeoutAt = now + Math.min(node.timeoutNanos, node.deadlineNanoTime - now);
        } else if (node.timeoutNanos != 0) {
            node.timeoutAt = now + node.timeoutNanos;
        } else {
            node.timeoutAt = node.deadlineNanoTime;
        }
        // Times are compared by their difference so the order holds even if nanoTime wraps; a new
        // head wakes the watchdog so it recomputes its wait.
        if (head == null || node.timeoutAt - head.timeoutAt < 0) {
            node.next = head;
            head = node;
            AsyncTimeout.class.notifyAll();
        } else {
            AsyncTimeout prev = head;
            while (prev.next != null && prev.next.timeoutAt - node.timeoutAt <= 0) prev = prev.next;
            node.next = prev.next;
            prev.next = node;
        }
        if (watchdog == null) {
            // A daemon thread never keeps the JVM alive; it ends after an idle period, and a later
            // schedule() starts another.
            watchdog = new Thread(AsyncTimeout::watch, "AsyncTimeout watchdog");
            watchdog.setDaemon(true);
            watchdog.start();
        }
    }

    /** Unlinks {@code node}; returns false if it was gone already because it timed out. */
    private static synchronized boolean cancel(AsyncTimeout node) {
        for (AsyncTimeout prev = null, n = head; n != null; prev = n, n = n.next) {
            if (n == node) {
                if (prev == null) head = n.next;
                else prev.next = n.next;
                n.next = null;
                return true;
            }
        }
        return false;
    }

    private static void watch() {
        while (true) {
            AsyncTimeout timedOut;
            synchronized (AsyncTimeout.class) {
                try {
                    timedOut = awaitTimeout();
                } catch (InterruptedException ignored) {
                    continue;
                }
                if (timedOut == null) {
                    // Cleared under the same lock schedule() holds, so any node scheduled after
                    // this starts a fresh watchdog.
                    watchdog = null;
                    return;
                }
            }
            // Runs outside the lock, so a slow timedOut() does not hold up enter() and exit() on
            // other threads.
            timedOut.timedOut();
        }
    }

    /** Removes and returns the head once it is due; null after an idle period with nothing queued. */
    private static AsyncTimeout awaitTimeout() throws InterruptedException {
        while (true) {
            if (head == null) {
                long start = System.nanoTime();
                AsyncTimeout.class.wait(IDLE_TIMEOUT_MILLIS);
                // Returns null only if the list is still empty after a full idle period; a wakeup
                // from an insert or an early return from wait() loops instead.
                if (head == null && System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(IDLE_TIMEOUT_MILLIS)) {
                    return null;
                }
                continue;
            }
            long waitNanos = head.timeoutAt - System.nanoTime();
            if (waitNanos > 0) {
                long waitMillis = waitNanos / 1000000L;
                // Object.wait takes millis plus extra nanos: 2,500,000 ns waits 2 ms and 500,000
                // ns. Any wakeup rechecks the head, which may have changed.
                AsyncTimeout.class.wait(waitMillis, (int) (waitNanos - waitMillis * 1000000L));
                continue;
            }
            // Unlinking the due node here is what makes a later cancel() on it return false.
            AsyncTimeout node = head;
            head = node.next;
            node.next = null;
            return node;
        }
    }
}
