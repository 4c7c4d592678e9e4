/*
 * Covers the launcher's login screen under Robolectric: its images, the auto-login thread it
 * starts, the SDK sign-in button, the way back from the web login screen, and the jump to the main
 * screen for a user already logged in. No server or SDK user is available, so each path is checked
 * for ending without a crash and without leaving the screen. Tests wait for the auto-login thread
 * to end before acting, and count error log lines to tell whether a call reached the SDK's error
 * callback.
 */
package com.tencent.qnet.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.qnet.QnetTestSupport;
import com.tencent.qnet.R;
import com.tencent.qnet.ui.MainActivity;
import com.tencent.qnet.ui.login.activity.WebQQLoginActivity;
import com.tencent.qnet.ui.login.manager.LoginManager;
import com.tencent.qnet.ui.login.model.ConnInfo;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Before
    public void setUp() throws Exception {
        QnetTestSupport.reset();
    }

    /**
     * Looks for a LoginActivity$AutoLoginRunnable frame in every live thread's stack; it turns
     * false once that runnable has returned.
     */
    private static boolean autoLoginRunning() {
        return Thread.getAllStackTraces().values().stream().anyMatch(trace -> Arrays.stream(trace)
                .anyMatch(f -> f.getClassName().endsWith("LoginActivity$AutoLoginRunnable")));
    }

    private static long errorLogs() {
        // Counts every ERROR-level line logged so far; tests compare counts before and after a
        // call, so any unrelated error logged in between would break those checks.
        return ShadowLog.getLogs().stream().filter(l -> l.type == Log.ERROR).count();
    }

    private Activity launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Asserts that the manifest's launcher entry is LoginActivity, then starts it with that
        // intent as the system would.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
        Activity a = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        // Waits until auto-login has ended, so its result can't land during the checks that
        // follow.
        QnetTestSupport.idleUntil(() -> !autoLoginRunning());
        return a;
    }

    @Test
    public void launcherShowsLoginImagesAndItsAutoLoginEndsQuietly() throws Exception {
        // A failure on a background thread would not fail the test by itself, so a default handler
        // records any uncaught throwable, and the old handler is put back in finally.
        Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        Throwable[] uncaught = new Throwable[1];
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> uncaught[0] = e);
        try {
            Activity a = launch();
            assertNotNull(((ImageView) a.findViewById(R.id.qqlogin)).getDrawable());
            assertNotNull(((ImageView) a.findViewById(R.id.oalogin)).getDrawable());
            assertNotNull((TextView) a.findViewById(R.id.txtVersion));
            assertNull(uncaught[0]);
            // Repeats the call on the test thread to see the result the thread got: it fails but
            // still carries a result.
            ConnInfo info = LoginManager.autoLogin(a); // what the thread got: its login address is hidden
            assertFalse(info.isSuccess());
            assertNotNull(info.getResult());
            assertFalse(a.isFinishing());
            assertNull(shadowOf(a).getNextStartedActivity());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(old);
        }
    }

    @Test
    public void loggedInUserGoesStraightToMainScreen() {
        LoginManager.IS_LOGIN = true;
        // With IS_LOGIN already set, creating the screen starts MainActivity and finishes itself.
        Activity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void qqLoginAsksTheSdkWhichSignsNobodyIn() throws Exception {
        Activity a = launch();
        long before = errorLogs();
        a.findViewById(R.id.qqlogin).performClick();
        assertEquals("the SDK answered LoginCallBack.onError", before + 1, errorLogs());

        // Results for 11101 and 10102 are passed on to the SDK, each adding one error line; the
        // result for request code 1 is not.
        shadowOf(a).callOnActivityResult(11101, Activity.RESULT_OK, new Intent());
        shadowOf(a).callOnActivityResult(10102, Activity.RESULT_OK, new Intent());
        assertEquals("both sign-in results reach the SDK", before + 3, errorLogs());
        shadowOf(a).callOnActivityResult(1, Activity.RESULT_OK, new Intent());
        assertEquals("other results don't", before + 3, errorLogs());

        assertFalse(a.isFinishing());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void oaLoginOpensWebLoginWhoseNavigationAndBackReturn() throws Exception {
        Activity a = launch();
        a.findViewById(R.id.oalogin).performClick();
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals(WebQQLoginActivity.class.getName(), web.getComponent().getClassName());
        // Only these two bits are compared, so other flags on the intent don't matter; together
        // they open the web screen in a new task that replaces the current one.
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        assertEquals(flags, web.getFlags() & flags);

        WebQQLoginActivity w = Robolectric.buildActivity(WebQQLoginActivity.class, web).setup().get();
        android.support.v7.widget.Toolbar toolbar = w.findViewById(R.id.toolbar);
        assertNotNull("the navigation button shows", toolbar.getNavigationIcon());
        // The toolbar's navigation button has no id to look up, so every ImageButton child is
        // clicked.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof android.widget.ImageButton) toolbar.getChildAt(i).performClick();
        }
        assertEquals(LoginActivity.class.getName(), shadowOf(w).getNextStartedActivity().getComponent().getClassName());
        assertTrue(w.isFinishing());

        // A second instance checks the Back key: onKeyDown returns true, reopens the login screen
        // and finishes.
        WebQQLoginActivity w2 = Robolectric.buildActivity(WebQQLoginActivity.class, web).setup().get();
        assertTrue(w2.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(LoginActivity.class.getName(), shadowOf(w2).getNextStartedActivity().getComponent().getClassName());
        assertTrue(w2.isFinishing());
    }
}
