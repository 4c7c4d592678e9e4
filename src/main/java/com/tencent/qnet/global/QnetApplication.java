/*
 * Application subclass that, in onCreate, stores the application context in a static field and
 * opens one named SharedPreferences object. GlobalSettings and ServerHelper reach app state
 * through these accessors and the fixed release-mode flag, so they must not run before onCreate
 * has finished.
 */
package com.tencent.qnet.global;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.WindowManager;

public class QnetApplication extends Application {
    /**
     * Static so that code holding no Context can reach it; it is null before onCreate.
     */
    private static Context mContext;
    private SharedPreferences mSetting;
    /**
     * Private, and nothing in this class changes it, so ServerHelper always takes its release-mode
     * branches.
     */
    private static boolean bReleaseMode = true;
    private WindowManager.LayoutParams mWMParas;

    public static boolean ReleaseMode() {
        return bReleaseMode;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Each field is set only if it is still null, so running onCreate again does not replace
        // existing objects.
        if (mWMParas == null) {
            mWMParas = new WindowManager.LayoutParams();
        }
        if (mContext == null) {
            mContext = getApplicationContext();
        }

        if (mSetting == null) {
            // Mode 0 is Context.MODE_PRIVATE.
            mSetting = this.getSharedPreferences(
                    decodeString("").intern(), 0);
        }
    }


    public static Context getContext() {
        return mContext;
    }


    public SharedPreferences getmSetting() {
        return mSetting;
    }

    /**
     * Same per-position transform as in GlobalSettings, with a different set of three XOR
     * constants; position 3 is still bit-complemented.
     */
    private static String decodeString(String in) {
        StringBuilder stringBuilder = new StringBuilder();
        char cp[] = in.toCharArray();
        for(int i = 0; i < cp.length; i++) {
            switch (i%4) {
                case 0:
                    stringBuilder.append((char)(cp[i]^0x3384b));
                    break;
                case 1:
                    stringBuilder.append((char)(cp[i]^0x581bcf46));
                    break;
                case 2:
                    stringBuilder.append((char)(cp[i]^0x1bd169df));
                    break;
                default:
                    stringBuilder.append((char)(~cp[i]));
                    break;
            }
        }
        return stringBuilder.toString();
    }
}
