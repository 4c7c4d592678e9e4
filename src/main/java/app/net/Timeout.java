/*
 * Holds limits through chained setters. The timeout and the deadline are set independently, and
 * throwIfReached checks only the deadline and the thread's interrupt flag, leaving the per-wait
 * timeout to the code that waits.
 */
package app.net;

import java.io.InterruptedIOException;
import java.util.concurrent.TimeUnit;

/**
 * A time limit for an operation: a timeout for each wait and/or a deadline for the whole of it.
 * Both are off by default.
 */
public class Timeout {
    /** Whether a deadline is set. */
    public boolean hasDeadline;
    /** The deadline, in {@link System#nanoTime()} units. */
    public long deadlineNanoTime;
    /** The longest a single wait may take, in nanoseconds; 0 for none. */
    public long timeoutNanos;

    /** Waits at most {@code timeout} for each operation; 0 waits forever. */
    public Timeout timeout(long timeout, TimeUnit unit) {
        if (timeout < 0) throw new IllegalArgumentException("timeout < 0: " + timeout);
        if (unit == null) throw new IllegalArgumentException("unit == null");
        // Converted to nanoseconds once. TimeUnit caps the result at Long.MAX_VALUE, so a huge
        // value in days does not overflow.
        this.timeoutNanos = unit.toNanos(timeout);
        return this;
    }

    /** Clears the timeout. */
    public Timeout clearTimeout() {
        this.timeoutNanos = 0;
        return this;
    }

    /** Sets the deadline {@code duration} nanoseconds from now. */
    public Timeout deadline(long duration) {
        this.hasDeadline = true;
        // Stored as an absolute nanoTime value and later compared by subtraction, because nanoTime
        // values may be negative.
        this.deadlineNanoTime = System.nanoTime() + duration;
        return this;
    }

    /** Clears the deadline. */
    public Timeout clearDeadline() {
        this.hasDeadline = false;
        return this;
    }

    /** Returns the deadline in {@link System#nanoTime()} units. */
    public long getDeadlineNanos() {
        // Asking for the deadline when none is set is treated as a caller error rather than
        // returning 0.
        if (!hasDeadline) throw new IllegalStateException("No deadline");
        return deadlineNanoTime;
    }

    public boolean hasDeadlineSet() {
        return hasDeadline;
    }

    /** Throws if the current thread was interrupted or the deadline has passed. */
    public void throwIfReached() throws InterruptedIOException {
        // Thread.interrupted clears the flag, so it is set again before throwing, letting outer
        // code still see the interrupt.
        if (Thread.interrupted()) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("interrupted");
        }
        // The deadline counts as reached when the remaining time is zero or less, so after
        // deadline(0) the first check throws.
        if (hasDeadline && deadlineNanoTime - System.nanoTime() <= 0) {
            throw new InterruptedIOException("deadline reached");
        }
    }
}
