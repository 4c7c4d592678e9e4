/*
 * Shows the stored details of the signed-in user and offers logout. onCreate wires the logout
 * button to LoginManager.logOut, a return to LoginActivity and finish, then calls showUserInfo.
 * showUserInfo reads five values from the application's settings plus LoginManager.getLoginCookie
 * and joins them into one text. It then loads the avatar on a background thread and hands the
 * rounded bitmap back to the UI thread with runOnUiThread.
 */
package com.tencent.qnet.ui.login.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.qnet.R;
import com.tencent.qnet.global.QnetApplication;
import com.tencent.qnet.ui.login.LoginActivity;
import com.tencent.qnet.ui.login.manager.LoginManager;
import com.tencent.qnet.ui.login.util.ServerConfig;

public class WetestMainActivity extends AppCompatActivity {

    private TextView text;
    private Button loginOut;
    private ImageView userPic;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wetest_main);
        text =(TextView)findViewById(R.id.text);
        loginOut = (Button)findViewById(R.id.logout);
        userPic = (ImageView)findViewById(R.id.user_pic);
        loginOut.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Logout runs before LoginActivity starts, so the login screen opens with the
                // stored session already cleared by LoginManager.
                LoginManager.logOut(WetestMainActivity.this);
                Intent intent = new Intent();
                intent.setClass(WetestMainActivity.this,LoginActivity.class);
                startActivity(intent);
                finish();
            }

            // Same per-position scheme as decodeMainString, with its own three constants.
            private String decodeLogoutString(String encoded) {
                StringBuilder decoded = new StringBuilder();
                char[] encodedChars = encoded.toCharArray();
                for(int i = 0; i < encodedChars.length; i ++){
                    switch(i % 4){
                        case 0:
                            decoded.append((char)(encodedChars[i]^0x20d85));
                            break;
                        case 1:
                            decoded.append((char)(encodedChars[i]^0x568495c3));
                            break;
                        case 2:
                            decoded.append((char)(encodedChars[i]^0xdef0ff7a));
                            break;
                        default:
                            decoded.append((char)(~encodedChars[i]));
                    }
                }
                return decoded.toString();
            }
        });
        showUserInfo();
    }
    /**
     * 读取登陆成功后的用户信息
     */
    public void showUserInfo() {
        // Missing settings fall back to an empty string, or to 0 for the login type, so the text
        // is built even when nothing is stored.
        String nick = ((QnetApplication) QnetApplication.getContext()).getmSetting().getString(decodeMainString("").intern(), "");
        String uin = ((QnetApplication) QnetApplication.getContext()).getmSetting().getString(decodeMainString("").intern(), "");
        String pic = ((QnetApplication) QnetApplication.getContext()).getmSetting().getString(decodeMainString("").intern(), "");
        int loginType = ((QnetApplication) QnetApplication.getContext()).getmSetting().getInt(decodeMainString("").intern(), 0);
        String skey = ((QnetApplication) QnetApplication.getContext()).getmSetting().getString(decodeMainString("").intern(), "");
        String loginCookies = LoginManager.getLoginCookie();

        // The login-type label is picked by comparing loginType with ServerConfig.OALOGIN; any
        // other value gets the second label.
        String info = decodeMainString("").intern() + nick +
                decodeMainString("").intern() + uin +
                decodeMainString("").intern() +
                ((loginType == ServerConfig.OALOGIN) ? decodeMainString("").intern() : decodeMainString("").intern()) +
                decodeMainString("").intern() + pic +
                decodeMainString("").intern() + skey +
                decodeMainString("").intern() + loginCookies;
        text.setText(info);
        // the picture is fetched off the UI thread, then shown on it
        new Thread() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                // An empty picture address skips the network fetch entirely.
                if (!pic.equals("")) {
                    bitmap = LoginManager.getBitMapByUrl(pic);
                }
                // Both the empty-address case and a fetch that returned null fall back to the
                // bundled default head image.
                if (bitmap == null) {
                    bitmap = BitmapFactory.decodeResource(QnetApplication.getContext().getResources(),
                            R.drawable.head_default1);
                }
                // The corner radius is 90.0f, passed as-is to getRoundedCornerBitmap.
                final Bitmap rounded = LoginManager.getRoundedCornerBitmap(bitmap, 90.0f);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A null result leaves the ImageView showing whatever the layout set.
                        if (rounded != null) {
                            userPic.setImageBitmap(rounded);
                        }
                    }
                });
            }
        }.start();

    }

    /**
     * Each character at index i is XORed with a constant picked by i mod 4 for positions 0 to 2
     * and bitwise-complemented at position 3, keeping the low 16 bits; the output has the input's
     * length.
     */
    private static String decodeMainString(String encoded) {
        StringBuilder decoded = new StringBuilder();
        char[] encodedChars = encoded.toCharArray();
        for(int i = 0; i < encodedChars.length; i ++){
            switch(i % 4){
                case 0:
                    decoded.append((char)(encodedChars[i]^0x49714));
                    break;
                case 1:
                    decoded.append((char)(encodedChars[i]^0x59c23a23));
                    break;
                case 2:
                    decoded.append((char)(encodedChars[i]^0x461bf577));
                    break;
                default:
                    decoded.append((char)(~encodedChars[i]));
            }
        }
        return decoded.toString();
    }
}
