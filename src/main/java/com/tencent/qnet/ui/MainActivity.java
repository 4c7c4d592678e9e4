/*
 * Drives the main screen: the user picks a target app and a network profile, then starts or stops
 * a local VPN that applies that profile's values. onCreate stores global settings, starts a
 * background login report and a version check whose success loads and downloads the profile list,
 * and then builds the UI in a fixed order. Selecting a profile highlights its row, saves the
 * selection through ProposalManager and copies its parameters by reflection into the NetworkConfig
 * singleton; startVPNService also does this copy before it starts LocalVpnService. Running state
 * is shared through the static LocalVpnService.IsRunning flag and mirrored locally in mIsRunning.
 * Status callbacks from the service update the button and start or stop the floating-window
 * service, which can in turn change the selection through profileChangedByFW.
 */
package com.tencent.qnet.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.qnet.R;
import com.tencent.qnet.common.SystemUtil;
import com.tencent.qnet.core.LocalVpnService;
import com.tencent.qnet.global.GlobalSettings;
import com.tencent.qnet.global.QnetApplication;
import com.tencent.qnet.global.QnetGlobalDefine;
import com.tencent.qnet.global.ServerHelper;
import com.tencent.qnet.net.NetConfigChange;
import com.tencent.qnet.net.NetProfile;
import com.tencent.qnet.net.NetworkConfig;
import com.tencent.qnet.profile.ProposalManager;
import com.tencent.qnet.ui.float_window.FWService;
import com.tencent.qnet.ui.login.LoginActivity;
import com.tencent.qnet.ui.login.manager.LoginManager;
import com.tencent.qnet.ui.profile.NetEditActivity;
import com.tencent.qnet.ui.profile.NetProfileAdapter;
import com.tencent.qnet.ui.profile.NetProfileItem;
import com.tencent.qnet.ui.settings.SettingsActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class MainActivity extends AppCompatActivity implements LocalVpnService.onStatusChangedListener {
    /******************************* 主界面的各种元素 ******************************/
    private static MainActivity mainActivity;
    /**
     * Gives callers outside the activity the instance most recently assigned in the constructor;
     * it stays null until an instance has been built.
     */
    public static MainActivity getMainActivity(){
        return mainActivity;
    }

    /**
     * Request code for the VPN consent screen launched from onButtonTestClicked; onActivityResult
     * matches on it to either continue the start or reset the button.
     */
    private static final int START_VPN_SERVICE_REQUEST_CODE = 2017;
    private Button mButtonTest;
    ListView m_profileListView;
    /**
     * Local copy of the running state that the button text shows; onButtonTestClicked flips it
     * first and then compares it with LocalVpnService.IsRunning to decide whether to start or
     * stop.
     */
    private boolean mIsRunning;
    private Menu m_menu;

    /**
     * Last list fetched from ProposalManager; refreshNetProfilesList clears it before replacing
     * the reference.
     */
    private List<NetProfile> profileList;
    /**
     * The highlighted profile row, or null when none is chosen; starting the test requires it, and
     * its profile's parameters are what UpdateNetworkConfig copies.
     */
    private NetProfileItem m_currentSelectedProfile;
    /**
     * ID returned by the edit screen for the profile just added or edited; updateProfileSelected
     * compares it with the selected profile's ID to decide whether to reapply the config.
     */
    private String m_currentEditID;


    /**
     * Created on the main thread in initSyncHandler; messages carry a message type's ordinal in
     * arg1 and a response-type string in obj.
     */
    public Handler m_profile_sync_handler;




    /******************************* 系统消息回调 ******************************/
    public MainActivity() {
        //需要在静态声明 保证initGlobalSettings加载完之前 ProposalManager的创建
        mainActivity=this;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        //全局设置的初始化
        initGlobalSettings();

        //初始化login and check version
        initLogin();

        // initLogin's network work runs on background threads and hands its results back through
        // runOnUiThread, which queues them behind onCreate, so the views built here exist before
        // those results are handled.
        initUI();


    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // OK continues to start the service; any other result sets the button and mIsRunning back
        // to not running, which undoes the flip made on click.
        if (requestCode == START_VPN_SERVICE_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                startVPNService();
            } else {
                setButtonTextStatus(false);
            }
            return;
        }

        // 2081 is the request code initAppManager uses to open AppManager; only an OK result
        // refreshes the target app's icon and label.
        if(requestCode == 2081)
        {
            if(resultCode == RESULT_OK)//app选择返回
            {
                data.getStringExtra("");
                updateTestProgramUI();
            }
            return;
        }

        // Return from NetEditActivity after an add or edit; a cancelled result leaves the list
        // unchanged.
        if(requestCode == NetEditActivity.ACTIVITY_CODE)  //profile add edit return
        {

            if(resultCode == RESULT_OK)//Profile选择返回
            {
                //enter here when proposal add or edit
                onEditActivityReturn(data);
            }
            return;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        m_menu = menu;
        // The logout item's title is built from the resource text and the user name stored in
        // GlobalSettings.
        MenuItem item = menu.findItem(R.id.menu_login_out);
        String menu_logout_tip = getResources().getString(R.string.menu_logout);
        item.setTitle( String.format("" , menu_logout_tip, GlobalSettings.getInstance().getUserName()));
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        if (id == R.id.menu_quit) {
            // Clearing the shared flag is the same step onButtonTestClicked uses to stop the VPN;
            // it happens before the task is removed.
            if(LocalVpnService.IsRunning){
                LocalVpnService.IsRunning = false;
            }
            finishAndRemoveTask();
            return true;
        }
        else if( id == R.id.menu_settings) {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
            return true;
        }
        else if (id == R.id.menu_login_out) {
            // Logout is refused while the VPN runs; the dialog's OK button only dismisses it.
            if(true==LocalVpnService.IsRunning){
                String menu_login_out_tip_msg = getResources().getString(R.string.menu_logout_tips);
                String btnOKText = getResources().getString(R.string.dialog_btn_OK);
                AlertDialog alertDialog = new AlertDialog.Builder(this)
                        .setMessage(menu_login_out_tip_msg)
                        .setPositiveButton(btnOKText,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                })
                        .create();
                alertDialog.show();
            }else{
                // Otherwise the session is ended, the cached profiles are cleared, and the login
                // screen is started while this activity finishes.
                LoginManager.logOut(this);
                //delete profileproposal
                ProposalManager.GetInstance().Clear();
                Intent loginIntent = new Intent();
                loginIntent.setClass(MainActivity.this, LoginActivity.class);
                startActivity(loginIntent);
                this.finish();
            }
        }
        // Logout and unmatched items fall through to the superclass result.
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onStatusChanged(String status, Boolean isRunning) {
        // On each status change from LocalVpnService, the button follows the new state before the
        // message is shown as a toast.
        UpdateVPNStatusChanged(isRunning);
        onLogReceived(status);

        Toast.makeText(this, status, Toast.LENGTH_SHORT).show();
        // On start, the chosen target app is launched and the floating-window service is started
        // over it; on stop, the floating window stops itself if it exists.
        if(isRunning==true){
            Intent intent = getPackageManager().getLaunchIntentForPackage(AppProxyManager.Instance.getProxyApp().getPkgName());
            startActivity(intent);
            Intent floatingWindows = new Intent(this, FWService.class);
            startService(floatingWindows);
        }else if (FWService.getInstance() != null) {
            FWService.getInstance().stopSelf();
        }
    }

    @Override
    @SuppressLint("DefaultLocale")
    public void onLogReceived(String logString) {
    }

    private void UpdateVPNStatusChanged(boolean isRunning) {
        setButtonTextStatus(isRunning);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Removes the listener added in initService, so status changes are no longer delivered to
        // this activity once it is destroyed.
        LocalVpnService.removeOnStatusChangedListener(this);
        super.onDestroy();
    }


    /**
     * Stores the ID returned by the edit screen and rebuilds the list, which picks up the new or
     * changed profile from ProposalManager.
     */
    private void onEditActivityReturn(Intent data){
        //Enter Here when
        //(1)Add Profile Done
        //(2)Edit profile done
        m_currentEditID =   data.getExtras().getString("");

        refreshNetProfilesList();
    }
    /**
     * Applies the selected profile to NetworkConfig. The toast that names the profile appears only
     * while the VPN runs, and doToastMsg only decides whether the floating window is told of the
     * change. Every caller sets m_currentSelectedProfile before this runs.
     */
    private void onNetConfigChanged(boolean doToastMsg ){

        this.UpdateNetworkConfig();

        if(LocalVpnService.IsRunning){
            String toastMsg = this.getResources().getString(R.string.toast_net_config_activated);
            Toast.makeText(this, String.format("", m_currentSelectedProfile.getProfile().Name, toastMsg), Toast.LENGTH_SHORT).show();
        }

        if (FWService.getInstance() != null && doToastMsg) {
            FWService.getInstance().onProfileChanged();
        }
    }

    /**
     * Shows the chosen target app, taking the icon from AppInfo or, when AppInfo has none, from
     * the package manager by package name. If that package is not installed, the stack trace is
     * printed and the icon is left as it was. With no app chosen, the default app icon and a
     * prompt are shown.
     */
    private void updateTestProgramUI() {
        ImageView image=(ImageView)findViewById(R.id.imageViewPkg);
        TextView tv = (TextView)findViewById(R.id.textViewPkg);
        AppInfo appInfo = AppProxyManager.Instance.getProxyApp();
        if (appInfo != null){

            tv.setText(String.format("" , appInfo.getAppLabel()));

            if(appInfo.getAppIcon() == null)
            {
                try {
                    ApplicationInfo app_Info = getPackageManager().getApplicationInfo(appInfo.getPkgName(), 0);
                    image.setImageDrawable(getPackageManager().getApplicationIcon(app_Info));
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
            else {
                image.setImageDrawable(appInfo.getAppIcon());
            }
        }
        else
        {
            image.setImageDrawable(getResources().getDrawable(android.R.drawable.sym_def_app_icon,null));
            tv.setText(String.format("" , getResources().getString(R.string.lable_click_select_progress)));
        }
    }

    /**
     *
     * UI初始化相关代码
     *
     */


    private void initUI() {
        // Order matters: the sync handler exists before anything posts to it, AppProxyManager is
        // built before updateTestProgramUI and the button's click handler read
        // AppProxyManager.Instance, and the status listener is registered last, once mButtonTest
        // exists for setButtonTextStatus.
        initReleaseMode();

        initSyncHandler();

        initToolbar();

        initAppManager();

        initButtonTest();

        initNetTemplateUI();

        initService();
    }

    private void initReleaseMode(){
        // Only non-release builds change the toolbar title, which is turned red.
        boolean isReleaseMode = QnetApplication.ReleaseMode();
        if (!isReleaseMode) {
            //如果为调试模式，设置标题颜色 方便区分
            TextView title = (TextView) findViewById(R.id.toolbar_title);
            title.setText(String.format("", title.getText()));
            title.setTextColor(Color.RED);
        }
    }

    private void initService() {

        /***************************Initialize Service************************************/
        LocalVpnService.addOnStatusChangedListener(this);
        /*****************************************************************************/
    }

    private void initSyncHandler() {

        // The no-argument Handler binds to the looper of the thread that creates it, the main
        // thread here, so handleMessage runs on it and may touch views.
        m_profile_sync_handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {

                int msg_type = msg.arg1;

                String respType = (String)msg.obj;
                // A loaded message rebuilds the list; a failure message shows a dialog whose text
                // depends on the response type in obj.
                if(msg_type == QnetGlobalDefine.QnetMessageType.MS_NET_PROPOSAL_LOADED.ordinal())
                {
                    refreshNetProfilesList();
                }
                else if(msg_type == QnetGlobalDefine.QnetMessageType.MS_NET_PROPOSAL_LOAD_FAILED.ordinal())
                {

                    showNormalDialog(respType);

                }
            }
        };
    }
    private void showNormalDialog(String param){
        final String profileDownLoadTitle=getResources().getString(R.string.profileDownLoadTitle);
        String showText = null;

        AlertDialog.Builder normalDialog=new AlertDialog.Builder(MainActivity.this);

        normalDialog.setTitle(profileDownLoadTitle);

        // A timeout response gets its own text; every other value, null included, falls back to
        // the HTTP error text.
        if(param != null && param.trim().equals(QnetGlobalDefine.QNET_HTTP_RESP_TYPE.HTTP_RESP_TIMEOUT.toString()))
        {
            showText = getResources().getString(R.string.profileDownLoadTimeOutTips);
        }
        else if (param != null && param.trim().equals(QnetGlobalDefine.QNET_HTTP_RESP_TYPE.HTTP_RESP_UNDEFINED.toString()))
        {
            showText = getResources().getString(R.string.profileDownLoadHttpErrorTips);
        }
        else
        {
            showText = getResources().getString(R.string.profileDownLoadHttpErrorTips);
        }

        normalDialog.setMessage(showText);
        normalDialog.setPositiveButton(getResources().getString(R.string.versionUpdateConfirm),new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Confirming removes the whole task, so a failed profile download ends the app.
                finishAndRemoveTask();

            }
        });
        normalDialog.show();
     }

    private void initButtonTest() {

        mButtonTest = (Button) findViewById(R.id.buttonTest);

        mButtonTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onButtonTestClicked();
            }
        });

        // The initial label follows the service's flag, so reopening the screen while the VPN runs
        // shows the stop label.
        setButtonTextStatus(LocalVpnService.IsRunning);
    }

    private void initAppManager() {
        // Built before updateTestProgramUI, which reads AppProxyManager.Instance.
        new AppProxyManager(this);

        //初始化目标程序的图标和名字
        updateTestProgramUI();

        findViewById(R.id.layout_process).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The target app cannot change while the VPN runs; otherwise AppManager opens
                // under request code 2081, which onActivityResult handles.
                if (LocalVpnService.IsRunning) {
                    String warnMsg =  MainActivity.this.getResources().getString(R.string.msg_vpn_is_running);
                    String btnOKText = v.getResources().getString(R.string.dialog_btn_OK);
                    AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this)
                            .setMessage(warnMsg)
                            .setPositiveButton(btnOKText,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    })
                            .create();
                    alertDialog.show();
                } else {
                    Intent it = new Intent(MainActivity.this, AppManager.class);
                    startActivityForResult(it, 2081);
                }
            }
        });

    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The default action bar title is hidden; the title shown is the toolbar_title view.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    private void setButtonTextStatus(boolean isVPN_running) {
        // mIsRunning is updated together with the label, so the next click flips from the state
        // the user sees.
        mIsRunning = isVPN_running;
        if (mIsRunning) {
            mButtonTest.setText(getResources().getString(R.string.button_stop_test));
        } else {
            mButtonTest.setText(getResources().getString(R.string.button_start_test));
        }
    }



    /**
     * Looks up a system service by name and, by reflection, a public method taking (int, int,
     * String). It calls that method with a fixed first argument, the calling UID and this package
     * name. It returns true only when the call yields 0; a null service or any exception,
     * including getMethod not finding the method, gives false.
     */
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private static boolean checkOps(Context context) {
        try {
            Object service = context.getSystemService("");
            if (service == null) {
                return false;
            }
            Class serviceClass = service.getClass();
            Class[] parameterTypes = new Class[3];
            parameterTypes[0] = Integer.TYPE;
            parameterTypes[1] = Integer.TYPE;
            parameterTypes[2] = String.class;

            Method method = serviceClass.getMethod("", parameterTypes);
            if (method == null) {
                return false;
            }
            Object[] args = new Object[3];
            args[0] = Integer.valueOf(24);
            args[1] = Binder.getCallingUid();
            args[2] = context.getPackageName();
            int mode = ((Integer) method.invoke(service, args)).intValue();
            return mode == 0;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * On API 23 and up, a missing overlay permission opens a settings screen with a toast and
     * returns false, so the click is dropped and must be repeated after the permission is granted.
     * Below API 23, every path returns true, and checkOps is run on API 19 and up.
     */
    @SuppressLint("NewApi")
    private boolean check_overlays_privilege() {
        // 检查悬浮窗使用权限
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                Intent intent = new Intent("");
                Toast.makeText(this, "", Toast.LENGTH_SHORT).show();
                startActivity(intent);
                return false;
            }
        }
        else
        { // For below Android6.0
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
                // check at runtime (target >= 19)
                boolean suc = checkOps(this);
                if(!suc)
                {
                    return true;
                }
            }
        }
        return true;
    }

    /**
     * The checks run in order: a target app, then a selected profile, then overlay permission. Any
     * failed check returns before mIsRunning changes.
     */
    private void onButtonTestClicked() {


        if (AppProxyManager.Instance.getProxyApp() == null ) {
            String warnMsg =  MainActivity.this.getResources().getString(R.string.msg_select_progress);
            String btnOKText = getResources().getString(R.string.dialog_btn_OK);
            AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setMessage(warnMsg)
                    .setPositiveButton(btnOKText,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                    .create();
            alertDialog.show();

            return ;
        }

        if(m_currentSelectedProfile == null)
        {
            String warnMsg =  MainActivity.this.getResources().getString(R.string.msg_select_profile);
            String btnOKText = getResources().getString(R.string.dialog_btn_OK);
            AlertDialog alertDialog =  new AlertDialog.Builder(this)
                    .setMessage(warnMsg)
                    .setPositiveButton(btnOKText,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                    .create();
            alertDialog.show();

            return ;
        }

        if(!check_overlays_privilege())  return;

        // Flip, then compare. From a stopped state, mIsRunning becomes true, and because
        // LocalVpnService.IsRunning is still false the start path runs. If the two flags already
        // agree, nothing is started or stopped.
        mIsRunning = !mIsRunning;
        if (LocalVpnService.IsRunning != mIsRunning) {

            if (mIsRunning) {
                // A null intent means consent is already granted, so the service starts at once;
                // otherwise the consent screen's result arrives in onActivityResult under
                // START_VPN_SERVICE_REQUEST_CODE.
                Intent intent = LocalVpnService.prepare(this);
                if (intent == null) {
                    startVPNService();
                } else {
                    startActivityForResult(intent, START_VPN_SERVICE_REQUEST_CODE);
                }
            } else {
                // Stopping only clears the shared flag; the button label is not changed here but
                // in onStatusChanged.
                LocalVpnService.IsRunning = false;
            }
        }
    }

    /**
     * The profile's values are written to NetworkConfig before the service is started.
     */
    private void startVPNService() {

        //1.设置配置
        UpdateNetworkConfig();

        //2.开启服务
        startService(new Intent(this, LocalVpnService.class));


        // A background thread waits 3000 ms and then reports the start with the profile name, read
        // from m_currentSelectedProfile at that moment rather than at the time of the click; an
        // interrupted sleep is logged and the report still runs.
        new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(3000);
                } catch (Exception e) {
                    String msgForLog = e.getMessage();
                    Log.e(GlobalSettings.LOG_TAG, msgForLog);
                }

                ServerHelper.reportStartInfo(m_currentSelectedProfile.getProfile().Name);
            }
        }.start();
    }

    /**
     * Copies each parameter named in NetProfile.getSortedList, in that order, into the
     * NetworkConfig singleton's public int field of the same name, then records the profile in
     * NetConfigChange. With nothing selected it does nothing. getField throws instead of returning
     * null for an unknown name, so such a name jumps to the catch, which skips the remaining names
     * and setCurrentProfile.
     */
    private void UpdateNetworkConfig() {
        try {
            Field field = null;
            NetworkConfig cfg = NetworkConfig.Instance();

            if (m_currentSelectedProfile == null) return;

            NetProfile profile = m_currentSelectedProfile.getProfile();

            List<String> sortedList = NetProfile.getSortedList();
            for (int i = 0;i < sortedList.size(); i++) {
                String sortedParamName = sortedList.get(i);
                field = NetworkConfig.class.getField(sortedParamName);
                if (field != null) {
                    int getProValue = profile.getParamIntValue(sortedParamName);
                    field.setInt(cfg, getProValue);
                }
            }

            NetConfigChange.Instance.setCurrentProfile(profile);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * 悬浮界面相关的代码
     */

    public NetProfileItem getCurrentSelectedProfile(){
        // Null until a profile is chosen; onNetProfileChanged and updateProfileSelected set it.
        return m_currentSelectedProfile;
    }

    /**
     * Returns the row view of the selected profile, or null when nothing is selected.
     */
    public View getCurrentSelectConfigView(){
        if(m_currentSelectedProfile == null){
            return null;
        }

        return m_currentSelectedProfile.getView();
    }

    /**
     * 网络环境查询
     */

    private void initNetTemplateUI(){
        m_profileListView = (ListView) findViewById(R.id.net_config_list);

        // The android.R.id.empty view is shown in place of the list while the adapter has no
        // items.
        m_profileListView.setEmptyView(findViewById(android.R.id.empty));

        // The list is filled before the click listener is attached.
        refreshNetProfilesList();

        //注册网络环境查看事件
        m_profileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                NetProfileAdapter adapter = (NetProfileAdapter)m_profileListView.getAdapter();
                NetProfileItem clickedProfile = (NetProfileItem) adapter.getItem(position);

                // Rows are compared by view identity: clicking the row that is already highlighted
                // changes nothing, and any other row becomes the selection and is applied with the
                // floating window notified.
                if (m_currentSelectedProfile == null ) {
                    MainActivity.this.onNetProfileChanged(clickedProfile,true);
                }
                else {
                    // 此处添加优先级判断,view做了复用，使用地址比较即可
                    View clickedView = view;
                    View currentSelectedView = m_currentSelectedProfile.getView();
                    if( clickedView != currentSelectedView ) {

                        MainActivity.this.onNetProfileChanged(clickedProfile,true);
                    }
                }
            }
        });

        LinearLayout addNetProfileBtn = (LinearLayout) findViewById(R.id.btnAddProfile);
        // The add button opens NetEditActivity for a result; an OK result reaches
        // onEditActivityReturn through onActivityResult.
        addNetProfileBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //前台向listview添加数据
                Intent intent = new Intent(MainActivity.this, NetEditActivity.class);
                intent.putExtra("", "");
                intent.putExtra("", false);
                startActivityForResult(intent, NetEditActivity.ACTIVITY_CODE);
            }
        });
    }

    /**
     *
     * 配置变化后,刷新并返回到主界面
     */

    private void refreshNetProfilesList() {

        // Empties the previous list before the reference is replaced by ProposalManager's current
        // one.
        if (profileList != null) {
            profileList.clear();
        }

        profileList = ProposalManager.GetInstance().GetProposal();



        // Wraps each profile in a NetProfileItem for the adapter.
        List<NetProfileItem> profileItems =  NetProfileAdapter.ConvertToProfileItemList(profileList);

        // update current view with new data
        NetProfileAdapter adapter = (NetProfileAdapter) m_profileListView.getAdapter();
        // The existing adapter is reused with the new items, or a new one is created on first use;
        // setAdapter is then called in both cases.
        if (adapter != null) {
            adapter.setItems(profileItems);
        }
        else {
            adapter = new NetProfileAdapter(MainActivity.this, profileItems);
        }

        m_profileListView.setAdapter(adapter);

        //若悬浮窗口存在，刷新角标内容
        if (FWService.getInstance() != null) {
            FWService.getInstance().onProfileChanged();
        }
    }

    /**
     * Keeps the highlight in step with a profile's Selected flag. A selected profile takes the
     * highlight from the previous one and becomes current, and if it is the profile just returned
     * from the edit screen its config is reapplied with the floating window notified. An
     * unselected profile is simply drawn plain.
     */
    public void updateProfileSelected(NetProfileItem profile){

        NetProfile netProfile = profile.getProfile();
        //更新界面显示
        if (netProfile.Selected) {
            if (m_currentSelectedProfile != null) {
                setProfileSelected(m_currentSelectedProfile.getView(), false);
            }
            m_currentSelectedProfile = profile;
            setProfileSelected(m_currentSelectedProfile.getView(), true);

            // update new config when the edited profile is the selected one
            {

                // For example, after the selected profile is edited, m_currentEditID equals its
                // ID, so the edited values are written to NetworkConfig; editing any other profile
                // leaves the active config alone.
                if(m_currentEditID!=null && m_currentEditID.equals(m_currentSelectedProfile.getProfile().ID) )
                {
                    onNetConfigChanged(true);
                }
            }

        }else{
            setProfileSelected(profile.getView(), false);
        }

    }
    /**
     * Deselects the previous profile and saves that state, then selects, saves and highlights the
     * clicked one, and finally applies it; doToastMsg is passed through to onNetConfigChanged.
     */
    private void onNetProfileChanged(NetProfileItem clickedProfile,boolean doToastMsg){
        if (m_currentSelectedProfile != null) {
            m_currentSelectedProfile.getProfile().Selected=false;
            //update current selection to database
            ProposalManager.GetInstance().EditProposal(m_currentSelectedProfile.getProfile(), false, true);
            setProfileSelected(m_currentSelectedProfile.getView(), false);
        }

        m_currentSelectedProfile = clickedProfile;
        m_currentSelectedProfile.getProfile().Selected=true;
        ProposalManager.GetInstance().EditProposal(m_currentSelectedProfile.getProfile(),false,true);
        setProfileSelected(m_currentSelectedProfile.getView(), true);

        this.onNetConfigChanged(doToastMsg);

    }
    // 设置profile高亮
    private void setProfileSelected(View currentSelectedView, boolean selected) {
        // Null views are ignored. Selected rows show name, description and indicator in
        // colorPrimary; others go back to the system tab text color, dark gray and a transparent
        // indicator.
        if (currentSelectedView != null) {
            TextView name = (TextView) currentSelectedView.findViewById(R.id.template_name);
            TextView desc = (TextView) currentSelectedView.findViewById(R.id.template_desc);
            View line = currentSelectedView.findViewById(R.id.select_indicator);

            int colorBlue = getResources().getColor(R.color.colorPrimary);
            name.setTextColor(selected ? colorBlue : getResources().getColor(android.R.color.tab_indicator_text));
            desc.setTextColor(selected ? colorBlue : getResources().getColor(android.R.color.darker_gray));
            line.setBackgroundColor(selected ?
                    colorBlue :
                    getResources().getColor(android.R.color.transparent));
        }
    }

    /*****************************
     * 悬浮tips窗口对主界面进行的调用
     **********************************/
    public void profileChangedByFW(String id, boolean status) {
        // Finds the item with the given ID by a linear scan over the adapter's items; if none
        // matches, nothing changes. status is passed on as doToastMsg.
        NetProfileAdapter adapter = (NetProfileAdapter) m_profileListView.getAdapter();
        List<NetProfileItem> listItems = adapter.getItems();
        for (int i = 0; i < listItems.size(); i++) {
            NetProfileItem item = listItems.get(i);

            if (item.getProfile().ID.equals(id)) {
                // find the match profile
                if( m_currentSelectedProfile != null ) {
                    m_currentSelectedProfile.getProfile().Selected = false;
                    setProfileSelected(m_currentSelectedProfile.getView(), false);
                }
                //update UI
                onNetProfileChanged(item,status);
                break;
            }
        }
    }
    /**********************************************************************
     *
     *  登陆和check更新相关
     *
     ***********************************************************************/
    private void initLogin(){
        // Both steps only start background threads and return at once.
        reportLogin();

        checkVersion();
    }
    private void checkVersion()
    {
        //联网操作在单独的线程中进行，结果回到UI线程处理
        new Thread(){
            @Override
            public void run() {

                // The network calls run on this thread: the server address is resolved before the
                // minimum version is fetched, and the decision is posted back to the UI thread.
                ServerHelper.QNET_SERVER_IP=ServerHelper.getIPArrFromHost();
                final int versionCode = ServerHelper.getQnetMinVersion();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            // A positive minimum version above the installed versionCode shows an
                            // update dialog that closes the app, for example a minimum of 12 with
                            // 11 installed. A minimum equal to or below it, such as 12 with 12,
                            // goes on to load profiles. Zero or a negative value is treated as a
                            // failed request and also shows a closing dialog.
                            if (versionCode > 0) {
                                int currentVersionCode = SystemUtil.getAppVersionInfo(QnetApplication.getContext()).versionCode;

                                if(versionCode > currentVersionCode){
                                    final String versionUpdateTips = getResources().getString(R.string.versionUpdateTips);
                                    showCheckVersionDialog(versionUpdateTips);
                                }
                                else {
                                    //load proposal
                                    if(!ProposalManager.GetInstance().IsProposalLoaded())
                                    {
                                        // Local profiles are loaded only once; the user name is
                                        // then set before the download is started.
                                        ProposalManager.GetInstance().LoadLocalProposal();
                                    }

                                    String userName = GlobalSettings.getInstance().getUserName();

                                    // 更新用户名相关数据
                                    ProposalManager.GetInstance().SetProposalUser(userName);

                                    ProposalManager.GetInstance().DownLoadMyProposals();
                                }
                            }
                            else {
                                final String versionUpdateTips = getResources().getString(R.string.versionUpdateHttpErrorTips);

                                showCheckVersionDialog(versionUpdateTips);
                            }
                        }
                        catch (Exception e){
                            e.printStackTrace();

                        }
                    }
                });
            }
        }.start();
    }
    /**
     * Shared by both version outcomes; its only button removes the task.
     */
    private void showCheckVersionDialog(String tips){
        final String versionUpdate=getResources().getString(R.string.versionUpdateTitle);

        AlertDialog.Builder normalDialog=new AlertDialog.Builder(MainActivity.this);

        normalDialog.setTitle(versionUpdate);
        normalDialog.setMessage(tips);
        normalDialog.setPositiveButton(getResources().getString(R.string.versionUpdateConfirm),new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {

                  finishAndRemoveTask();

            }
        });
        normalDialog.show();
    }
    private void reportLogin(){
        new Thread() {
            @Override
            public void run() {
                try {

                    String userName=GlobalSettings.getInstance().getUserName();
                    Date now = new Date();
                    SimpleDateFormat dateFormat=new SimpleDateFormat("");
                    SimpleDateFormat simpleDateFormat=new SimpleDateFormat("");
                    String date=dateFormat.format(now);
                    String simpleDate=simpleDateFormat.format(now);
                    String versionCode = String.valueOf(SystemUtil.getAppVersionInfo(QnetApplication.getContext()).versionCode);
                    String lastLoginTime=GlobalSettings.getInstance().getLastLoginDate();
                    // The ternary binds after ||, so the report is sent when the stored date is
                    // empty or differs from the formatted current date; otherwise result is false.
                    // Only a successful report stores the new date, so a failed one is tried again
                    // the next time onCreate runs.
                    boolean result = lastLoginTime.isEmpty() || !date.equals(lastLoginTime) ? ServerHelper.reportUserInfo(userName,simpleDate,versionCode):false;
                    if(result)
                        GlobalSettings.getInstance().setLastLoginDate(date);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }
    /**********************************************************************
     *
     *   全局设置的初始化（信息添加到全局变量中）
     *
     ***********************************************************************/
    private void initGlobalSettings()
    {
        // Stores the installed versionName in GlobalSettings; if the lookup fails, the error is
        // printed and appVersion keeps its previous value.
        try {
            // save appVersion into global instance
            GlobalSettings.getInstance().appVersion = SystemUtil.getAppVersionInfo(QnetApplication.getContext()).versionName;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true for the back key without calling the superclass, so the default back handling,
     * which would close the activity, does not run; other keys return false.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // 禁止回退键返回桌面的操作
        return keyCode == KeyEvent.KEYCODE_BACK;
    }

}
