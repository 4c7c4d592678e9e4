// Stand-in for the QQ sign-in SDK's token type (com.tencent.connect.auth), which can't be had here.
package com.tencent.connect.auth;

/**
 * The token the stand-in SDK keeps: app id, access token, its expiry and the open id. It is never valid.
 */
public class QQToken {
    private final String mAppId;
    private String mAccessToken;
    private String mExpiresIn;
    private String mOpenId;

    public QQToken(String appId) {
        mAppId = appId;
    }

    public void setAccessToken(String accessToken, String expiresIn) {
        mAccessToken = accessToken;
        mExpiresIn = expiresIn;
    }

    public void setOpenId(String openId) {
        mOpenId = openId;
    }

    public boolean isSessionValid() {
        // Always false; the real class checks the token and its expiry.
        return false;
    }
}
