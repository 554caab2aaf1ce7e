/*
 * Stand-in for the QQ sign-in SDK (QQ Connect open_sdk), which cannot be had here. It declares
 * only the members the app calls. There is no QQ here: by default no session is valid and login
 * answers onCancel; a test may set a signed-in account with Tencent.setSignedInAccount.
 */
package com.tencent.connect.common;

/** Request codes and JSON keys. */
public class Constants {
    public static final int REQUEST_LOGIN = 11101;
    public static final int REQUEST_APPBAR = 10102;

    public static final String PARAM_ACCESS_TOKEN = "access_token";
    public static final String PARAM_EXPIRES_IN = "expires_in";
    public static final String PARAM_OPEN_ID = "openid";
}
