/*
 * Reads the Android release string and the device model from Build, and this app's own PackageInfo
 * from the package manager.
 */
package com.tencent.qnet.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * 系统和应用版本信息
 */
public class SystemUtil {

    // 系统版本号，如 "8.1.0"
    public static String getSystemVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    // 手机型号
    public static String getSystemModel() {
        return android.os.Build.MODEL;
    }

    // 本应用的版本信息（versionCode, versionName）
    public static PackageInfo getAppVersionInfo(Context context) throws PackageManager.NameNotFoundException {
        // Looks up the app's own package with flags 0, so no optional parts such as activities or
        // signatures are filled in.
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    }
}
