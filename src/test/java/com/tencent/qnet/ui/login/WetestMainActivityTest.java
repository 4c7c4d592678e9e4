/*
 * Opens the signed-in user screen with IS_LOGIN set, waits for its user picture, and checks that
 * the logout button clears the login flag, opens LoginActivity and finishes the screen.
 */
package com.tencent.qnet.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

import com.tencent.qnet.QnetTestSupport;
import com.tencent.qnet.R;
import com.tencent.qnet.ui.login.activity.WetestMainActivity;
import com.tencent.qnet.ui.login.manager.LoginManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WetestMainActivityTest {

    @Test
    public void showsUserWithDefaultHeadAndLogsOut() throws Exception {
        QnetTestSupport.reset();
        LoginManager.IS_LOGIN = true;
        WetestMainActivity a = Robolectric.buildActivity(WetestMainActivity.class).setup().get();
        // the picture comes from a background thread, through the UI thread
        ImageView pic = a.findViewById(R.id.user_pic);
        // The picture is only set once the main looper runs the posted update, so the test idles
        // until a drawable appears.
        QnetTestSupport.idleUntil(() -> pic.getDrawable() != null);
        assertNotNull(a.findViewById(R.id.text));

        a.findViewById(R.id.logout).performClick();
        assertFalse(LoginManager.IS_LOGIN);
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }
}
