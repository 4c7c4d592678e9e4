/*
 * Holds the CSRF token and session id of a login as a mutable bean. Only the session id decides
 * whether a cookie is present, and it also supplies the login cookie value.
 */
package com.tencent.qnet.ui.login.model;

public class CookieInfo {

    /**
     * Maps each char by its index modulo 4. Indices 0 to 2 are XORed with a fixed int and cast
     * back to char, so only the low 16 bits of each constant take effect. Index 3 is
     * bitwise-complemented. The output has the input's length.
     */
    private static String decodeXorString(String s){
        StringBuilder sb = new StringBuilder();
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            switch (i % 4) {
                case 0:
                    sb.append((char) (chars[i] ^ 0x2ae99));
                    break;
                case 1:
                    sb.append((char) (chars[i] ^ 0x56bd700b));
                    break;
                case 2:
                    sb.append((char) (chars[i] ^ 0xad93d3e3));
                    break;
                default:
                    sb.append((char) ~chars[i]);
                    break;
            }
        }
        return sb.toString();
    }

    private String csrfToken;
    private String sessionId;


    public String getCsrfToken() {
        return csrfToken;
    }

    public void setCsrfToken(String csrfToken) {
        this.csrfToken = csrfToken;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }


    /**
     * True only for a non-null, non-empty session id. The CSRF token plays no part.
     */
    public boolean hasCookie() {
        return sessionId != null && !sessionId.equals("");
    }

    /**
     * Never returns null. Unlike hasCookie, an empty session id passes through unchanged.
     */
    public String getLoginCookie() {
        return sessionId != null ? sessionId : "";
    }

}
