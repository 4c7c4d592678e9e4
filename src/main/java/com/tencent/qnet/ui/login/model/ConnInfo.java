/*
 * Plain data holder for the outcome of one login request: a success flag and result text, plus a
 * numeric code and its description.
 */
package com.tencent.qnet.ui.login.model;

/**
 * 一次登录请求的结果
 */
public class ConnInfo {

    private boolean success;
    private String result;
    private int code;
    private String codeDescription;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setCodeDescription(String codeDescription) {
        this.codeDescription = codeDescription;
    }
}
