/*
 * Stand-in for the QQ sign-in SDK (QQ Connect open_sdk), which cannot be had here. It declares
 * only the members the app calls. There is no QQ here: by default no session is valid and login
 * answers onCancel; a test may set a signed-in account with Tencent.setSignedInAccount.
 */
package com.tencent.tauth;

/** Answer listener for login and API calls. */
public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError e);

    void onCancel();
}
