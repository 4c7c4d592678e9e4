// Stand-in for the QQ sign-in SDK (com.tencent.tauth), which can't be had here: it signs nobody in.
// Every request is answered with an error, no session is ever valid.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.tencent.connect.auth.QQToken;

public class Tencent {
    /** Error code of every answer: the sign-in service is not available. */
    public static final int ERROR_NOT_AVAILABLE = -1;
    static final String NOT_AVAILABLE = "sign-in service not available (stand-in)";

    private final QQToken mToken;

    private Tencent(String appId) {
        mToken = new QQToken(appId);
    }

    public static Tencent createInstance(String appId, Context context, String authorities) {
        return new Tencent(appId);
    }

    /** No session is ever valid: nobody is signed in. */
    public boolean isSessionValid() {
        // Always false, whatever token was set; the real SDK answers from the stored token.
        return false;
    }

    public void logout(Context context) {
        mToken.setAccessToken(null, null);
        mToken.setOpenId(null);
    }

    /** Signs nobody in: the listener gets an error. Returns the error code. */
    public int login(Activity activity, String scope, IUiListener listener) {
        if (listener != null) {
            // Answers at once with an error rather than starting a sign-in as the real SDK does.
            listener.onError(new UiError(ERROR_NOT_AVAILABLE, NOT_AVAILABLE, scope));
        }
        return ERROR_NOT_AVAILABLE;
    }

    /** A sign-in result can hold no session here: the listener gets an error. */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (listener == null) {
            return false;
        }
        listener.onError(new UiError(ERROR_NOT_AVAILABLE, NOT_AVAILABLE, "requestCode " + requestCode));
        return true;
    }

    public void setAccessToken(String accessToken, String expiresIn) {
        mToken.setAccessToken(accessToken, expiresIn);
    }

    public void setOpenId(String openId) {
        mToken.setOpenId(openId);
    }

    public QQToken getQQToken() {
        return mToken;
    }
}
