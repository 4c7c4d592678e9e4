/*
 * Handles login against a server over HttpURLConnection and keeps the resulting state in the
 * application's SharedPreferences plus the static IS_LOGIN flag. A manual login runs sendRequest
 * with redirects handled by hand: it walks redirect hops until a cookie header yields a session,
 * stores it with setCookie under the login type, then calls autoLogin. autoLogin repeats the
 * request with the cookie that getLoginCookie reads back and turns the JSON reply into a ConnInfo.
 * autoLoginSuccess unpacks a reply into settings and opens MainActivity, and logOut blanks stored
 * entries. Helpers download and round an avatar bitmap and restore a saved Tencent session.
 */
package com.tencent.qnet.ui.login.manager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import com.tencent.qnet.R;
import com.tencent.qnet.global.GlobalSettings;
import com.tencent.qnet.global.QnetApplication;
import com.tencent.qnet.ui.MainActivity;
import com.tencent.qnet.ui.login.model.ConnInfo;
import com.tencent.qnet.ui.login.model.CookieInfo;
import com.tencent.qnet.ui.login.util.ServerConfig;
import com.tencent.tauth.Tencent;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every method and field is static, so callers use the class without an instance even though it
 * extends Activity.
 */
public class LoginManager extends Activity {
    /**
     * Milliseconds, applied as both connect and read timeout on each login connection; the avatar
     * download sets only the read timeout.
     */
    private static final int TIMEOUT = 10000;
    /**
     * In-memory login state, set true by autoLoginSuccess and false by logOut; it is not
     * persisted, so it starts false in each new process.
     */
    public static boolean IS_LOGIN = false;

    public LoginManager() {
    }

    @SuppressLint({"UseValueOf"})
    public static void autoLoginSuccess(Context context, String response) {
        // Each put below uses its own editor and apply(), so entries written before a
        // JSONException stay stored while later ones are skipped.
        try {
            // The reply must hold a nested object, and the array at 52 is taken from inside that
            // object, not from the top level.
            JSONObject jSONObject = new JSONObject(response).getJSONObject(decodeString("").intern());
            JSONArray jSONArray = jSONObject.getJSONArray(decodeString("").intern());
            ((QnetApplication) QnetApplication.getContext()).getmSetting().edit().putString(decodeString("").intern(), jSONObject.getString(decodeString("").intern())).apply();
            ((QnetApplication) QnetApplication.getContext()).getmSetting().edit().putString(decodeString("").intern(), jSONObject.getString(decodeString("").intern())).apply();
            ((QnetApplication) QnetApplication.getContext()).getmSetting().edit().putString(decodeString("").intern(), jSONObject.getString(decodeString("").intern())).apply();
            SharedPreferences mSetting = ((QnetApplication) QnetApplication.getContext()).getmSetting();
            String key = decodeString("").intern();
            // The value read here is not used by anything below.
            mSetting.getInt(key, 0);
            ((QnetApplication) QnetApplication.getContext()).getmSetting().edit().putString(decodeString("").intern(), jSONArray.toString()).apply();
            ((QnetApplication) QnetApplication.getContext()).getmSetting().edit().putBoolean(decodeString("").intern(), jSONObject.getBoolean(decodeString("").intern())).apply();
            ((QnetApplication) QnetApplication.getContext()).getmSetting().edit().putBoolean(decodeString("").intern(), false).apply();
        } catch (JSONException e) {
            // The exception is only logged; control falls through to the lines after the catch.
            Log.e(GlobalSettings.LOG_TAG, decodeString("").intern() + e.toString());
        }
        // Runs whether or not parsing succeeded, so IS_LOGIN becomes true and MainActivity opens
        // even for a reply that failed to parse.
        IS_LOGIN = true;
        context.startActivity(new Intent(context, MainActivity.class));
    }

    public static ConnInfo autoLogin(Context context) {
        // With isAutoLogin true, sendRequest replaces both its cookie and URL arguments, so the
        // values passed here are overwritten and their order has no effect.
        return sendRequest(decodeString("").intern(), getLoginCookie(), context, 0, true);
    }

    /**
     * Stores the login type first, then the cookie and session id under keys chosen by that type;
     * getLoginCookie relies on the same type key to pick which cookie to return.
     */
    public static void setCookie(CookieInfo cookieInfo, int loginType) {
        SharedPreferences mSetting = ((QnetApplication) QnetApplication.getContext()).getmSetting();
        // The type is written before the switch, so an unknown type is still saved even though no
        // cookie is stored for it.
        mSetting.edit().putInt(decodeString("").intern(), loginType).apply();
        switch (loginType) {
            case ServerConfig.QQLOGIN:
                // commit() writes synchronously, so the cookie is on disk before sendRequest goes
                // on to autoLogin, which reads it back at once.
                mSetting.edit().putString(decodeString("").intern(), cookieInfo.getLoginCookie()).commit();
                mSetting.edit().putString(decodeString("").intern(), cookieInfo.getSessionId()).commit();
                break;
            case ServerConfig.OALOGIN:
                mSetting.edit().putString(decodeString("").intern(), cookieInfo.getLoginCookie()).commit();
                mSetting.edit().putString(decodeString("").intern(), cookieInfo.getSessionId()).commit();
                break;
            default:
                Log.e(GlobalSettings.LOG_TAG, decodeString("").intern());
                break;
        }
    }

    public static void logOut(Context context) {
        // Clears the in-memory flag first, then blanks six string entries and resets one int entry
        // to 0 in the application settings.
        IS_LOGIN = false;
        ((QnetApplication) QnetApplication.getContext()).getmSetting().edit().putString(decodeString("").intern(), "").apply();
        ((QnetApplication) QnetApplication.getContext()).getmSetting().edit().putString(decodeString("").intern(), "").apply();
        ((QnetApplication) QnetApplication.getContext()).getmSetting().edit().putInt(decodeString("").intern(), 0).apply();
        ((QnetApplication) QnetApplication.getContext()).getmSetting().edit().putString(decodeString("").intern(), "").apply();
        ((QnetApplication) QnetApplication.getContext()).getmSetting().edit().putString(decodeString("").intern(), "").apply();
        ((QnetApplication) QnetApplication.getContext()).getmSetting().edit().putString(decodeString("").intern(), "").apply();
        ((QnetApplication) QnetApplication.getContext()).getmSetting().edit().putString(decodeString("").intern(), "").apply();
        // A separate named preferences file, opened in private mode (0); its two strings and one
        // long are cleared and committed together in one synchronous write.
        SharedPreferences.Editor edit = context.getSharedPreferences(decodeString("").intern(), 0).edit();
        edit.putString(decodeString("").intern(), "");
        edit.putString(decodeString("").intern(), "");
        // A saved time of 0 makes isAutoQQConnectLogin treat the time as expired if this is the
        // file it reads, since the elapsed time then exceeds its window.
        edit.putLong(decodeString("").intern(), 0L);
        edit.commit();
    }

    public static String getLoginCookie() {
        SharedPreferences mSetting = ((QnetApplication) QnetApplication.getContext()).getmSetting();
        // A type that was never stored reads as 0 and goes to whichever case matches 0, or else to
        // the default branch.
        switch (mSetting.getInt(decodeString("").intern(), 0)) {
            case ServerConfig.QQLOGIN:
                return mSetting.getString(decodeString("").intern(), "");
            case ServerConfig.OALOGIN:
                return mSetting.getString(decodeString("").intern(), "");
            default:
                Log.e(GlobalSettings.LOG_TAG, decodeString("").intern());
                // An empty cookie is returned rather than null, so callers can put it straight
                // into a request header.
                return "";
        }
    }

    /**
     * A null cookieInfo gets a fresh CookieInfo, so the result is never null; a null header throws
     * NullPointerException from split.
     */
    public static CookieInfo parseCookie(String header, CookieInfo cookieInfo) {
        CookieInfo info = cookieInfo == null ? new CookieInfo() : cookieInfo;
        String[] split = header.split(decodeString("").intern());
        int length = split.length;
        for (int i = 0; i < length; i++) {
            // Trimming and lowercasing are used only for matching; the untrimmed original piece is
            // what gets stored.
            String trim = split[i].trim().toLowerCase(Locale.getDefault());
            if (trim.startsWith(decodeString("").intern()) && !trim.contains(decodeString("").intern())) {
                // Each matching piece overwrites the session id, so when several match, the last
                // one wins.
                info.setSessionId(split[i] + decodeString("").intern());
            }
        }
        return info;
    }

    public static ConnInfo sendRequest(String cookie, String urlString, Context context, int loginType, boolean isAutoLogin) {
        if (isAutoLogin) {
            urlString = decodeString("").intern();
            // Auto-login always uses the stored cookie and a fixed URL, ignoring the caller's
            // values.
            cookie = getLoginCookie();
        }
        ConnInfo connInfo = new ConnInfo();
        try {
            URL url = new URL(urlString);
            CookieInfo cookieInfo = new CookieInfo();
            String response = "";
            HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setRequestMethod(decodeString("").intern());
            httpURLConnection.setReadTimeout(TIMEOUT);
            httpURLConnection.setConnectTimeout(TIMEOUT);
            if (!isAutoLogin) {
                // Manual login turns off automatic redirects so each hop's headers can be
                // inspected for a cookie; auto-login keeps the default redirect behaviour.
                httpURLConnection.setInstanceFollowRedirects(false);
            }
            httpURLConnection.setRequestProperty(decodeString("").intern(), decodeString("").intern());
            httpURLConnection.setRequestProperty(decodeString("").intern(), cookie);
            httpURLConnection.setRequestProperty(decodeString("").intern(), decodeString("").intern());
            httpURLConnection.connect();
            int responseCode = httpURLConnection.getResponseCode();
            // A non-200 code sets an error result and disconnects, but execution carries on to the
            // branches below.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                Log.e(GlobalSettings.LOG_TAG, decodeString("").intern() + responseCode);
                httpURLConnection.disconnect();
                connInfo.setResult(decodeString("").intern());
            }
            if (!isAutoLogin) {
                // Follow redirects by hand until a session cookie shows up.
                while (true) {
                    if (httpURLConnection.getHeaderFields() != null) {
                        // Only the first header whose name matches, ignoring case, is parsed;
                        // every value of that header is fed through parseCookie into the same
                        // cookieInfo.
                        for (Map.Entry<String, List<String>> entry : httpURLConnection.getHeaderFields().entrySet()) {
                            String headerName = entry.getKey();
                            if (headerName != null && headerName.equalsIgnoreCase(decodeString("").intern())) {
                                for (String headerValue : entry.getValue()) {
                                    cookieInfo = parseCookie(headerValue, cookieInfo);
                                }
                                break;
                            }
                        }
                    }
                    if (cookieInfo == null || !cookieInfo.hasCookie()) {
                        // Without a session yet, the Location header gives the next hop; when it
                        // is missing the loop ends and the body of the current response is read as
                        // JSON.
                        String location = httpURLConnection.getHeaderField(decodeString("").intern());
                        if (location == null) {
                            break;
                        }
                        httpURLConnection.disconnect();
                        // Each new hop sends the cookie argument the method started with, not any
                        // cookie parsed from earlier hops.
                        httpURLConnection = (HttpURLConnection) new URL(location).openConnection();
                        httpURLConnection.setRequestMethod(decodeString("").intern());
                        httpURLConnection.setRequestProperty(decodeString("").intern(), decodeString("").intern());
                        httpURLConnection.setReadTimeout(TIMEOUT);
                        httpURLConnection.setConnectTimeout(TIMEOUT);
                        httpURLConnection.setInstanceFollowRedirects(false);
                        httpURLConnection.setRequestProperty(decodeString("").intern(), cookie);
                        httpURLConnection.connect();
                    } else {
                        // Once a session appears, it is stored under loginType and the method
                        // returns autoLogin's result, so a successful manual login ends with an
                        // auto-login request.
                        setCookie(cookieInfo, loginType);
                        return autoLogin(context);
                    }
                }
                InputStreamReader inputStreamReader = new InputStreamReader(httpURLConnection.getInputStream());
                BufferedReader reader = new BufferedReader(inputStreamReader);
                while (true) {
                    String line = reader.readLine();
                    if (line == null) {
                        break;
                    }
                    // Lines are joined with a separator after each one, and the trailing one is
                    // removed by trim() below.
                    response = response + line + decodeString("").intern();
                }
                String body = response.trim();
                inputStreamReader.close();
                httpURLConnection.disconnect();
                JSONObject jSONObject = new JSONObject(body);
                // This path builds its result from one string field of the reply and leaves the
                // success flag unset.
                connInfo.setResult(decodeString("").intern() + jSONObject.getString(decodeString("").intern()));
                return connInfo;
            }
            InputStreamReader inputStreamReader = new InputStreamReader(httpURLConnection.getInputStream());
            BufferedReader reader = new BufferedReader(inputStreamReader);
            while (true) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                }
                response = response + line + decodeString("").intern();
            }
            String body = response.trim();
            inputStreamReader.close();
            httpURLConnection.disconnect();
            // Only a body with the expected prefix is parsed as JSON; anything else is treated as
            // a failure.
            if (body.startsWith(decodeString("").intern())) {
                JSONObject jSONObject = new JSONObject(body);
                connInfo.setSuccess(jSONObject.getInt(decodeString("").intern()) == 1);
                // On success the whole body is kept as the result so autoLoginSuccess-style
                // callers can parse it; on failure only the message field is kept.
                connInfo.setResult(!connInfo.isSuccess() ? jSONObject.getString(decodeString("").intern()) : body);
            } else {
                connInfo.setSuccess(false);
                // A 302 here gets its own result text, separate from the generic text that is
                // followed by the numeric code.
                if (httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP) {
                    connInfo.setResult(decodeString("").intern());
                } else {
                    connInfo.setResult(decodeString("").intern() + httpURLConnection.getResponseCode());
                }
            }
            // The status code and message are recorded only on the auto-login path that reaches
            // this point; the manual-login returns skip them.
            connInfo.setCode(httpURLConnection.getResponseCode());
            connInfo.setCodeDescription(httpURLConnection.getResponseMessage());
            return connInfo;
        } catch (Exception e) {
            // Any exception, including malformed URLs, I/O errors and missing JSON fields, lands
            // here; success is not set, so it keeps the value ConnInfo starts with.
            connInfo.setResult(decodeString("").intern());
            Log.e(GlobalSettings.LOG_TAG, decodeString("").intern() + e.toString());
        }
        return connInfo;
    }

    public static Bitmap getBitMapByUrl(String str) {
        // Only a string starting with two slashes gets a prefix; null, shorter and other strings
        // pass through unchanged, and null then fails in new URL and reaches the catch.
        String url = (str == null || str.length() < 2 || str.charAt(0) != '/' || str.charAt(1) != '/') ? str : decodeString("").intern() + str;
        try {
            HttpURLConnection httpURLConnection = (HttpURLConnection) new URL(url).openConnection();
            httpURLConnection.setDoInput(true);
            httpURLConnection.setReadTimeout(TIMEOUT);
            httpURLConnection.connect();
            // A non-200 reply returns null, not the default avatar; only exceptions fall back to
            // it.
            if (HttpURLConnection.HTTP_OK != httpURLConnection.getResponseCode()) {
                return null;
            }
            InputStream inputStream = httpURLConnection.getInputStream();
            // decodeStream returns null when the bytes are not a decodable image, so a 200 reply
            // can still yield null.
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
            return bitmap;
        } catch (Exception e) {
            // Any failure returns the bundled default head image, and null is returned only if
            // that resource cannot be decoded either.
            Bitmap defaultBitmap = BitmapFactory.decodeResource(QnetApplication.getContext().getResources(), R.drawable.head_default1);
            if (defaultBitmap != null) {
                return defaultBitmap;
            }
            Log.e(GlobalSettings.LOG_TAG, decodeString("").intern() + e.toString());
            return null;
        }
    }

    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, float radius) {
        // A null input returns null at once, so the result of getBitMapByUrl can be passed in
        // directly.
        if (bitmap == null) {
            return null;
        }
        Bitmap output = null;
        try {
            output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);
            Paint paint = new Paint();
            Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            RectF rectF = new RectF(rect);
            paint.setAntiAlias(true);
            // Clears the new ARGB_8888 canvas to fully transparent so the area outside the rounded
            // shape stays see-through.
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(-12434878);
            // Draws the rounded shape as a mask; with SRC_IN only the mask's alpha matters, not
            // its colour.
            canvas.drawRoundRect(rectF, radius, radius, paint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            // SRC_IN keeps source pixels only where the mask was drawn, which cuts the corners;
            // the input bitmap itself is left unchanged.
            canvas.drawBitmap(bitmap, rect, rect, paint);
        } catch (OutOfMemoryError e) {
            Log.e(GlobalSettings.LOG_TAG, decodeString("").intern() + e.toString());
        }
        // After an OutOfMemoryError this is null if createBitmap failed, or a partly drawn bitmap
        // if a later step failed.
        return output;
    }

    public static boolean isAutoQQConnectLogin(Context context, Tencent tencent) {
        Log.v(GlobalSettings.LOG_TAG, decodeString("").intern());
        SharedPreferences sharedPreferences = context.getSharedPreferences(decodeString("").intern(), 0);
        String openId = sharedPreferences.getString(decodeString("").intern(), "");
        String accessToken = sharedPreferences.getString(decodeString("").intern(), "");
        long savedTime = sharedPreferences.getLong(decodeString("").intern(), 0);
        long currentTimeMillis = System.currentTimeMillis();
        Log.v(GlobalSettings.LOG_TAG, decodeString("").intern() + currentTimeMillis + decodeString("").intern() + savedTime);
        // 604800000 ms is 7 × 24 × 3600 × 1000, seven days; a missing time reads as 0, so elapsed
        // time is far beyond the window and the method returns false.
        if (currentTimeMillis - savedTime > 604800000L) {
            return false;
        }
        // Credentials are applied only when both saved values are non-empty; otherwise the session
        // already held by the Tencent object is checked as it is.
        if (!(openId.equals("") || accessToken.equals(""))) {
            tencent.setOpenId(openId);
            tencent.setAccessToken(accessToken, decodeString("").intern());
        }
        if (tencent.isSessionValid()) {
            Log.v(GlobalSettings.LOG_TAG, decodeString("").intern());
            ((QnetApplication) QnetApplication.getContext()).getmSetting().edit().putString(decodeString("").intern(), sharedPreferences.getString(decodeString("").intern(), "")).apply();
            return true;
        }
        Log.v(GlobalSettings.LOG_TAG, decodeString("").intern());
        return false;
    }

    // Decodes an encoded string literal with a per-position character key.
    private static String decodeString(String str) {
        StringBuilder stringBuilder = new StringBuilder();
        char[] chars = str.toCharArray();
        int length = chars.length;
        for (int i = 0; i < length; i++) {
            // The key repeats every four characters: positions 0, 4, 8 use the first rule,
            // positions 1, 5, 9 the second, and so on.
            switch (i % 4) {
                case 0:
                    // XOR on a char gives an int, and the cast keeps only its low 16 bits, so the
                    // upper bits of each constant never reach the output.
                    stringBuilder.append((char) (chars[i] ^ 0x26041));
                    break;
                case 1:
                    stringBuilder.append((char) (chars[i] ^ 0x56a14068));
                    break;
                case 2:
                    stringBuilder.append((char) (chars[i] ^ 0x46ebeeb2));
                    break;
                default:
                    // Every fourth position is bitwise complemented instead; like XOR, applying
                    // the same step twice gives back the original character.
                    stringBuilder.append((char) ~chars[i]);
                    break;
            }
        }
        return stringBuilder.toString();
    }
}
