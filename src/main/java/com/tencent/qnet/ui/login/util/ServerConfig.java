/*
 * Gathers compile-time constants for the login flow: URLs for the QQ and SSO login pages, URLs for
 * the registration and page finish steps, two int codes for the two login types, a session cookie
 * name and an app key. Being static final strings and ints, they are inlined into any class that
 * reads them, so changing a value means recompiling every user.
 */
package com.tencent.qnet.ui.login.util;

public class ServerConfig {
    /**
     * The s_url and redirect_uri query values are already percent-encoded, so any edit to them
     * must stay encoded or the query will split in the wrong places.
     */
    public static final String WEB_POST_URL = "https://xui.ptlogin2.qq.com/cgi-bin/xlogin?appid=YOUR_APP_ID&pt_3rd_aid=YOUR_CLIENT_ID&daid=383&pt_skey_valid=0&style=9&s_url=http%3A%2F%2Fconnect.qq.com&refer_cgi=authorize&which=&response_type=code&client_id=YOUR_CLIENT_ID&redirect_uri=http%3A%2F%2Fportal.example%2Fauth%2Fqqconnect&state=check";
    public static final String WEB_OA_POST_URL = "https://sso.example/ptlogin/ptlogins/login?site=Portal&ref=https://portal.example/auth/sso/";
    public static final String REGISTER_FINISH_URL = "https://portal.example/register/complete";
    public static final String PAGE_FINISH_URL = "https://portal.example/";
    public static final String OA_PAGE_FINISH_URL = "https://portal.example/";
    /**
     * QQLOGIN (2001) and OALOGIN (2002) are distinct so the two login types can be told apart.
     * They also differ from NetEditActivity.ACTIVITY_CODE (2343).
     */
    public static final int QQLOGIN = 2001;
    public static final int OALOGIN = 2002;
    public static final String POST_URL_Head = "";
    public static final String SESSION_NAME = "wetest_sessionid";
    public static final String ITLoginAppKey = "";
    /**
     * Same per-char scheme as in CookieInfo with its own constants. Indices with i % 4 of 0 to 2
     * are XORed and cast to char, and every fourth char is bitwise-complemented.
     */
    private static String decodeXorString(String s){
        StringBuilder sb = new StringBuilder();
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            switch (i % 4) {
                case 0:
                    sb.append((char) (chars[i] ^ 0x35765));
                    break;
                case 1:
                    sb.append((char) (chars[i] ^ 0x581f2079));
                    break;
                case 2:
                    sb.append((char) (chars[i] ^ 0x1f55fbec));
                    break;
                default:
                    sb.append((char) ~chars[i]);
                    break;
            }
        }
        return sb.toString();
    }
}
