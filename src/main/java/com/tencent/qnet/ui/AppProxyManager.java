/*
 * Remembers which package the VPN should carry traffic for by storing its package name under one
 * key in private SharedPreferences. It turns that name back into an AppInfo on demand. The
 * constructor publishes itself through the static Instance, so the last one built is what other
 * code reaches.
 */
package com.tencent.qnet.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * 记录被测应用（VPN 只代理它的流量），选择保存在 SharedPreferences 中，重启后仍在
 */
public class AppProxyManager {
    public static AppProxyManager Instance;

    private static final String PREF_NAME = "AppProxyManager";
    private static final String KEY_PROXY_APP = "proxy_app";

    private Context m_context;

    public AppProxyManager(Context context) {
        // Keeping the application context means the static Instance never holds on to an Activity.
        m_context = context.getApplicationContext();
        Instance = this;
    }

    public AppInfo getProxyApp() {
        String pkgName = m_context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .getString(KEY_PROXY_APP, null);
        if (pkgName == null) {
            return null;
        }
        PackageManager pm = m_context.getPackageManager();
        try {
            ApplicationInfo info = pm.getApplicationInfo(pkgName, 0);
            return new AppInfo(pm.getApplicationLabel(info).toString(), pkgName, pm.getApplicationIcon(info));
        } catch (PackageManager.NameNotFoundException e) {
            // A package saved earlier but since uninstalled gives null, the same as no choice at
            // all.
            return null;
        }
    }

    public void setProxyApp(String pkgName) {
        SharedPreferences.Editor editor = m_context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(KEY_PROXY_APP, pkgName);
        editor.commit();
    }
}
