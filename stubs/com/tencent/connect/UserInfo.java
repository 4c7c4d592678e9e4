// Stand-in for the QQ sign-in SDK (com.tencent.connect), which can't be had here: it knows no user.
package com.tencent.connect;

import android.content.Context;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

public class UserInfo {
    private final QQToken mToken;

    public UserInfo(Context context, QQToken token) {
        mToken = token;
    }

    /** No user info can be had: the listener gets an error. */
    public void getUserInfo(IUiListener listener) {
        // Unlike the real SDK, this stub never requests the user's profile.
        if (listener != null) {
            listener.onError(new UiError(Tencent.ERROR_NOT_AVAILABLE, "user info not available (stand-in)", null));
        }
    }
}
