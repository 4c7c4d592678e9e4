// Stand-in for the QQ sign-in SDK (com.tencent.tauth), which can't be had here: it signs nobody in.
package com.tencent.tauth;

/**
 * An error answer of the sign-in SDK.
 */
public class UiError {
    public int errorCode;
    public String errorMessage;
    public String errorDetail;

    public UiError(int errorCode, String errorMessage, String errorDetail) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.errorDetail = errorDetail;
    }

    @Override
    public String toString() {
        return "UiError{" + errorCode + ", " + errorMessage + ", " + errorDetail + "}";
    }
}
