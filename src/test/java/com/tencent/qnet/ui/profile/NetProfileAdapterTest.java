/*
 * Exercises the main screen's profile list of NetProfileAdapter rows and the NetEditActivity it
 * opens: listing, highlighting, selecting on tap, editing a parameter, saving and deleting. Two
 * profiles are put into ProposalManager before each test. The edit screen can only be built once
 * NetProfile.initDefault has supplied a template parameter list, which one test does and tearDown
 * undoes. Results from the edit screen are handed back to MainActivity by hand, and the main
 * looper is idled so the list rebuilds its rows.
 */
package com.tencent.qnet.ui.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.tencent.qnet.QnetTestSupport;
import com.tencent.qnet.R;
import com.tencent.qnet.net.NetProfile;
import com.tencent.qnet.profile.ProposalManager;
import com.tencent.qnet.ui.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class NetProfileAdapterTest {
    /**
     * Added in setUp: Edge starts Selected, Wifi does not.
     */
    private NetProfile edge;
    private NetProfile wifi;

    @Before
    public void setUp() throws Exception {
        QnetTestSupport.reset();
        ProposalManager.GetInstance().LoadLocalProposal(); // as MainActivity's version check does
        edge = profile("Edge", "slow", true);
        wifi = profile("Wifi", "fast", false);
    }

    @After
    public void tearDown() {
        // Puts back a template of null with an empty name list, the state the first test expects,
        // so the other test's parameter list doesn't carry over.
        NetProfile.initDefault(null, new ArrayList<String>());
    }

    private static NetProfile profile(String name, String desc, boolean selected) {
        NetProfile p = NetProfile.createNew();
        p.Name = name;
        p.Desc = desc;
        p.Selected = selected;
        // Each profile carries one parameter, InDelay=100, which the edit test changes to 250.
        p.addParam("InDelay", "100");
        ProposalManager.GetInstance().AddProposal(p);
        return p;
    }

    /**
     * Finds a row by profile ID rather than by position, since the list order is not assumed;
     * gives null when no row has that ID.
     */
    private static NetProfileItem item(MainActivity a, String id) {
        ListView list = a.findViewById(R.id.net_config_list);
        for (NetProfileItem i : ((NetProfileAdapter) list.getAdapter()).getItems()) {
            if (i.getProfile().ID.equals(id)) return i;
        }
        return null;
    }

    private static boolean highlighted(MainActivity a, NetProfileItem i) {
        int blue = a.getResources().getColor(R.color.colorPrimary);
        // A row counts as highlighted when its name text has the resolved colorPrimary value.
        return ((TextView) i.getView().findViewById(R.id.template_name)).getCurrentTextColor() == blue;
    }

    private static ShadowActivity.IntentForResult edit(MainActivity a, String id) {
        // Taps the row's edit button and returns the activity it started for a result; the row
        // must exist, or item() gives null and this throws.
        item(a, id).getView().findViewById(R.id.btn_edit_profile).performClick();
        return shadowOf(a).getNextStartedActivityForResult();
    }

    @Test
    public void profilesAreListedHighlightedSelectedOnTapAndOpenedForEditing() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = a.findViewById(R.id.net_config_list);
        assertEquals(2, list.getAdapter().getCount());
        NetProfileItem e = item(a, edge.ID);
        NetProfileItem w = item(a, wifi.ID);
        assertEquals("Edge", ((TextView) e.getView().findViewById(R.id.template_name)).getText().toString());
        assertEquals("slow", ((TextView) e.getView().findViewById(R.id.template_desc)).getText().toString());
        assertEquals("the Selected profile is highlighted", e, a.getCurrentSelectedProfile());
        assertTrue(highlighted(a, e));
        assertFalse(highlighted(a, w));

        // Wifi's position is looked up rather than assumed, so that the click passes the position
        // that matches its row.
        int pos = list.getAdapter().getItem(0) == w ? 0 : 1;
        list.performItemClick(w.getView(), pos, pos);
        assertEquals(w, a.getCurrentSelectedProfile());
        assertTrue(highlighted(a, w));
        assertFalse(highlighted(a, e));
        // The tap also stores the choice, moving Selected from Edge to Wifi in ProposalManager.
        assertTrue(ProposalManager.GetInstance().GetProposalById(wifi.ID).Selected);
        assertFalse(ProposalManager.GetInstance().GetProposalById(edge.ID).Selected);

        ShadowActivity.IntentForResult open = edit(a, wifi.ID);
        assertEquals(NetEditActivity.class.getName(), open.intent.getComponent().getClassName());
        assertEquals(NetEditActivity.ACTIVITY_CODE, open.requestCode);
        assertEquals(wifi.ID, open.intent.getStringExtra(""));
        // the template's tag names are hidden: no parameter is known, and the edit screen's
        // empty parameter list (NetEditAdapter: getViewTypeCount() == 0) can't be set on its ListView
        assertThrows(IllegalArgumentException.class,
                () -> Robolectric.buildActivity(NetEditActivity.class, open.intent).setup());
    }

    @Test
    public void withTheTemplateParametersTheEditScreenEditsSavesAndDeletes() {
        // what net_template_default.xml would give if its tag names could be read
        NetProfile def = NetProfile.createNew();
        def.addParam("InDelay", "0");
        NetProfile.initDefault(def, new ArrayList<>(Arrays.asList("InDelay")));

        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.IntentForResult open = edit(a, edge.ID);
        NetEditActivity ed = Robolectric.buildActivity(NetEditActivity.class, open.intent).setup().get();
        assertEquals("Edge", ed.getTitle().toString());
        ListView params = ed.findViewById(R.id.listViewEdit);
        // Tapping the only parameter row opens its value dialog.
        params.getChildAt(0).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle(); // the dialog's onShow fills its field
        // The dialog is taken only after idling, so the typed 250 replaces what onShow put in the
        // field instead of being overwritten by it.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.editValue)).setText("250");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ((EditText) ed.findViewById(R.id.txtProfileName)).setText("Edge 2G");
        // Saving writes the new name and parameter into ProposalManager and finishes with
        // RESULT_OK.
        ed.findViewById(R.id.btn_save).performClick();
        assertTrue(ed.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(ed).getResultCode());
        NetProfile saved = ProposalManager.GetInstance().GetProposalById(edge.ID);
        assertEquals("Edge 2G", saved.Name);
        assertEquals(250, saved.getParamIntValue("InDelay"));

        // Calls MainActivity's result handling directly with the edit screen's result, as the
        // system would once that screen has finished.
        shadowOf(a).receiveResult(open.intent, Activity.RESULT_OK, shadowOf(ed).getResultIntent());
        shadowOf(android.os.Looper.getMainLooper()).idle(); // the list lays out its new rows
        NetProfileItem e2 = item(a, edge.ID);
        assertEquals("Edge 2G", ((TextView) e2.getView().findViewById(R.id.template_name)).getText().toString());
        // After the refresh the rows are new objects, and the current selection must be the new
        // Edge row rather than the old one.
        assertEquals("the refreshed Selected row is the current one", e2, a.getCurrentSelectedProfile());
        assertTrue(highlighted(a, e2));

        open = edit(a, wifi.ID);
        ed = Robolectric.buildActivity(NetEditActivity.class, open.intent).setup().get();
        // Delete removes the profile at once and finishes; once its result is handed back, only
        // Edge remains in the list.
        ed.findViewById(R.id.btn_delete).performClick();
        assertTrue(ed.isFinishing());
        assertNull(ProposalManager.GetInstance().GetProposalById(wifi.ID));
        shadowOf(a).receiveResult(open.intent, Activity.RESULT_OK, shadowOf(ed).getResultIntent());
        shadowOf(android.os.Looper.getMainLooper()).idle(); // the list lays out its new rows
        assertEquals(1, ((ListView) a.findViewById(R.id.net_config_list)).getAdapter().getCount());
    }
}
