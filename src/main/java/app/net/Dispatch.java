/*
 * Calls run() on the element of a Pool's work array at index; an index outside it throws.
 */
package app.net;

public final class Dispatch {
    private Dispatch() {
    }

    /** Runs the pool's work at the index. */
    public static void dispatch(Pool pool, int index) {
        pool.work[index].run();
    }
}
