/*
 * Performs a prepared fragment transition when run. It passes the incoming and outgoing fragments,
 * the pop flag and the transition to FragmentTransitions.runTransition. Then, if a shared element
 * view exists, it sets the transition epicenter through the callback holder. All inputs are fixed
 * at construction in public final fields.
 */
package app.net;

import android.graphics.Rect;
import android.view.View;

public final class TransitionRunnable implements Runnable {
    public final Fragment inFragment;
    public final Fragment outFragment;
    public final boolean isPop;
    public final Transition transition;
    public final View sharedElementView;
    public final CallbackHolder callbackHolder;
    public final Rect epicenter;

    public TransitionRunnable(Fragment inFragment, Fragment outFragment, boolean isPop, Transition transition,
                              View sharedElementView, CallbackHolder callbackHolder, Rect epicenter) {
        this.inFragment = inFragment;
        this.outFragment = outFragment;
        this.isPop = isPop;
        this.transition = transition;
        this.sharedElementView = sharedElementView;
        this.callbackHolder = callbackHolder;
        this.epicenter = epicenter;
    }

    // XORs each character with a key chosen by its position.
    private static String decodeString(String s) {
        StringBuilder builder = new StringBuilder();
        char[] cs = s.toCharArray();
        for (int i = 0; i < cs.length; i++) {
            // The index modulo 4 picks the transform. The cast to char keeps only the low 16 bits
            // of each XOR result.
            switch (i % 4) {
                case 0:
                    builder.append((char) (cs[i] ^ 0x3ba0d));
                    break;
                case 1:
                    builder.append((char) (cs[i] ^ 0x58477aa4));
                    break;
                case 2:
                    builder.append((char) (cs[i] ^ 0xe52b8f8));
                    break;
                default:
                    builder.append((char) ~cs[i]);
                    break;
            }
        }
        return builder.toString();
    }

    @Override
    public void run() {
        FragmentTransitions.runTransition(inFragment, outFragment, isPop, transition, false);
        // The epicenter is set only when there is a shared element. Without one, callbackHolder
        // and epicenter are never read, so they may be null in that case. The epicenter step comes
        // after runTransition has been called.
        if (sharedElementView != null) {
            callbackHolder.setEpicenter(sharedElementView, epicenter);
        }
    }
}
