/*
 * Drives MainActivity under Robolectric: its toolbar menu, profile list, app picker, log-out and
 * quit, and the messages its handler gets about profile download failures. Each test starts from
 * QnetTestSupport.reset() with AppProxyManager.Instance cleared, and most set shared static flags
 * such as LocalVpnService.IsRunning or LoginManager.IS_LOGIN directly before acting, so no VPN or
 * login really runs. The version check, profile download and profile upload reach no server, so
 * the tests wait for and check their failure paths.
 */
package com.tencent.qnet.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tencent.qnet.QnetTestSupport;
import com.tencent.qnet.R;
import com.tencent.qnet.core.LocalVpnService;
import com.tencent.qnet.global.GlobalSettings;
import com.tencent.qnet.global.QnetGlobalDefine;
import com.tencent.qnet.net.NetProfile;
import com.tencent.qnet.profile.PersonalNetProposal;
import com.tencent.qnet.profile.ProposalManager;
import com.tencent.qnet.ui.login.LoginActivity;
import com.tencent.qnet.ui.login.manager.LoginManager;
import com.tencent.qnet.ui.profile.NetEditActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Package that is installed into Robolectric's package manager as a launchable app; the
     * picker's rows show it in textViewID.
     */
    private static final String GAME = "com.example.game";

    @Before
    public void setUp() throws Exception {
        QnetTestSupport.reset();
        // Cleared so MainActivity has to build the proxy-app manager again; the app-choice test
        // relies on startMain filling it from what was stored.
        AppProxyManager.Instance = null;
    }

    static MainActivity startMain() {
        // setup() takes the activity through create, start, resume and visible, so the menu and
        // views exist when the test reads them.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static String latestDialogMessage() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Gives null when no dialog has been shown since the last ShadowAlertDialog.reset(), so
        // polled conditions that compare against it simply don't match yet.
        return d == null ? null : shadowOf(d).getMessage().toString();
    }

    @Test
    public void mainScreenOpensAndItsVersionCheckEndsInItsDialog() throws Exception {
        MainActivity a = startMain();
        assertEquals("1.0", GlobalSettings.getInstance().appVersion); // SystemUtil.getAppVersionInfo
        Menu menu = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
        // Three entries: settings, log in/out and quit; only the presence of log in/out is
        // checked, not its title.
        assertEquals(3, menu.size());
        assertEquals(a.getString(R.string.menu_settings), menu.findItem(R.id.menu_settings).getTitle().toString());
        assertNotNull(menu.findItem(R.id.menu_login_out));
        assertEquals(a.getString(R.string.menu_quit), menu.findItem(R.id.menu_quit).getTitle().toString());

        ListView list = a.findViewById(R.id.net_config_list);
        // With no profiles loaded, the list shows the android.R.id.empty view in their place.
        assertEquals(a.findViewById(android.R.id.empty), list.getEmptyView());
        assertEquals(View.VISIBLE, list.getEmptyView().getVisibility());
        assertNotNull(((ImageView) a.findViewById(R.id.imageViewPkg)).getDrawable());
        assertEquals(a.getString(R.string.button_start_test), ((Button) a.findViewById(R.id.buttonTest)).getText().toString());

        // Adding a profile opens NetEditActivity for a result under its ACTIVITY_CODE.
        a.findViewById(R.id.btnAddProfile).performClick();
        ShadowActivity.IntentForResult add = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(NetEditActivity.class.getName(), add.intent.getComponent().getClassName());
        assertEquals(NetEditActivity.ACTIVITY_CODE, add.requestCode);

        // the server can't be reached: the version check ends in its dialog, whose button ends the app
        String tips = a.getString(R.string.versionUpdateHttpErrorTips);
        // The version check ends off the main thread, so the test idles until its error dialog is
        // the latest one; its positive button must then finish the activity.
        QnetTestSupport.idleUntil(() -> tips.equals(latestDialogMessage()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        QnetTestSupport.idleUntil(a::isFinishing);
    }

    @Test
    public void profileDownloadFailureShowsItsReason() throws Exception {
        MainActivity a = startMain();
        Message msg = new Message();
        // arg1 carries the message type's ordinal and obj the response type's toString(); a
        // timeout gives the time-out tip, while HTTP_RESP_UNDEFINED gives the HTTP-error tip.
        msg.arg1 = QnetGlobalDefine.QnetMessageType.MS_NET_PROPOSAL_LOAD_FAILED.ordinal();
        msg.obj = QnetGlobalDefine.QNET_HTTP_RESP_TYPE.HTTP_RESP_TIMEOUT.toString();
        a.m_profile_sync_handler.handleMessage(msg);
        assertEquals(a.getString(R.string.profileDownLoadTimeOutTips), latestDialogMessage());
        msg.obj = QnetGlobalDefine.QNET_HTTP_RESP_TYPE.HTTP_RESP_UNDEFINED.toString();
        a.m_profile_sync_handler.handleMessage(msg);
        assertEquals(a.getString(R.string.profileDownLoadHttpErrorTips), latestDialogMessage());

        // a real download reaches no server: it says so, and ends
        ShadowAlertDialog.reset();
        // The download is made for this user; the test waits both for its error dialog and for the
        // downloading flag to drop, so the background work has ended before the next test.
        ProposalManager.GetInstance().SetProposalUser("tester");
        ProposalManager.GetInstance().DownLoadMyProposals();
        QnetTestSupport.idleUntil(() -> a.getString(R.string.profileDownLoadHttpErrorTips).equals(latestDialogMessage()));
        QnetTestSupport.idleUntil(() -> !ProposalManager.GetInstance().isbDownLoadingProposal());
    }

    // no server takes the upload of a new profile: that is reported as a failure
    @Test
    public void profileUploadThatNoServerTookFails() {
        NetProfile p = NetProfile.createNew();
        p.Name = "Edge";
        p.UpdateTime = new java.util.Date();
        // AddProposalToServer returns false when the upload does not succeed, here because no
        // server answers.
        assertFalse(PersonalNetProposal.AddProposalToServer("tester", p));
    }

    @Test
    public void chosenAppIsStoredShownAndKeptAcrossRestarts() {
        PackageInfo pi = new PackageInfo();
        pi.packageName = GAME;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = GAME;
        pi.applicationInfo.nonLocalizedLabel = "Game";
        ComponentName main = new ComponentName(GAME, GAME + ".Main");
        // The package, its activity and a MAIN/LAUNCHER filter on that activity are registered
        // with Robolectric's package manager, so the app counts as launchable.
        org.robolectric.shadows.ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.installPackage(pi);
        pm.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, launcher);

        MainActivity a = startMain();
        a.findViewById(R.id.layout_process).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(AppManager.class.getName(), pick.intent.getComponent().getClassName());
        // The picker is started for a result under request code 2081, and receiveResult below
        // answers that same request.
        assertEquals(2081, pick.requestCode);

        AppManager m = Robolectric.buildActivity(AppManager.class, pick.intent).setup().get();
        RecyclerView apps = m.findViewById(R.id.app_list);
        View row = null;
        // Rows are matched by their package text rather than by position, since other launchable
        // apps may be listed too.
        for (int i = 0; i < apps.getChildCount(); i++) {
            View c = apps.getChildAt(i);
            if (GAME.equals(((TextView) c.findViewById(R.id.textViewID)).getText().toString())) row = c;
        }
        assertNotNull("the launchable app is listed", row);
        assertEquals("Game", ((TextView) row.findViewById(R.id.textViewName)).getText().toString());
        assertNotNull(((ImageView) row.findViewById(R.id.itemicon)).getDrawable());
        // Tapping a row finishes the picker with RESULT_OK and a result intent carrying the
        // choice.
        row.performClick();
        assertTrue(m.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(m).getResultCode());

        // Hands the picker's result back to MainActivity, which records the app in
        // AppProxyManager.Instance and shows its icon.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(m).getResultIntent());
        assertEquals(GAME, AppProxyManager.Instance.getProxyApp().getPkgName());
        assertNotNull(((ImageView) a.findViewById(R.id.imageViewPkg)).getDrawable());

        // A fresh MainActivity with no manager in memory still finds the app and its label, so the
        // choice was stored, not just held in memory.
        AppProxyManager.Instance = null;
        startMain();
        assertEquals("Game", AppProxyManager.Instance.getProxyApp().getAppLabel());

        // an app removed since is no choice
        pm.deletePackage(GAME);
        // The same manager instance now gives null, so getProxyApp looks the package up on each
        // call rather than returning the app it found before.
        assertNull(AppProxyManager.Instance.getProxyApp());
    }

    @Test
    public void whileTestingTheAppRowOnlyWarns() {
        MainActivity a = startMain();
        // Only the flag is set; the app row then shows msg_vpn_is_running and starts no activity.
        LocalVpnService.IsRunning = true;
        a.findViewById(R.id.layout_process).performClick();
        assertEquals(a.getString(R.string.msg_vpn_is_running), latestDialogMessage());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void logOutIsRefusedWhileTestingElseReturnsToLogin() {
        MainActivity a = startMain();
        LocalVpnService.IsRunning = true;
        // While testing, log-out only shows its tip and the activity stays open.
        shadowOf(a).clickMenuItem(R.id.menu_login_out);
        assertEquals(a.getString(R.string.menu_logout_tips), latestDialogMessage());
        assertFalse(a.isFinishing());

        LocalVpnService.IsRunning = false;
        LoginManager.IS_LOGIN = true;
        NetProfile p = NetProfile.createNew();
        p.Name = "Edge";
        ProposalManager.GetInstance().AddProposal(p);
        // Kept to show that log-out replaces the ProposalManager singleton rather than only
        // clearing it; the new instance holds no profiles.
        ProposalManager before = ProposalManager.GetInstance();
        shadowOf(a).clickMenuItem(R.id.menu_login_out);
        assertFalse(LoginManager.IS_LOGIN);
        assertTrue(before != ProposalManager.GetInstance());
        assertTrue(ProposalManager.GetInstance().GetProposal().isEmpty());
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    // the service reports it stopped while no float window is open (it never started, or has closed)
    @Test
    public void stopReportWithoutAFloatWindowResetsTheButton() {
        MainActivity a = startMain();
        // A false report with no float window puts the start text back on the test button.
        a.onStatusChanged("stopped", false);
        assertEquals(a.getString(R.string.button_start_test), ((Button) a.findViewById(R.id.buttonTest)).getText().toString());
    }

    @Test
    public void quitStopsTheTestAndEndsTheTask() {
        MainActivity a = startMain();
        LocalVpnService.IsRunning = true;
        // Quit clears IsRunning before finishing, so a running test is stopped first.
        shadowOf(a).clickMenuItem(R.id.menu_quit);
        assertFalse(LocalVpnService.IsRunning);
        assertTrue(a.isFinishing());
    }
}
