/*
 * Opens SettingsActivity from MainActivity's menu and checks that its three switches mirror
 * GlobalSettings, with float window control and info on and the pcap dump off after reset.
 * Clicking each switch flips the matching setting, and a second SettingsActivity shows the changed
 * values, so the change outlives the first screen.
 */
package com.tencent.qnet.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Switch;

import com.tencent.qnet.QnetTestSupport;
import com.tencent.qnet.R;
import com.tencent.qnet.global.GlobalSettings;
import com.tencent.qnet.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Before
    public void setUp() throws Exception {
        QnetTestSupport.reset();
    }

    @Test
    public void menuOpensSettingsWhoseSwitchesShowAndChangeGlobalSettings() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), open.getComponent().getClassName());

        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class, open).setup().get();
        Switch ctrl = s.findViewById(R.id.switch_fw_ctrl);
        Switch info = s.findViewById(R.id.switch_fw_info);
        Switch pcap = s.findViewById(R.id.switch_dump_pcap);
        assertTrue(ctrl.isChecked());
        assertTrue(info.isChecked());
        assertFalse(pcap.isChecked());

        // performClick toggles each switch and runs its listener, after which GlobalSettings holds
        // the opposite values.
        ctrl.performClick();
        info.performClick();
        pcap.performClick();
        GlobalSettings g = GlobalSettings.getInstance();
        assertFalse(g.showFWCtrl());
        assertFalse(g.showFWInfo());
        assertTrue(g.dumpPcap());

        // Built without the menu's intent, so its switches can only take their state from
        // GlobalSettings.
        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertFalse(((Switch) again.findViewById(R.id.switch_fw_ctrl)).isChecked());
        assertFalse(((Switch) again.findViewById(R.id.switch_fw_info)).isChecked());
        assertTrue(((Switch) again.findViewById(R.id.switch_dump_pcap)).isChecked());
    }
}
