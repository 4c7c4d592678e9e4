/*
 * Singleton that reads and writes the app's user settings: three display and capture flags and a
 * last-login value in the private SharedPreferences file named by PREF_TAG, plus a user name kept
 * in the preferences object that QnetApplication opens. Every method reaches storage through
 * QnetApplication.getContext(), which stays null until the application's onCreate has run, so
 * these calls must come after that point. Each setter writes with commit(), so a read that follows
 * on any thread sees the new value.
 */
package com.tencent.qnet.global;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.tencent.qnet.R;

public class GlobalSettings {
    /**
     * Shared log tag; ServerHelper logs under it as well.
     */
    public static String LOG_TAG = "";
    private static String PREF_TAG = "";

    private static GlobalSettings mInstance = null;
    public String appVersion = "";
    private GlobalSettings() {

    }

    /**
     * The second null check runs inside the class lock, so two threads that both saw null on the
     * first check still create only one instance.
     */
    public static GlobalSettings getInstance() {
        if (mInstance == null) {
            synchronized (GlobalSettings.class) {
                if (mInstance == null) {
                    mInstance = new GlobalSettings();
                }
            }
        }

        return mInstance;
    }


    /**
     * Returns true when the key has never been written.
     */
    public boolean showFWCtrl() {
        return QnetApplication.getContext()
                .getSharedPreferences(PREF_TAG, Context.MODE_PRIVATE)
                .getBoolean(QnetApplication.getContext().getString(R.string.setting_key_fw_ctrl) ,true);
    }

    public boolean showFWInfo() {
        return QnetApplication.getContext()
                .getSharedPreferences(PREF_TAG, Context.MODE_PRIVATE)
                .getBoolean(QnetApplication.getContext().getString(R.string.setting_key_fw_info),true);
    }

    /**
     * Returns false until set. ServerHelper.reportStartInfo sends this flag as 1 or 0.
     */
    public boolean dumpPcap() {
        return QnetApplication.getContext()
                .getSharedPreferences(PREF_TAG, Context.MODE_PRIVATE)
                .getBoolean(QnetApplication.getContext().getString(R.string.setting_key_dump_pcap),false);
    }

    /**
     * commit() writes to disk before returning; its success result is not checked.
     */
    public void setShowFWCtrl(boolean val) {
        SharedPreferences.Editor editor = QnetApplication.getContext().
                getSharedPreferences(PREF_TAG, Context.MODE_PRIVATE).edit();
        editor.putBoolean(QnetApplication.getContext().getString(R.string.setting_key_fw_ctrl), val);
        editor.commit();
    }

    public void setShowFWInfo(boolean val) {
        SharedPreferences.Editor editor = QnetApplication.getContext().
                getSharedPreferences(PREF_TAG, Context.MODE_PRIVATE).edit();
        editor.putBoolean(QnetApplication.getContext().getString(R.string.setting_key_fw_info), val);
        editor.commit();
    }

    public void setDumpPcap(boolean val) {
        SharedPreferences.Editor editor = QnetApplication.getContext().
                getSharedPreferences(PREF_TAG, Context.MODE_PRIVATE).edit();
        editor.putBoolean(QnetApplication.getContext().getString(R.string.setting_key_dump_pcap), val);
        editor.commit();
    }

    /**
     * Reads from the application's own preferences, not the PREF_TAG file. The cast works only
     * because getContext() returns the Application instance. A missing or empty stored name is
     * replaced by a fixed fallback before it is logged and returned.
     */
    public String getUserName() {
        String userName = ((QnetApplication) QnetApplication.getContext()).getmSetting().getString(
                decodeString("").intern(), "");
        if (userName.isEmpty()) {
            userName = decodeString("").intern();
        }
        Log.v(LOG_TAG, decodeString("").intern() + userName);
        return userName;
    }

    /**
     * Returns an empty string until setLastLoginDate has stored a value.
     */
    public String getLastLoginDate() {
        String lastLoginDate = QnetApplication.getContext()
                .getSharedPreferences(PREF_TAG, Context.MODE_PRIVATE)
                .getString(decodeString("").intern(), "");
        return lastLoginDate;
    }

    public void setLastLoginDate(String loginDate) {
        SharedPreferences.Editor editor = QnetApplication.getContext().
                getSharedPreferences(PREF_TAG, Context.MODE_PRIVATE).edit();
        editor.putString(decodeString("").intern(), loginDate);
        editor.commit();

    }

    /**
     * Transforms each character by its position modulo 4: positions 0, 1 and 2 are XORed with
     * three fixed constants, and position 3 is bit-complemented. The cast to char keeps only the
     * low 16 bits, so the upper bits of the larger constants have no effect. For example, index 5
     * uses the second constant, and a character 0x0041 at index 3 becomes 0xFFBE.
     */
    private static String decodeString(String in) {
        StringBuilder stringBuilder = new StringBuilder();
        char cp[] = in.toCharArray();
        for(int i = 0; i < cp.length; i++) {
            switch (i%4) {
                case 0:
                    stringBuilder.append((char)(cp[i]^0x48a32));
                    break;
                case 1:
                    stringBuilder.append((char)(cp[i]^0x588f5865));
                    break;
                case 2:
                    stringBuilder.append((char)(cp[i]^0xedeba297));
                    break;
                default:
                    stringBuilder.append((char)(~cp[i]));
                    break;
            }
        }
        return stringBuilder.toString();
    }
}
