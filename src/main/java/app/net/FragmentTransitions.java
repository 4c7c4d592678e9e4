/*
 * Static helper that routes a shared-element transition's start or end to one fragment's hook; a
 * null chosen fragment throws.
 */
package app.net;

public final class FragmentTransitions {
    /**
     * No instances: only the static method is used.
     */
    private FragmentTransitions() {
    }

    /**
     * Tells the fragment being entered that its shared-element transition starts or ends:
     * the outgoing fragment on a pop, else the incoming one.
     */
    public static void runTransition(Fragment inFragment, Fragment outFragment, boolean isPop,
                                     Transition transition, boolean isStart) {
        Fragment fragment = isPop ? outFragment : inFragment;
        if (isStart) {
            fragment.onSharedElementStart(transition);
        } else {
            fragment.onSharedElementEnd(transition);
        }
    }
}
