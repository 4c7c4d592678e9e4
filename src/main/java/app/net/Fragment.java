/*
 * Both transition hooks do nothing unless a subclass overrides them.
 */
package app.net;

/** A fragment taking part in a shared-element transition; told when the transition into it starts and ends. */
public class Fragment {
    public void onSharedElementStart(Transition transition) {
    }

    public void onSharedElementEnd(Transition transition) {
    }
}
