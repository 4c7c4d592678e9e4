/*
 * Holds one app shown in the picker or chosen for testing: its display label, package name and
 * icon. All three are set once in the constructor and only read afterwards.
 */
package com.tencent.qnet.ui;

import android.graphics.drawable.Drawable;

/**
 * 被测应用的信息：名称、包名、图标（图标可为空）
 */
public class AppInfo {
    private String appLabel;
    private String pkgName;
    private Drawable appIcon;

    public AppInfo(String appLabel, String pkgName, Drawable appIcon) {
        this.appLabel = appLabel;
        this.pkgName = pkgName;
        this.appIcon = appIcon;
    }

    public String getAppLabel() {
        return appLabel;
    }

    public String getPkgName() {
        return pkgName;
    }

    public Drawable getAppIcon() {
        return appIcon;
    }
}
