/*
 * Fills a rect with a view's on-screen position as left and top, and that position plus the view's
 * current width and height as right and bottom.
 */
package app.net;

import android.graphics.Rect;
import android.view.View;

/** Holds a transition's epicenter callback: fills the rect the callback reports. */
public class CallbackHolder {
    /** Sets the epicenter to the view's bounds on screen. */
    public void setEpicenter(View view, Rect epicenter) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        epicenter.set(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
    }
}
