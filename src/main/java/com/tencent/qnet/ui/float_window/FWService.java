/*
 * Shows two overlay windows from a background service on top of other apps. One is a draggable
 * control bar with buttons that switch between this app and a proxied app, pause or resume the VPN
 * flag, and expand a profile picker. The other is a draggable info panel that shows the selected
 * profile's settings, an active or inactive label, and a ping that is refreshed about every 2.5
 * seconds. onCreate builds the info panel before the control bar, starts the ping thread and fills
 * the panel through onProfileChanged. Window params, the expand panel and both windows are fields
 * shared by the click, touch and refresh code, and onDestroy stops the thread and removes both
 * windows.
 */
package com.tencent.qnet.ui.float_window;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.qnet.R;
import com.tencent.qnet.core.LocalVpnService;
import com.tencent.qnet.global.GlobalSettings;
import com.tencent.qnet.net.NetProfile;
import com.tencent.qnet.net.NetworkConfig;
import com.tencent.qnet.profile.ProposalManager;
import com.tencent.qnet.ui.AppProxyManager;
import com.tencent.qnet.ui.MainActivity;

import java.util.List;

/**
 * Used as a started service; the Runnable run method below is empty, so all periodic work is done
 * by m_update_ping_thread.
 */
public class FWService extends Service implements Runnable {

    //properties
    private boolean m_status_bar_visible = false;
    /**
     * Mirrors the play/pause button: true shows the pause icon and the active label.
     */
    private boolean m_is_started = false;
    /**
     * True while the profile panel is attached to m_root; the expand button flips it.
     */
    private boolean m_is_expanded = false;
    /**
     * Flipped on every double tap of the icon; right after a flip, false means launch the proxied
     * app if one is set, and true means launch this app.
     */
    boolean m_qnet_activity = false;

    //views
    WindowManager m_window_manager;
    /**
     * The x and y of these params are the control bar's live position; the drag listener changes
     * them and reapplies them with updateViewLayout.
     */
    WindowManager.LayoutParams m_fw_params;
    WindowManager.LayoutParams m_fw_params_info;
    LinearLayout m_float_window;
    LinearLayout m_float_window_info;
    LinearLayout m_root;
    LinearLayout m_info_root;
    /**
     * Non-null only while the panel is expanded; onProfileChanged rebuilds the profile list only
     * when it is set.
     */
    LinearLayout m_expand;
    ImageView m_img_icon;
    ImageView m_img_start;
    ImageView m_img_expand;
    View m_helperWnd;

    //local variables
    private Thread m_thread;
    /**
     * Set when the system constructs the service and cleared in onDestroy, so getInstance returns
     * null before creation and after destruction.
     */
    private static FWService Instance;

    public FWService() {
        Instance = this;
    }

    public static FWService getInstance() {
        return Instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The info window must exist first because init_events, run inside create_qnet_fw, calls
        // updateInfoActiveStatus, which returns early while m_float_window_info is null; in the
        // reverse order the active label would stay unset.
        if (GlobalSettings.getInstance().showFWInfo())
            create_qnet_fw_info();
        if (GlobalSettings.getInstance().showFWCtrl())
            create_qnet_fw();

        // The flag is raised before start so that the loop's first check passes.
        m_ping_running = true;
        m_update_ping_thread.start();
        // The panel starts collapsed, so m_expand is null here and this call only fills the info
        // panel text through updateFWInfo.
        onProfileChanged();
    }

    @Override
    public synchronized void run() {
    }

    @Override
    public void onDestroy() {
        Instance = null;
        // Clearing the flag ends the ping loop after its current iteration; the thread is not
        // joined.
        m_ping_running = false;
        // Each window is removed only if it is still attached, because removeView on a detached
        // view throws, for example when window creation failed.
        if (m_float_window != null && m_float_window.isAttachedToWindow()) {
            m_window_manager.removeView(m_float_window);
        }
        if (m_float_window_info != null && m_float_window_info.isAttachedToWindow()) {
            m_window_manager.removeView(m_float_window_info);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning no binder means clients that bind get nothing to call; the service is driven
        // by being started.
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Rebuilds the profile list adapter when the panel is expanded and always refreshes the info
     * panel for the selected profile. External code calls this through getInstance after the
     * profile set changes.
     */
    public void onProfileChanged() {
        // refresh profile list
        try {
            List<String> profile_names = ProposalManager.GetInstance().getProfileList();
            int selected_profile_id = ProposalManager.GetInstance().GetSelectedProfileID();

            if (m_expand != null) {
                ListView list_view = (ListView) m_expand.findViewById(R.id.lv_profileName);

                // A new adapter is built on each call so the rows match the current names, with
                // the selected id highlighted.
                final QnetListViewAdapter profileNameAdapter = new QnetListViewAdapter(getApplication(), profile_names);
                profileNameAdapter.setSelectPosition(selected_profile_id);
                list_view.setAdapter(profileNameAdapter);
                list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The row position is used as the profile id and is passed on to
                        // updateFWInfo, which indexes GetProposal() with it, so the list order
                        // must match the proposal order.
                        ProposalManager.GetInstance().OnSelectedProfileChanged(position, false);
                        profileNameAdapter.setSelectPosition(position);
                        updateFWInfo(position);
                    }
                });
            }

            // This runs even when collapsed, so the info panel follows selection changes made
            // elsewhere.
            updateFWInfo(selected_profile_id);

        } catch (Exception e) {
            // Failures from ProposalManager or a bad index are printed and logged but never
            // rethrown, so the panel keeps its old text.
            e.printStackTrace();
            Log.e(GlobalSettings.LOG_TAG, decodeString("").intern() + e.getMessage());
        }
    }

    /////////////////////////////////////////////////////////
    ///// PRIVATE
    /////////////////////////////////////////////////////////
    private void create_fw(boolean is_expanded, int windows_type) {
        // Builds the control bar window. It takes the window type as a parameter so that
        // create_qnet_fw can retry with another type.
        m_fw_params = new WindowManager.LayoutParams();
        m_window_manager = (WindowManager) getApplication().getSystemService(decodeString("").intern());
        m_fw_params.type = windows_type;
        m_fw_params.format = PixelFormat.RGBA_8888;
        // FLAG_NOT_FOCUSABLE leaves focus and key input with the app underneath while the bar
        // still receives touches.
        m_fw_params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        //Initial Setting of the windows
        SharedPreferences preferences = getSharedPreferences(decodeString("").intern(), Context.MODE_PRIVATE);
        // LEFT|TOP gravity makes x and y offsets from the top-left corner, which the drag listener
        // shifts by the pointer delta.
        m_fw_params.gravity = Gravity.LEFT | Gravity.TOP;
        // The start position comes from preferences and defaults to 0,0 when nothing is stored.
        m_fw_params.x = preferences.getInt(decodeString("").intern(), 0);
        m_fw_params.y = preferences.getInt(decodeString("").intern(), 0);
        m_fw_params.width = LinearLayout.LayoutParams.WRAP_CONTENT;
        m_fw_params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        m_float_window = (LinearLayout) LayoutInflater.from(getApplication()).inflate(R.layout.layout_float_window, null);
        // addView throws if the window type is rejected, and the exception propagates to
        // create_qnet_fw, which then retries.
        m_window_manager.addView(m_float_window, m_fw_params);
        m_float_window.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        // The expand button later attaches the profile panel inside this root.
        m_root = m_float_window.findViewById(R.id.fw_root);
    }

    /**
     * Builds the info panel window on the same pattern as create_fw, but anchored top-right with a
     * fixed width.
     */
    private void create_fw_info(int windows_type) {
        m_fw_params_info = new WindowManager.LayoutParams();
        // onCreate runs this before create_fw, so this branch is where the window manager is
        // usually first fetched.
        if (null == m_window_manager) m_window_manager = (WindowManager) getApplication().getSystemService(decodeString("").intern());
        m_fw_params_info.type = windows_type;
        m_fw_params_info.format = PixelFormat.RGBA_8888;
        m_fw_params_info.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        //Initial Setting of the windows
        getSharedPreferences(decodeString("").intern(), Context.MODE_PRIVATE);
        // With RIGHT gravity, x counts leftwards from the right edge, which is why
        // init_events_info inverts the horizontal delta.
        m_fw_params_info.gravity = Gravity.RIGHT | Gravity.TOP;
        m_fw_params_info.x = 0;
        m_fw_params_info.y = 0;
        float scale = this.getResources().getDisplayMetrics().density;
        // Converts 150 dp to pixels with rounding; at a density of 2.75 this gives 150*2.75+0.5 =
        // 413 px.
        m_fw_params_info.width = (int) (150.f * scale + 0.5f);
        m_fw_params_info.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        m_float_window_info = (LinearLayout) LayoutInflater.from(getApplication()).inflate(R.layout.layout_float_window_info, null);
        m_window_manager.addView(m_float_window_info, m_fw_params_info);
        m_float_window_info.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        m_info_root = m_float_window_info.findViewById(R.id.fw_info_root);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void create_qnet_fw() {
        // create fw and init events
        try {
            //try to create float window type by type TYPE_APPLICATION_OVERLAY
            create_fw(m_is_expanded, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        }
        catch (Exception e){
            // If the fallback type also fails, the method returns before init_events, so no
            // listeners are wired.
            try {
                //try to create float window type by type TYPE_SYSTEM_ALERT
                create_fw(m_is_expanded, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            } catch (Exception e2) {
                e2.printStackTrace();
                return;
            }
        }

        // Listener setup has its own try block, so a failure there leaves the bar visible and does
        // not abort onCreate.
        try {
            init_events();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void create_qnet_fw_info() {
        // create fw and init events
        try {
            //try to create float window type by type TYPE_APPLICATION_OVERLAY
            create_fw_info(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        }
        catch (Exception e){
            try {
                //try to create float window type by type TYPE_SYSTEM_ALERT
                create_fw_info(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            } catch (Exception e2) {
                e2.printStackTrace();
                return;
            }
        }
        try {
            init_events_info();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called by the drag listener on every touch event. commit writes synchronously on the UI
     * thread, so each move performs a write, and errors are only printed.
     */
    private void save_fw_pos(int x,int y, boolean status_bar_visible){
        try {
            SharedPreferences fw_state = getSharedPreferences(decodeString("").intern(), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = fw_state.edit();
            editor.putInt(decodeString("").intern(),x);
            editor.putInt(decodeString("").intern(),y);
            editor.putBoolean(decodeString("").intern(),status_bar_visible);
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void init_events(){
        m_img_icon = m_float_window.findViewById(R.id.img_icon);
        m_img_icon.setOnClickListener(new View.OnClickListener() {
            // Holds the two most recent tap times, oldest first.
            long[] hints = new long[2];

            @Override
            public void onClick(View v) {
                // Shift, then append: taps at uptime 1000 and 1300 give {1000,1300}, and 1300-1000
                // = 300 < 500 counts as a double tap. A third tap at 2000 gives {1300,2000}, a gap
                // of 700, which does not.
                System.arraycopy(hints, 1, hints, 0, hints.length - 1);
                hints[hints.length - 1] = SystemClock.uptimeMillis();
                if (SystemClock.uptimeMillis() - hints[0] < 500) {
                    m_qnet_activity = !m_qnet_activity;

                    //show toast
                    String app_label = decodeSwitchString("").intern();
                    String target_app = getPackageName();

                    getDrawable(R.drawable.image_qnet);

                    // The default target is this app's own package. The proxied app's package and
                    // label are used only when the flag has just become false and a proxy app is
                    // set, so successive double taps alternate between the two.
                    if (m_qnet_activity == false &&
                            AppProxyManager.Instance.getProxyApp() != null) {
                        target_app = AppProxyManager.Instance.getProxyApp().getPkgName();
                        app_label = AppProxyManager.Instance.getProxyApp().getAppLabel();
                    }

                    String info = String.format(decodeSwitchString("").intern(),
                            getResources().getString(R.string.fw_process_switch), app_label);

                    Toast toast = Toast.makeText(getApplicationContext(), info, Toast.LENGTH_SHORT);
                    toast.show();

                    //switch activity
                    PackageManager packageManager = getPackageManager();
                    Intent it = packageManager.getLaunchIntentForPackage(target_app);

                    startActivity(it);
                }
            }
        });

        // Drags the control bar by moving its window params with the pointer.
        m_img_icon.setOnTouchListener(new View.OnTouchListener() {
            private long m_last_click_time = 0;
            private int m_x = 0;
            private int m_y = 0;
            private int m_pos_x = 0;
            private int m_pos_y = 0;

            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                long now_time = System.currentTimeMillis();
                // Events more than 500 ms apart start a new drag by recording the raw pointer and
                // the window position. Within a drag, x = start + (rawX - anchor); for example,
                // anchor 100, start 40 and pointer 130 give x = 70.
                if (now_time - m_last_click_time > 500) {
                    m_x = (int) event.getRawX();
                    m_y = (int) event.getRawY();
                    m_pos_x = m_fw_params.x;
                    m_pos_y = m_fw_params.y;
                }
                m_last_click_time = now_time;
                m_fw_params.x = m_pos_x + (int) event.getRawX() - m_x;
                m_fw_params.y = m_pos_y + (int) event.getRawY() - m_y;
                m_window_manager.updateViewLayout(m_float_window,m_fw_params);
                // The position and the status bar flag are persisted on every event, not only when
                // the drag ends.
                save_fw_pos(m_fw_params.x,m_fw_params.y, m_status_bar_visible);
                // Returning false leaves the event unconsumed, so the click listener still gets
                // taps for double-tap detection.
                return false;
            }
        });

        m_img_start = m_float_window.findViewById(R.id.img_start);
        // IsActive is set to true before it is read, so m_is_started starts true and the button
        // first shows pause.
        LocalVpnService.IsActive = true;
        m_is_started = LocalVpnService.IsActive;
        updateInfoActiveStatus(m_is_started);

        m_img_start.setImageDrawable(getDrawable(m_is_started ? R.drawable.ic_pause : R.drawable.ic_play_arrow));
        m_img_start.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("ResourceType")
            @Override
            public void onClick(View v) {
                // Each tap flips the state and pushes it to the info label, the icon and
                // LocalVpnService.IsActive, then confirms it with a toast.
                m_is_started = !m_is_started;
                updateInfoActiveStatus(m_is_started);

                m_img_start.setImageDrawable(getDrawable(m_is_started ? R.drawable.ic_pause : R.drawable.ic_play_arrow));
                LocalVpnService.IsActive = m_is_started;

                int tip_id = m_is_started ? R.string.fw_config_active : R.string.fw_config_inactive;
                String tip = getResources().getString(tip_id);
                Toast toast = Toast.makeText(getApplicationContext(), tip, Toast.LENGTH_SHORT);
                toast.show();
            }
        });

        m_img_expand = m_float_window.findViewById(R.id.img_expand);
        m_img_expand.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("ResourceType")
            @Override
            public void onClick(View v) {
                // Expanding inflates a fresh panel into m_root; collapsing removes it.
                m_is_expanded = !m_is_expanded;
                m_img_expand.setImageDrawable(getDrawable(m_is_expanded ? R.drawable.ic_expand_less : R.drawable.ic_expand_more));
                if (m_is_expanded) {
                    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                    lp.gravity = Gravity.LEFT | Gravity.TOP;
                    lp.x = 0;
                    lp.y = 0;
                    lp.width = LinearLayout.LayoutParams.WRAP_CONTENT;
                    lp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                    LayoutInflater inflater = LayoutInflater.from(getApplication());
                    m_expand = (LinearLayout)inflater.inflate(R.layout.layout_float_window_expand, null);

                    // The list is wired after m_expand is assigned and before the panel is
                    // attached, so it appears with its adapter and click handler in place.
                    onProfileChanged();

                    m_root.addView(m_expand, lp);
                }
                else
                {
                    // Nulling m_expand makes later onProfileChanged calls skip the list that is no
                    // longer shown.
                    if (m_expand != null) {
                        m_root.removeView(m_expand);
                        m_expand = null;
                    }
                }
            }
        });
    }

    /**
     * Drags the info panel; unlike the control bar, its position is never saved.
     */
    private void init_events_info(){
        m_info_root.setOnTouchListener(new View.OnTouchListener() {
            private long m_last_click_time = 0;
            private int m_x = 0;
            private int m_y = 0;
            private int m_pos_x = 0;
            private int m_pos_y = 0;

            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                long now_time = System.currentTimeMillis();
                // The same 500 ms grouping applies as in the control bar. With start x 0, anchor
                // rawX 300 and pointer at 250, x = 0 - 250 + 300 = 50, which moves the panel 50 px
                // left.
                if (now_time - m_last_click_time > 500) {
                    m_x = (int) event.getRawX();
                    m_y = (int) event.getRawY();
                    m_pos_x = m_fw_params_info.x;
                    m_pos_y = m_fw_params_info.y;
                }
                m_last_click_time = now_time;
                // gravity is right-aligned, so the x offset grows leftwards
                m_fw_params_info.x = m_pos_x - (int) event.getRawX() + m_x;
                m_fw_params_info.y = m_pos_y + (int) event.getRawY() - m_y;
                m_window_manager.updateViewLayout(m_float_window_info, m_fw_params_info);
                // The event is left unconsumed, as in the control bar's drag listener.
                return false;
            }
        });
    }

    /**
     * Detects whether the status bar is visible by adding a probe overlay and comparing its
     * laid-out height with the display height.
     */
    private void createHelperWnd()
    {
        try {
            WindowManager wm = (WindowManager)getSystemService(decodeString("").intern());
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            lp.gravity = Gravity.RIGHT | Gravity.TOP;
            lp.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            // A 1 px wide, full-height transparent window covers almost nothing, but its height
            // shows how much vertical space overlays get.
            lp.width = 1;
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.format = PixelFormat.TRANSPARENT;
            m_helperWnd = new View(this);
            wm.addView(m_helperWnd, lp);
            m_helperWnd.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    DisplayMetrics dm = new DisplayMetrics();
                    wm.getDefaultDisplay().getMetrics(dm);
                    int realHeight = dm.heightPixels;
                    int realWidth = dm.widthPixels;
                    // For example, a display height of 2340 and a helper height of 2277 give true,
                    // while equal heights give false; save_fw_pos stores the result.
                    m_status_bar_visible = (realHeight != m_helperWnd.getHeight());
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Polls in the background and posts ping text updates to the UI thread.
     */
    private Thread m_update_ping_thread = new Thread() {
        @Override
        public void run() {
            long last_ping_time = 0;

            while (m_ping_running)
            {
                try {
                    // Until the info window exists, the loop waits in 100 ms steps; if it never
                    // exists, the loop idles until the flag is cleared.
                    if (m_float_window_info == null) {
                        Thread.sleep(100);
                        continue;
                    }

                    long time_now = System.currentTimeMillis();
                    // last_ping_time is updated before posting, so a post that fails is retried
                    // only after the next 2500 ms gap; between posts the loop sleeps 100 ms.
                    if (time_now - last_ping_time > 2500)
                    {
                        //update ping
                        last_ping_time = time_now;

                        // The TextView is touched only on the UI thread, through the activity that
                        // MainActivity.getMainActivity returns.
                        MainActivity.getMainActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // There is no update while the VPN service instance is absent.
                                if (LocalVpnService.Instance == null)
                                    return;
                                TextView ping_text = m_float_window_info.findViewById(R.id.txt_ping);

                                int real_ping = LocalVpnService.Instance.getRealPing();
                                int real_up_ping = LocalVpnService.Instance.getPing();
                                // Example: getPing 53 gives (53-3)*2 = 100; with real ping 180 and
                                // configured delays summing to 120, up = max(100,120) = 120, down
                                // = 180-100 = 80, and 200 is shown. The shown value equals the
                                // real ping raised by any part of the configured delay above the
                                // doubled value.
                                if (real_up_ping > 0 && real_ping > 0) {
                                    real_up_ping -= 3;
                                    real_up_ping *= 2;

                                    int up_ping = real_up_ping;
                                    up_ping = Math.max( up_ping, NetworkConfig.Instance().getDelay(false) + NetworkConfig.Instance().getDelay(true));

                                    int down_ping = real_ping - real_up_ping;

                                    String ping = String.format(decodePingString("").intern(),
                                            up_ping + down_ping);
                                    ping_text.setText(ping);

                                    // Totals below 100 are green, below 200 orange, and 200 or
                                    // more red, so the example above is red.
                                    if (up_ping + down_ping < 100)
                                        ping_text.setTextColor(getResources().getColor(android.R.color.holo_green_dark));
                                    else if (up_ping + down_ping < 200)
                                        ping_text.setTextColor(getResources().getColor(android.R.color.holo_orange_dark));
                                    else
                                        ping_text.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
                                }
                            }
                        });
                    }
                    else
                        Thread.sleep(100);
                } catch (Exception e) {
                    // Any exception, including an interrupt during sleep, is printed and the loop
                    // continues; only m_ping_running ends it.
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * volatile so the background loop sees the false written by onDestroy on the main thread.
     */
    private volatile boolean m_ping_running = false;

    /**
     * Fills the profile name and settings text for the proposal at index selectedId; it does
     * nothing while the info panel is absent.
     */
    private void updateFWInfo(int selectedId)
    {
        if (m_float_window_info != null) {
            NetProfile profile = ProposalManager.GetInstance().GetProposal().get(selectedId);

            TextView text_profile = m_float_window_info.findViewById(R.id.txt_profile);
            String profile_name = String.format(decodeString("").intern(), profile.Name);
            text_profile.setText(profile_name);

            TextView text_info = (TextView) m_float_window_info.findViewById(R.id.txt_info);
            String profile_out_info = getProfileOutInfo(profile);
            text_info.setText(profile_out_info);
        }
    }

    /**
     * Sets the info panel's status label: active text in green or inactive text in red; it is
     * skipped if the panel was not created.
     */
    private void updateInfoActiveStatus(boolean status) {
        if (m_float_window_info == null)
            return;

        TextView text = m_float_window_info.findViewById(R.id.txt_active);
        if (status) {
            text.setText(getResources().getString(R.string.fw_info_profile_active));
            text.setTextColor(getResources().getColor(android.R.color.holo_green_dark));
        }
        else {
            text.setText(getResources().getString(R.string.fw_info_profile_inactive));
            text.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
        }
    }

    /**
     * Builds one text block describing the profile's non-default parameters, section by section,
     * for the info panel.
     */
    private String getProfileOutInfo(NetProfile profile)
    {
        StringBuilder builder = new StringBuilder();

        if (GlobalSettings.getInstance().dumpPcap())
            builder.append(String.format(decodeString("")
                    .intern(), getString(R.string.fw_dump_ping), getString(R.string.fw_dump_ping_on)));

        // delay
        int delay_out = profile.getParamIntValue(decodeString("").intern());
        int delay_in = profile.getParamIntValue(decodeString("").intern());
        // Each out/in pair is shown only if at least one side is positive; for example, delay out
        // 50 and in 0 is shown, while 0 and 0 is omitted.
        if (delay_out > 0 || delay_in > 0)
        {
            String delay_text = String.format(decodeString("").intern(),
                    getResources().getString(R.string.fw_info_delay),
                    delay_out, delay_in);
            builder.append(delay_text);
        }
        // bias
        int bias_out = profile.getParamIntValue(decodeString("").intern());
        int bias_in = profile.getParamIntValue(decodeString("").intern());
        if (bias_out > 0 || bias_in > 0)
        {
            String bias_text = String.format(decodeString("").intern(),
                    getResources().getString(R.string.fw_info_bias),
                    bias_out, bias_in);
            builder.append(bias_text);
        }
        // rate (qa)
        int rate_out = profile.getParamIntValue(decodeString("").intern());
        int rate_in = profile.getParamIntValue(decodeString("").intern());
        if (rate_out > 0 || rate_in > 0)
        {
            String rate_text = String.format(decodeString("").intern(),
                    getResources().getString(R.string.fw_info_rate),
                    rate_out, rate_in);
            builder.append(rate_text);
        }
        // bandwidth;
        int bandwidth_out = profile.getParamIntValue(decodeString("").intern());
        int bandwidth_in = profile.getParamIntValue(decodeString("").intern());
        if (bandwidth_out > 0 || bandwidth_in > 0)
        {
            String bandwidth_text = String.format(decodeString("").intern(),
                    getResources().getString(R.string.fw_info_bandwidth),
                    bandwidth_out, bandwidth_in);
            builder.append(bandwidth_text);
        }
        // pass/loss, out then in
        int pass_out = profile.getParamIntValue(decodeString("").intern());
        int loss_out = profile.getParamIntValue(decodeString("").intern());
        if (pass_out > 0 || loss_out > 0)
        {
            String passLoss_text = String.format(decodeString("").intern(),
                    getResources().getString(R.string.fw_info_out_pass_loss),pass_out, loss_out);
            builder.append(passLoss_text);
        }
        int pass_in = profile.getParamIntValue(decodeString("").intern());
        int loss_in = profile.getParamIntValue(decodeString("").intern());
        if (pass_in > 0 || loss_in > 0)
        {
            String passLoss_text = String.format(decodeString("").intern(),
                    getResources().getString(R.string.fw_info_in_pass_loss),pass_in, loss_in);
            builder.append(passLoss_text);
        }
        // protocol
        int protocol_flag = profile.getParamIntValue(decodeString("").intern());
        // A flag of 3 shows no protocol line. Otherwise bit 1 takes precedence over bit 2: a flag
        // of 2 gives 2&1 = 0 and 2&2 = 2, so the second label is shown, and a flag of 0 shows
        // nothing.
        if (protocol_flag != 3) {
            if ((protocol_flag & 1) > 0) {
                String protocol_text = String.format(decodeString("")
                                .intern(),
                        getResources().getString(R.string.fw_info_protocol),
                        decodeString("").intern());
                builder.append(protocol_text);
            } else if ((protocol_flag & 2) > 0) {
                String protocol_text = String.format(decodeString("")
                                .intern(),
                        getResources().getString(R.string.fw_info_protocol),
                        decodeString("").intern());
                builder.append(protocol_text);
            }
        }

        // A trailing newline is trimmed. Otherwise, including when nothing was appended, the
        // no-config text is added.
        if (builder.length() > 0 && builder.charAt(builder.length() - 1) == '\n')
            builder.deleteCharAt(builder.length() - 1);
        else
            builder.append(getResources().getString(R.string.fw_info_no_config));

        return builder.toString();
    }

    // decodes an obfuscated string literal
    private static String decodeString(String s) {
        // Each char is transformed by its index mod 4: indices 0 to 2 are XORed with their own
        // constant and index 3 is bit-complemented. Because XOR and complement undo themselves,
        // applying the method twice returns the input.
        StringBuilder builder = new StringBuilder();
        char[] cs = s.toCharArray();
        for (int i = 0; i < cs.length; i++) {
            switch (i % 4) {
                case 0:
                    // The cast to char keeps only the low 16 bits, so only those bits of each int
                    // constant affect the result.
                    builder.append((char) (cs[i] ^ 0x39215));
                    break;
                case 1:
                    builder.append((char) (cs[i] ^ 0x58395b42));
                    break;
                case 2:
                    builder.append((char) (cs[i] ^ 0xdb027f65));
                    break;
                default:
                    builder.append((char) ~cs[i]);
                    break;
            }
        }
        return builder.toString();
    }

    // decodes an obfuscated string literal used by the process switch toast
    private static String decodeSwitchString(String s) {
        // Uses the same index-mod-4 scheme as decodeString with three different XOR constants, so
        // its results are not interchangeable with decodeString's.
        StringBuilder builder = new StringBuilder();
        char[] cs = s.toCharArray();
        for (int i = 0; i < cs.length; i++) {
            switch (i % 4) {
                case 0:
                    builder.append((char) (cs[i] ^ 0x2c256));
                    break;
                case 1:
                    builder.append((char) (cs[i] ^ 0x56c944ef));
                    break;
                case 2:
                    builder.append((char) (cs[i] ^ 0xdef1f7f4));
                    break;
                default:
                    builder.append((char) ~cs[i]);
                    break;
            }
        }
        return builder.toString();
    }

    // decodes an obfuscated string literal used by the ping display
    private static String decodePingString(String s) {
        // Uses the same scheme again with its own constants; its only caller is the ping format in
        // the refresh thread.
        StringBuilder builder = new StringBuilder();
        char[] cs = s.toCharArray();
        for (int i = 0; i < cs.length; i++) {
            switch (i % 4) {
                case 0:
                    builder.append((char) (cs[i] ^ 0x4cb9b));
                    break;
                case 1:
                    builder.append((char) (cs[i] ^ 0x59d20d1d));
                    break;
                case 2:
                    builder.append((char) (cs[i] ^ 0x7b2fa8fa));
                    break;
                default:
                    builder.append((char) ~cs[i]);
                    break;
            }
        }
        return builder.toString();
    }

}
