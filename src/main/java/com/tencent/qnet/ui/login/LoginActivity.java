/*
 * Drives the sign-in screen, which offers two routes: a button that opens WebQQLoginActivity in a
 * fresh task, and QQ Connect login through the Tencent SDK. onCreate builds the SDK instance and
 * ends any live session. It then jumps to MainActivity when LoginManager.IS_LOGIN is set, or
 * otherwise tries an automatic login on a worker thread. A manual QQ login returns through
 * onActivityResult into LoginCallBack, which installs the token and open id, stores them with a
 * timestamp and asks for user info. GetUserInfoCallBack saves one profile field into preferences
 * and the app settings, then opens MainActivity.
 */
package com.tencent.qnet.ui.login;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.connect.UserInfo;
import com.tencent.qnet.R;
import com.tencent.qnet.common.SystemUtil;
import com.tencent.qnet.global.GlobalSettings;
import com.tencent.qnet.global.QnetApplication;
import com.tencent.qnet.ui.MainActivity;
import com.tencent.qnet.ui.login.activity.WebQQLoginActivity;
import com.tencent.qnet.ui.login.manager.LoginManager;
import com.tencent.qnet.ui.login.model.ConnInfo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Created in onCreate and then used by the QQ click handler, the automatic-login check and
     * LoginCallBack.
     */
    private Tencent mTencent;
    /**
     * The same listener is passed both to login and to onActivityResultData, so the SDK's login
     * result reaches LoginCallBack.onComplete.
     */
    private LoginCallBack loginCallBack = new LoginCallBack();
    private GetUserInfoCallBack getUserInfoCallBack = new GetUserInfoCallBack();
    private ImageView oaLogin;
    private ImageView qqLogin;


    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results with these two request codes are forwarded to the SDK; any other result
        // goes to the superclass alone.
        if (requestCode == 11101 ||
                requestCode == 10102) {
            Tencent.onActivityResultData(requestCode, resultCode, data, loginCallBack);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        mTencent = Tencent.createInstance(decode("").intern(),
                getApplicationContext(),"");
        // Ending any valid session makes the isSessionValid check in onClick false on the first
        // tap, so tapping the QQ button actually starts a login.
        if(mTencent.isSessionValid()) {
            mTencent.logout(this);
        }
        oaLogin=(ImageView) findViewById(R.id.oalogin);
        qqLogin=(ImageView) findViewById(R.id.qqlogin);

        qqLogin.setOnClickListener(this);
        oaLogin.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent=new Intent();
                intent.setClass(LoginActivity.this, WebQQLoginActivity.class);
                // NEW_TASK with CLEAR_TASK clears the existing task, this activity included, so
                // Back from the web login does not return here.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }

            // Decodes an obfuscated string constant.
            private String decode(String s) {
                StringBuilder builder = new StringBuilder();
                char[] cs = s.toCharArray();
                for (int i = 0; i < cs.length; i++) {
                    switch (i % 4) {
                        case 0:
                            {
                                builder.append((char) (cs[i] ^ 0x3cca7));
                                break;
                            }
                        case 1:
                            {
                                builder.append((char) (cs[i] ^ 0x58496723));
                                break;
                            }
                        case 2:
                            {
                                builder.append((char) (cs[i] ^ 0x1157f7a0));
                                break;
                            }
                        default:
                            {
                                builder.append((char) ~cs[i]);
                                break;
                            }
                    }
                }
                return builder.toString();
            }
        });

        // A set flag skips the login screen entirely. Otherwise the automatic attempt runs on a
        // new thread so that LoginManager.autoLogin does not hold up onCreate.
        if (LoginManager.IS_LOGIN) {
            Intent intent = new Intent();
            intent.setClass(this, MainActivity.class);
            startActivity(intent);
            finish();
        }else{
            new Thread(new AutoLoginRunnable()).start();
        }

        // Any failure while reading or formatting the version is only printed, and the rest of the
        // screen still works without a version label.
        try {
            TextView txtVersion = (TextView) findViewById(R.id.txtVersion);
            PackageInfo packageInfo = SystemUtil.getAppVersionInfo(this);
            txtVersion.setText(String.format(decode("").intern(), packageInfo.versionName));
        }
        catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onClick(View v) {
        if (v.getId()==R.id.qqlogin){
            Log.v(GlobalSettings.LOG_TAG, decode("").intern());
            // No login is started while a session is valid, so taps after a successful login do
            // nothing.
            if (!mTencent.isSessionValid()) {
                mTencent.login(this, decode("").intern(),loginCallBack);
            }
        }
    }

    // Decodes an obfuscated string constant.
    private static String decode(String s) {
        // Maps each character by its index modulo 4. Indices 0 to 2 are XORed with a fixed int and
        // cut to the low 16 bits by the char cast, and index 3 is bitwise complemented; for
        // example, index 6 gives 6 % 4 = 2 and takes the third case. The output always has as many
        // characters as the input.
        StringBuilder builder = new StringBuilder();
        char[] cs = s.toCharArray();
        for (int i = 0; i < cs.length; i++) {
            switch (i % 4) {
                case 0:
                    {
                        builder.append((char) (cs[i] ^ 0x5458d));
                        break;
                    }
                case 1:
                    {
                        builder.append((char) (cs[i] ^ 0x59fccfbd));
                        break;
                    }
                case 2:
                    {
                        builder.append((char) (cs[i] ^ 0x168329ae));
                        break;
                    }
                default:
                    {
                        builder.append((char) ~cs[i]);
                        break;
                    }
            }
        }
        return builder.toString();
    }

    class AutoLoginRunnable implements Runnable {
        @Override
        public void run() {
            // There are three outcomes. A successful ConnInfo hands its result to autoLoginSuccess
            // and closes this screen; failing that, a true isAutoQQConnectLogin opens
            // MainActivity; otherwise nothing happens and the user stays here to log in by hand.
            ConnInfo info =LoginManager.autoLogin(LoginActivity.this);
            if(info.isSuccess()) {
                LoginManager.autoLoginSuccess(LoginActivity.this,info.getResult());
                finish();
            }else if (LoginManager.isAutoQQConnectLogin(LoginActivity.this,mTencent)) {
                startMainActivity();
            }

        }

        // Decodes an obfuscated string constant.
        private String decode(String s) {
            StringBuilder builder = new StringBuilder();
            char[] cs = s.toCharArray();
            for (int i = 0; i < cs.length; i++) {
                switch (i % 4) {
                    case 0:
                        {
                            builder.append((char) (cs[i] ^ 0x5f30c));
                            break;
                        }
                    case 1:
                        {
                            builder.append((char) (cs[i] ^ 0x5a371105));
                            break;
                        }
                    case 2:
                        {
                            builder.append((char) (cs[i] ^ 0x3da6f4c0));
                            break;
                        }
                    default:
                        {
                            builder.append((char) ~cs[i]);
                            break;
                        }
                }
            }
            return builder.toString();
        }
    }

    class LoginCallBack implements IUiListener {

        @Override
        public void onComplete(Object o) {
            Log.v(GlobalSettings.LOG_TAG, decode("").intern());
            JSONObject json;
            try {
                // Parsing and each getString throw JSONException on malformed text or a missing
                // key. The catch then skips every later step, so user info is never requested and
                // MainActivity is not opened.
                json = new JSONObject(o.toString());
                // Token and open id are set on mTencent before getQQToken is read below, so the
                // UserInfo request carries the credentials just received.
                mTencent.setAccessToken(json.getString(decode("").intern()),
                        decode("").intern());
                mTencent.setOpenId(json.getString(decode("").intern()));
                SharedPreferences shared =getSharedPreferences(decode("").intern(), 0);
                SharedPreferences.Editor editor = shared.edit();
                editor.putString(decode("").intern(), json.getString(decode("").intern()));
                editor.putString(decode("").intern(), json.getString(decode("").intern()));
                // Alongside the two response values, the write time in milliseconds since the
                // epoch is stored; commit writes synchronously on the calling thread.
                editor.putLong(decode("").intern(),System.currentTimeMillis());
                editor.commit();
                UserInfo userInfo = new UserInfo(LoginActivity.this, mTencent.getQQToken());
                userInfo.getUserInfo(getUserInfoCallBack);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onError(UiError uiError) {
            // Errors and cancellation are only logged and no screen change follows, so the user
            // can tap the QQ button again.
            Log.e(GlobalSettings.LOG_TAG, decode("").intern());
        }

        @Override
        public void onCancel() {
            Log.v(GlobalSettings.LOG_TAG, decode("").intern());
        }

        // Decodes an obfuscated string constant.
        private String decode(String s) {
            // Every decode call inside LoginCallBack resolves to this method, which shadows the
            // outer static one. It uses the same index-modulo-4 scheme with its own three XOR
            // constants.
            StringBuilder builder = new StringBuilder();
            char[] cs = s.toCharArray();
            for (int i = 0; i < cs.length; i++) {
                switch (i % 4) {
                    case 0:
                        {
                            builder.append((char) (cs[i] ^ 0x26339));
                            break;
                        }
                    case 1:
                        {
                            builder.append((char) (cs[i] ^ 0x56a1aa3e));
                            break;
                        }
                    case 2:
                        {
                            builder.append((char) (cs[i] ^ 0x4714dbbe));
                            break;
                        }
                    default:
                        {
                            builder.append((char) ~cs[i]);
                            break;
                        }
                }
            }
            return builder.toString();
        }
    }

    class GetUserInfoCallBack implements IUiListener {
        @Override
        public void onComplete(Object o) {
            Log.v(GlobalSettings.LOG_TAG, decode("").intern());
            JSONObject json;
            try {
                json = new JSONObject(o.toString());
                // The profile field is stored only when the response contains the checked key;
                // otherwise nothing is saved, but MainActivity still opens below.
                if (json.has(decode("").intern())) {
                    Log.v(GlobalSettings.LOG_TAG, decode("").intern()+json.getString(decode("").intern()));
                    SharedPreferences shared =getSharedPreferences(decode("").intern(), 0);
                    SharedPreferences.Editor editor = shared.edit();
                    editor.putString(decode("").intern(), json.getString(decode("").intern()));
                    editor.commit();

                    QnetApplication app = (QnetApplication) QnetApplication.getContext();
                    // The value is read back from the preferences just committed and copied into
                    // the application's settings with apply, which writes asynchronously.
                    app.getmSetting().edit().putString(decode("").intern(),shared.getString(decode("").intern(),"")).apply();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Reached whether the key was present, absent or a JSONException was caught, so a
            // completed user-info request always leads to MainActivity.
            startMainActivity();
        }

        @Override
        public void onError(UiError uiError) {
            // As in LoginCallBack, failure is only logged. The token stored earlier stays in
            // preferences, but MainActivity is not opened.
            Log.e(GlobalSettings.LOG_TAG, decode("").intern());
        }

        @Override
        public void onCancel() {
            Log.v(GlobalSettings.LOG_TAG, decode("").intern());
        }

        // Decodes an obfuscated string constant.
        private String decode(String s) {
            // Shadows the outer decode for every call in this class, using the same index-modulo-4
            // scheme with different constants.
            StringBuilder builder = new StringBuilder();
            char[] cs = s.toCharArray();
            for (int i = 0; i < cs.length; i++) {
                switch (i % 4) {
                    case 0:
                        {
                            builder.append((char) (cs[i] ^ 0x2d66e));
                            break;
                        }
                    case 1:
                        {
                            builder.append((char) (cs[i] ^ 0x56cb8f0b));
                            break;
                        }
                    case 2:
                        {
                            builder.append((char) (cs[i] ^ 0xe0ed980d));
                            break;
                        }
                    default:
                        {
                            builder.append((char) ~cs[i]);
                            break;
                        }
                }
            }
            return builder.toString();
        }
    }

    /**
     * Finishing right after startActivity keeps this screen off the back stack. Both
     * GetUserInfoCallBack and the automatic-login thread call this method.
     */
    public void startMainActivity(){
        Intent intent = new Intent();
        intent.setClass(this, MainActivity.class);
        startActivity(intent);
        finish();
    }
}
