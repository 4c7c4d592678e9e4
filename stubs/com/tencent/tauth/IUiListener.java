// Stand-in for the QQ sign-in SDK (com.tencent.tauth), which can't be had here: it signs nobody in.
package com.tencent.tauth;

/**
 * Answers of the sign-in SDK to a request: complete (never, here), error or cancel.
 */
public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
