/*
 * Holds an array of Runnables for DispatchTasks to run one by one.
 */
package app.net;

/** Work items run one by one by {@link DispatchTask}s, each at its index. */
public class Pool {
    public final Runnable[] work;

    public Pool(Runnable... work) {
        // Keeps the varargs array itself, not a copy, so an array passed in directly stays shared
        // with the caller.
        this.work = work;
    }
}
