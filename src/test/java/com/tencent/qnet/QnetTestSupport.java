/*
 * Support that tests call before and during a Robolectric test. reset writes the current test
 * application into the app's static context and clears static singletons and flags. It reaches
 * private fields through setStatic's reflection. idleUntil alternates running the main looper with
 * short sleeps until a condition holds.
 */
package com.tencent.qnet;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.tencent.qnet.core.LocalVpnService;
import com.tencent.qnet.global.QnetApplication;
import com.tencent.qnet.profile.ProposalManager;
import com.tencent.qnet.ui.login.manager.LoginManager;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** Test support: the app's statics outlive a Robolectric test, so each test points them at its own app. */
public final class QnetTestSupport {
    private QnetTestSupport() {}

    public static void reset() throws Exception {
        // Must run at the start of each test, before any code reads the static context.
        setStatic(QnetApplication.class, "mContext", RuntimeEnvironment.getApplication());
        // Cleared so no manager built in an earlier test is reused.
        setStatic(ProposalManager.class, "proposalManager", null);
        LoginManager.IS_LOGIN = false;
        LocalVpnService.IsRunning = false;
    }

    public static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        // getDeclaredField finds only fields declared on cls itself, not inherited ones; set with
        // a null target works because the field is static.
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Runs the main looper until the condition holds (background threads post to it); fails after 10 s. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before the deadline, so it gets one last look after 10 s before
        // the test fails.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not reached in 10 s");
            // Sleeping gives background threads time to post before the next idle.
            Thread.sleep(10);
        }
    }
}
