/*
 * Static helpers for the backend server. The host and URL prefix depend on
 * QnetApplication.ReleaseMode(). HttpProcessor.httpGet returns a map of response fields, which is
 * checked for a status field equal to HTTP_RESP_SUCCESS before its value field is read. httpPost
 * sends JSON bodies and returns an HTTP status code. getIPArrFromHost resolves the host into
 * integer addresses, and the two report methods send user and session details read from
 * GlobalSettings and AppProxyManager.
 */
package com.tencent.qnet.global;

import android.net.Uri;
import android.util.Log;

import com.google.gson.JsonObject;
import com.tencent.qnet.common.HttpProcessor;
import com.tencent.qnet.common.SystemUtil;
import com.tencent.qnet.tcpip.CommonMethods;
import com.tencent.qnet.ui.AppInfo;
import com.tencent.qnet.ui.AppProxyManager;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;

public class ServerHelper {
    private static final String NORMAL_SERVER_HOST = "";
    private static final String TEST_SERVER_HOST = "";

    /**
     * Not assigned in this class; it has the same shape as the array that getIPArrFromHost
     * returns.
     */
    public static int[] QNET_SERVER_IP;

    /**
     * Fills a format template with the host. Release mode selects the first template and host
     * pair, and the other mode selects the second pair.
     */
    public static String getServerUrlPrefix() {
        return QnetApplication.ReleaseMode() ? String.format(decodeString("").intern(),
                decodeString("").intern()) : String.format(decodeString("").intern(),
                decodeString("").intern());
    }

    /**
     * Returns null when the name cannot be resolved or resolves to no addresses. Otherwise it
     * returns one int per address, in the resolver's order; for example, a host with two records
     * gives an array of length 2.
     */
    public static int[] getIPArrFromHost() {
        int[] ipArr = null;
        try {
            InetAddress addresses[] = InetAddress.getAllByName(ServerHelper.getServerHost());
            if(addresses!=null&&addresses.length>0) {
                ipArr = new int[addresses.length];
                for(int i = 0; i < addresses.length; i++) {
                    int ipInt = CommonMethods.ipStringToInt(addresses[i].getHostAddress());
                    ipArr[i] = ipInt;
                }
            }
        } catch (UnknownHostException  e) {
            Log.e(GlobalSettings.LOG_TAG,decodeString("").intern()+e.getMessage());
        }
        return ipArr;
    }

    public static String getServerHost() {
        return QnetApplication.ReleaseMode() ? decodeString("").intern() :
                decodeString("").intern();
    }

    /**
     * Returns the server's value field only when the status field matches HTTP_RESP_SUCCESS. It
     * returns null for a non-success status, a missing status, or a missing value field.
     */
    public static String  QueryVersionUpdate(String  version) {
        String  ver = null;
        // Encodes the version before it is appended to the URL, so reserved characters cannot
        // break the query; for example, "1.0 beta" becomes "1.0%20beta".
        version = Uri.encode(version);
        HashMap<String, String> data = HttpProcessor.httpGet(
                ServerHelper.getServerUrlPrefix() + decodeString("").intern()
                        + version, true);

        if (data.containsKey(decodeString("").intern())) {
            if (data.get(decodeString("").intern()) != null
                    && data.get(decodeString("").intern())
                    .trim()
                    .equals(QnetGlobalDefine.QNET_HTTP_RESP_TYPE.HTTP_RESP_SUCCESS
                            .toString())) {

                // A success status without the value field falls through to the final return null
                // without logging.
                if (data.containsKey(decodeString("").intern())) {
                    ver = data.get(decodeString("").intern());
                    return ver;
                }

            } else {

                Log.e(GlobalSettings.LOG_TAG,decodeString("").intern());
                return null;
            }
        }
        return null;
    }

    /**
     * Builds a JSON body and posts it. The body holds the stored user name, the package name and
     * label of the proxied app (both empty when no app is selected), the start type, and the pcap
     * flag. Every exception is caught and printed, so callers never see a failure.
     */
    public static void reportStartInfo(String startType) {

        try {


            String username = GlobalSettings.getInstance().getUserName();
            String proxy_app_label = "";
            String proxy_app_package_name = "";
            AppInfo app = AppProxyManager.Instance.getProxyApp();
            if(app!=null) {
                proxy_app_label = app.getAppLabel();
                proxy_app_package_name = app.getPkgName();
            }
            // Replacing null with an empty string makes Gson write a string rather than a JSON
            // null.
            if (startType == null) {
                startType = "";
            }

            String urlStr = String.format(decodeString("").intern(),ServerHelper.getServerUrlPrefix());

            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty(decodeString("").intern(),
                    username);
            jsonObject.addProperty(decodeString("").intern(),
                    proxy_app_package_name);
            jsonObject.addProperty(decodeString("").intern(),
                    proxy_app_label);
            jsonObject.addProperty(decodeString("").intern(), startType);
            // Sent as the number 1 or 0, not as a boolean.
            jsonObject.addProperty(decodeString("").intern(),
                    GlobalSettings.getInstance().dumpPcap() ? 1 : 0);

            // 取得HTTP response
            int result = HttpProcessor.httpPost(urlStr, jsonObject.toString());
            Log.v(GlobalSettings.LOG_TAG,decodeString("").intern()+result);

            // Any status other than 200 is only logged; nothing is retried.
            if (result != HttpURLConnection.HTTP_OK) {
                Log.e(GlobalSettings.LOG_TAG,decodeString("").intern());
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns 0 when the map is null, when the status is missing or not a success, or when the
     * version field is missing. Whitespace is trimmed before parsing, so " 12 " gives 12.
     */
    public static int getQnetMinVersion() {
        int minver = 0;
        HashMap<String, String> data = HttpProcessor.httpGet(ServerHelper
                .getServerUrlPrefix()
                + decodeString("").intern());

        if (data != null && data.containsKey(decodeString("").intern())) {
            String val = data.get(decodeString("").intern());

            if (val != null
                    && val.trim().equals(QnetGlobalDefine.QNET_HTTP_RESP_TYPE.HTTP_RESP_SUCCESS.toString())) {
                if (data.containsKey(decodeString("").intern())) {
                    String version = data.get(decodeString("").intern()).trim();
                    try {
                        // If parsing fails, for example on "abc", minver stays 0 and the method
                        // still returns it after logging.
                        minver = Integer.parseInt(version.trim());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Log.i(GlobalSettings.LOG_TAG,decodeString("").intern()+version);
                    return minver;
                }
            }
        }

        Log.e(GlobalSettings.LOG_TAG,decodeString("").intern());
        return 0;
    }

    /**
     * Returns true only when the POST gets HTTP 200.
     */
    public static boolean reportUserInfo(String username, String imeiid, String versionName) {
        boolean success = false;
        String android_os_version = "";
        String android_phone_model = "";

        // A failure to read system information leaves the OS version and model as empty strings,
        // so the report is still sent.
        try {
            android_os_version = SystemUtil.getSystemVersion();
            android_phone_model = SystemUtil.getSystemModel();
        } catch(Exception e){
            Log.e(GlobalSettings.LOG_TAG,decodeString("").intern()+e.getMessage());
        }

        try {
            JsonObject jsonObject = new JsonObject();

            jsonObject.addProperty(decodeString("").intern(), username);
            jsonObject.addProperty(decodeString("").intern(), versionName);
            jsonObject.addProperty(decodeString("").intern(),android_os_version);
            jsonObject.addProperty(decodeString("").intern(),android_phone_model);

            // 取得HTTP response
            int result = HttpProcessor.httpPost(ServerHelper.getServerUrlPrefix()
                    + decodeString("").intern(), jsonObject.toString());
            // Any exception while building or posting the body leaves success false.
            if (result == HttpURLConnection.HTTP_OK)
                success = true;
        } catch (Exception ex) {
            Log.e(GlobalSettings.LOG_TAG,decodeString("").intern()+ex.getMessage());
        }

        if (!success) {
            Log.e(GlobalSettings.LOG_TAG,decodeString("").intern());
        }

        return success;
    }

    /**
     * Same per-position transform as the other classes, with this class's own XOR constants.
     */
    private static String decodeString(String in) {
        StringBuilder stringBuilder = new StringBuilder();
        char cp[] = in.toCharArray();
        for(int i = 0; i < cp.length; i++) {
            switch (i%4) {
                case 0:
                    stringBuilder.append((char)(cp[i]^0x3fcf0));
                    break;
                case 1:
                    stringBuilder.append((char)(cp[i]^0x586250a0));
                    break;
                case 2:
                    stringBuilder.append((char)(cp[i]^0x50a6dbb0));
                    break;
                default:
                    stringBuilder.append((char)(~cp[i]));
                    break;
            }
        }
        return stringBuilder.toString();
    }
}
