/*
 * Shows an embedded web login page and turns the cookies it leaves into an automatic sign-in.
 * onCreate sets up the toolbar and may switch on one WebSettings option by reflection, then
 * setWebview wipes the cache, history and cookies and loads the start address through
 * WebQQLoginClient. When the client meets one of two target addresses while mLoginFlag is false,
 * it reads that address's cookies, passes them to LoginManager and posts WebQQLoginRunnable. That
 * runnable runs LoginManager.autoLogin on a new thread, stores the result in conninfo and sends
 * what 0 or 1 to WebQQLoginHandler. The handler finishes the activity on success and logs on
 * failure. The back key and toolbar navigation both return to LoginActivity.
 */
package com.tencent.qnet.ui.login.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tencent.qnet.R;
import com.tencent.qnet.global.GlobalSettings;
import com.tencent.qnet.ui.login.LoginActivity;
import com.tencent.qnet.ui.login.manager.LoginManager;
import com.tencent.qnet.ui.login.model.ConnInfo;
import com.tencent.qnet.ui.login.model.CookieInfo;
import com.tencent.qnet.ui.login.util.ServerConfig;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

public class WebQQLoginActivity extends AppCompatActivity {

    private WebView mWebView;
    private Toolbar toolbar;
    /**
     * Set by setWebview just before the first load, so it holds the start address only after
     * onCreate has run.
     */
    private String URL;
    private String mSkey;
    private String mUin;
    /**
     * Cleared in onCreate and set true only by the handler's success case; while true, the client
     * stops treating the target addresses as a finished login, so a repeat visit cannot start a
     * second autoLogin. After a failure it stays false, and a later visit tries again.
     */
    private boolean mLoginFlag;
    private Handler mHandler;
    /**
     * Written on the worker thread before sendMessage and read in handleMessage, so the message
     * queue orders the write before the read.
     */
    private ConnInfo conninfo;
    public final int REQ_QLOGIN = 256;

    public WebQQLoginActivity() {
        super();
        // The no-argument Handler constructor binds to the looper of the constructing thread,
        // which for an activity is its main thread, so handleMessage and posted runnables run on
        // the UI thread.
        mHandler = new WebQQLoginHandler(this);

    }

    /**
     * Receives the outcome of the background autoLogin; message codes 0 and 1 match those set in
     * WebQQLoginRunnable.run.
     */
    static class WebQQLoginHandler extends Handler {
        private final WeakReference<WebQQLoginActivity> mActivity;
        private final WebQQLoginActivity mContext;

        public WebQQLoginHandler(WebQQLoginActivity context){
            this.mActivity = new WeakReference<WebQQLoginActivity>(context);
            mContext = context;
        }
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // The flag is set before finish() so that any target-address hit arriving
                    // during teardown is ignored by the client.
                    mContext.mLoginFlag = true;
                    mContext.finish();
                    // finish() only schedules teardown, so this call still runs with the activity
                    // as its context and the result stored by the worker thread.
                    LoginManager.autoLoginSuccess(mContext, mContext.conninfo.getResult());
                    break;
                // Failure leaves mLoginFlag false and the activity open, so the user can sign in
                // again on the same page.
                case 1:
                    Log.e(GlobalSettings.LOG_TAG, decodeHandlerString("").intern() + mContext.conninfo.getResult());
                    break;
                // Only codes 0 and 1 are sent in the code shown; any other code is logged together
                // with its number.
                default:
                    Log.e(GlobalSettings.LOG_TAG, decodeHandlerString("").intern() + msg.what);
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_qqlogin);

        toolbar=(Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Navigation mirrors the back key: open LoginActivity and close this screen rather than
        // step back through web history.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intentLogin = new Intent(WebQQLoginActivity.this, LoginActivity.class);
                WebQQLoginActivity.this.startActivity(intentLogin);
                WebQQLoginActivity.this.finish();
            }

            // Same per-position scheme as decodeLoginString, with its own three constants.
            private String decodeNavString(String encoded) {
                StringBuilder decoded = new StringBuilder();
                char[] encodedChars = encoded.toCharArray();
                for(int i = 0; i < encodedChars.length; i ++){
                    switch(i % 4){
                        case 0:
                            decoded.append((char)(encodedChars[i]^0x496c5));
                            break;
                        case 1:
                            decoded.append((char)(encodedChars[i]^0x59c236a1));
                            break;
                        case 2:
                            decoded.append((char)(encodedChars[i]^0x461b84db));
                            break;
                        default:
                            decoded.append((char)(~encodedChars[i]));
                    }
                }
                return decoded.toString();
            }

        });

        mWebView = (WebView) findViewById(R.id.webview);
        mLoginFlag = false;
        try {
            // The setting is looked up by reflection and only on API 16 or later, where the call
            // is attempted.
            if (android.os.Build.VERSION.SDK_INT >= 16) {
                Class webSettings = mWebView.getSettings().getClass();
                // getMethod finds a public method taking one boolean; if lookup or invoke throws,
                // the catch prints the trace and setup goes on to setWebview with that setting
                // unchanged.
                Method method = webSettings.getMethod(decodeLoginString("").intern(), new Class[] { boolean.class });
                if (method != null) {
                    method.invoke(mWebView.getSettings(), true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        setWebview();
    }

    public void setWebview() {
        // Cache, history and cookies are wiped first, so the page starts without an earlier
        // session and the cookies read later come from this sign-in only.
        mWebView.clearCache(true);
        mWebView.clearHistory();
        clearCookies(WebQQLoginActivity.this);
        URL = decodeLoginString("").intern();
        mWebView.setWebViewClient(new WebQQLoginClient());
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true); // 设置支持javascript
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        // LOAD_NO_CACHE makes every load go to the network, matching the cache wipe above.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebView.loadUrl(URL);

        Log.v(GlobalSettings.LOG_TAG, decodeLoginString("").intern() + URL);
    }
    /** 清除cookie */
    @SuppressWarnings("deprecation")
    public static void clearCookies(Context context) {
        // API 22 added removeAllCookies and flush; older platforms need a CookieSyncManager around
        // the removal so it reaches persistent storage.
        if (Build.VERSION.SDK_INT >= 22) {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } else {
            // createInstance must be called before CookieManager is used on these older platforms,
            // which is why a Context is taken.
            CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(context);
            cookieSyncMngr.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }
    }

    /**
     * 启动WebQQLogin的拦截
     */
    private class WebQQLoginClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Addresses containing any of four markers are handed to another app through an
            // Intent; returning true stops the WebView from loading them itself.
            if (url.contains(decodeClientString("").intern()) ||
                    url.contains(decodeClientString("").intern()) ||
                    url.contains(decodeClientString("").intern())
                    || url.contains(decodeClientString("").intern())) {
                // 通过Intent打开该链接
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(decodeClientString("").intern(), uri);
                WebQQLoginActivity.this.startActivity(intent);
                return true;
            } else if (!mLoginFlag
                    && (url.equals(decodeClientString("").intern())
                    || url.equals(decodeClientString("").intern()))) {
                CookieSyncManager.createInstance(WebQQLoginActivity.this);
                CookieManager cookieManager = CookieManager.getInstance();
                // getCookie returns null when the address has no cookies; the empty CookieInfo is
                // then still stored through setCookie.
                String cookieStr = cookieManager.getCookie(url);
                CookieInfo cookieInfo = new CookieInfo();
                if (cookieStr != null) {
                    LoginManager.parseCookie(cookieStr, cookieInfo);
                }
                LoginManager.setCookie(cookieInfo, ServerConfig.QQLOGIN);
                // post runs the runnable on the handler's main thread, and that runnable starts
                // the worker thread; returning true keeps the target page from loading.
                mHandler.post(new WebQQLoginRunnable());
                return true;
            } else {
                // Every other address is loaded into this same WebView.
                view.loadUrl(url);
            }
            return false;
        }

        /**
         * Same per-position scheme as decodeLoginString, with its own three constants.
         */
        private String decodeClientString(String encoded) {
            StringBuilder decoded = new StringBuilder();
            char[] encodedChars = encoded.toCharArray();
            for(int i = 0; i < encodedChars.length; i ++){
                switch(i % 4){
                    case 0:
                        decoded.append((char)(encodedChars[i]^0x297d8));
                        break;
                    case 1:
                        decoded.append((char)(encodedChars[i]^0x56b13145));
                        break;
                    case 2:
                        decoded.append((char)(encodedChars[i]^0x7c164e5b));
                        break;
                    default:
                        decoded.append((char)(~encodedChars[i]));
                }
            }
            return decoded.toString();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back always leaves for LoginActivity, even when the WebView has pages it could go back
        // to.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intentLogin = new Intent(WebQQLoginActivity.this, LoginActivity.class);
            WebQQLoginActivity.this.startActivity(intentLogin);
            WebQQLoginActivity.this.finish();

            return true;
        }else{
            return super.onKeyDown(keyCode, event);
        }
    }
    @Override
    public void onDestroy() {
        if (mWebView != null) {
            // The WebView is detached from its parent and its children removed before destroy(),
            // so the view tree no longer references the destroyed view.
            ViewGroup view = (ViewGroup) mWebView.getParent();
            if (view != null) {
                view.removeView(mWebView);
            }
            mWebView.removeAllViews();
            mWebView.destroy();
        }
        super.onDestroy();
    }
    /**
     * 启动WebQQLogin的自动登陆线程
     *
     */
    class WebQQLoginRunnable implements Runnable {
        @Override
        public void run() {
            // autoLogin and the result hand-off run on a new thread, not on the handler's thread.
            new Thread(new Runnable(){
                public void run() {
                    // obtainMessage takes a pooled Message whose target is already mHandler, so
                    // sendMessage delivers it to handleMessage.
                    Message msg = mHandler.obtainMessage();
                    conninfo = LoginManager.autoLogin( WebQQLoginActivity.this);
                    // Success maps to 0 and failure to 1, the two cases the handler treats
                    // specially.
                    msg.what = conninfo.isSuccess() ? 0 : 1;
                    mHandler.sendMessage(msg);
                }

                // Same per-position scheme as decodeLoginString, with its own three constants.
                private String decodeThreadString(String encoded) {
                    StringBuilder decoded = new StringBuilder();
                    char[] encodedChars = encoded.toCharArray();
                    for(int i = 0; i < encodedChars.length; i ++){
                        switch(i % 4){
                            case 0:
                                decoded.append((char)(encodedChars[i]^0x3ac24));
                                break;
                            case 1:
                                decoded.append((char)(encodedChars[i]^0x5845b8a7));
                                break;
                            case 2:
                                decoded.append((char)(encodedChars[i]^0xe8b7b673));
                                break;
                            default:
                                decoded.append((char)(~encodedChars[i]));
                        }
                    }
                    return decoded.toString();
                }

            }
            ).start();
        }

        /**
         * Same per-position scheme as decodeLoginString, with its own three constants.
         */
        private String decodeRunnableString(String encoded) {
            StringBuilder decoded = new StringBuilder();
            char[] encodedChars = encoded.toCharArray();
            for(int i = 0; i < encodedChars.length; i ++){
                switch(i % 4){
                    case 0:
                        decoded.append((char)(encodedChars[i]^0x3dbe1));
                        break;
                    case 1:
                        decoded.append((char)(encodedChars[i]^0x5854c0a7));
                        break;
                    case 2:
                        decoded.append((char)(encodedChars[i]^0x1d840c2d));
                        break;
                    default:
                        decoded.append((char)(~encodedChars[i]));
                }
            }
            return decoded.toString();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true lets the options menu show, though no items are added to it.
        return true;
    }

    /**
     * Each character at index i is XORed with a constant picked by i mod 4 for positions 0 to 2
     * and bitwise-complemented at position 3; the cast back to char keeps only the low 16 bits, so
     * only those bits of each constant matter. For example, 0x0041 at index 3 becomes 0xFFBE. The
     * output has the same length as the input.
     */
    private static String decodeLoginString(String encoded) {
        StringBuilder decoded = new StringBuilder();
        char[] encodedChars = encoded.toCharArray();
        for(int i = 0; i < encodedChars.length; i ++){
            switch(i % 4){
                case 0:
                    decoded.append((char)(encodedChars[i]^0x4d23b));
                    break;
                case 1:
                    decoded.append((char)(encodedChars[i]^0x59d29bbf));
                    break;
                case 2:
                    decoded.append((char)(encodedChars[i]^0x7b66486a));
                    break;
                default:
                    decoded.append((char)(~encodedChars[i]));
            }
        }
        return decoded.toString();
    }

    /**
     * Same per-position scheme as decodeLoginString, with its own three constants.
     */
    private static String decodeHandlerString(String encoded) {
        StringBuilder decoded = new StringBuilder();
        char[] encodedChars = encoded.toCharArray();
        for(int i = 0; i < encodedChars.length; i ++){
            switch(i % 4){
                case 0:
                    decoded.append((char)(encodedChars[i]^0x44232));
                    break;
                case 1:
                    decoded.append((char)(encodedChars[i]^0x58740033));
                    break;
                case 2:
                    decoded.append((char)(encodedChars[i]^0x87960b7b));
                    break;
                default:
                    decoded.append((char)(~encodedChars[i]));
            }
        }
        return decoded.toString();
    }
}
