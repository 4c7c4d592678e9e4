/*
 * Checks QnetListViewAdapter, the float window's list of profile names, fed from ProposalManager:
 * the row count, the text of a row and which row gets the colorPrimary background. The adapter is
 * built from getProfileList() and GetSelectedProfileID(), and its highlight follows
 * setSelectPosition.
 */
package com.tencent.qnet.ui.float_window;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.ListView;
import android.widget.TextView;

import com.tencent.qnet.QnetTestSupport;
import com.tencent.qnet.R;
import com.tencent.qnet.net.NetProfile;
import com.tencent.qnet.profile.ProposalManager;

import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QnetListViewAdapterTest {

    /**
     * Builds a fresh row each call (no convertView) and reads its background colour; the cast
     * assumes a ColorDrawable, so a row with any other background fails with ClassCastException.
     */
    private static int background(QnetListViewAdapter adapter, ListView parent, int position) {
        return ((ColorDrawable) adapter.getView(position, null, parent).getBackground()).getColor();
    }

    // FWService.onProfileChanged's list: ProposalManager's names, the selected one highlighted. FWService's
    // own windows can't be made here (its window service name is hidden), so the adapter is built as it builds it.
    @Test
    public void showsProfileNamesAndHighlightsTheSelectedOne() throws Exception {
        QnetTestSupport.reset();
        ProposalManager pm = ProposalManager.GetInstance();
        pm.LoadLocalProposal();
        Application app = RuntimeEnvironment.getApplication();
        // With no profiles, getProfileList gives null rather than an empty list, and the adapter
        // still counts 0.
        assertNull("no profiles: no names", pm.getProfileList());
        assertEquals(0, new QnetListViewAdapter(app, pm.getProfileList()).getCount());

        for (int i = 0; i < 3; i++) {
            NetProfile p = NetProfile.createNew();
            p.Name = "P" + i;
            p.Selected = i == 1;
            pm.AddProposal(p);
            // The names come out newest first, so update times of 3000, 2000 and 1000 ms put P0,
            // P1 and P2 at positions 0, 1 and 2; that is why position 2 reads P2 and the selected
            // P1 sits at 1.
            p.UpdateTime = new Date(1000L * (3 - i)); // newest first: P0, P1, P2
            pm.EditProposal(p, false, false);
        }
        List<String> names = pm.getProfileList();
        QnetListViewAdapter adapter = new QnetListViewAdapter(app, names);
        // The selected profile's position, 1 here, marks the row to highlight.
        adapter.setSelectPosition(pm.GetSelectedProfileID());
        ListView parent = new ListView(app);

        assertEquals(3, adapter.getCount());
        assertEquals("P2", ((TextView) adapter.getView(2, null, parent)).getText().toString());
        int blue = app.getResources().getColor(R.color.colorPrimary);
        assertEquals(blue, background(adapter, parent, 1));
        assertEquals(Color.TRANSPARENT, background(adapter, parent, 0));

        // Moving the selection repaints both rows: the old one turns transparent and the new one
        // takes colorPrimary.
        adapter.setSelectPosition(2);
        assertEquals(Color.TRANSPARENT, background(adapter, parent, 1));
        assertEquals(blue, background(adapter, parent, 2));
    }
}
