/*
 * Stand-in for the QQ sign-in SDK (QQ Connect open_sdk), which cannot be had here. It declares
 * only the members the app calls. There is no QQ here: by default no session is valid and login
 * answers onCancel; a test may set a signed-in account with Tencent.setSignedInAccount.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.tencent.connect.auth.QQToken;
import com.tencent.connect.common.Constants;

import org.json.JSONObject;

/**
 * Entry point. Answers are delivered synchronously to the listener. Each createInstance call gives
 * a fresh instance with no session.
 */
public class Tencent {
    /** The expires_in value given with a login answer (90 days, in seconds). */
    public static final String EXPIRES_IN = "7776000";

    private static String sOpenId;
    private static String sAccessToken;
    private static String sNickname;

    private final QQToken token;

    private Tencent(String appId) {
        this.token = new QQToken(appId);
    }

    /**
     * Test hook (not in the real SDK): sets the QQ account that login signs in with. With a null
     * openId, accessToken or nickname there is no account, and login answers onCancel again.
     */
    public static synchronized void setSignedInAccount(String openId, String accessToken,
                                                       String nickname) {
        if (openId == null || accessToken == null || nickname == null) {
            sOpenId = null;
            sAccessToken = null;
            sNickname = null;
        } else {
            sOpenId = openId;
            sAccessToken = accessToken;
            sNickname = nickname;
        }
    }

    /** The signed-in account's nickname, or null; used by UserInfo. */
    public static synchronized String signedInNickname() {
        return sNickname;
    }

    public static synchronized Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public boolean isSessionValid() {
        return token.isSessionValid();
    }

    /**
     * With a signed-in account answers onComplete with a JSONObject holding access_token,
     * expires_in and openid; otherwise onCancel. The session itself is stored by the caller with
     * setAccessToken and setOpenId.
     */
    public int login(Activity activity, String scope, IUiListener listener) {
        // The activity and scope arguments are never read here, whereas the SDK opens QQ or a web
        // authorization page from the activity and asks for the permissions named in scope.
        String openId;
        String accessToken;
        synchronized (Tencent.class) {
            openId = sOpenId;
            accessToken = sAccessToken;
        }
        if (listener == null) {
            return -1;
        }
        if (openId == null) {
            listener.onCancel();
            return -1;
        }
        JSONObject reply = new JSONObject();
        try {
            reply.put("ret", 0);
            reply.put(Constants.PARAM_OPEN_ID, openId);
            reply.put(Constants.PARAM_ACCESS_TOKEN, accessToken);
            reply.put(Constants.PARAM_EXPIRES_IN, EXPIRES_IN);
        } catch (Exception e) {
            listener.onError(new UiError(-1, "json", String.valueOf(e)));
            return -1;
        }
        listener.onComplete(reply);
        return 0;
    }

    public void logout(Context context) {
        token.clear();
    }

    public QQToken getQQToken() {
        return token;
    }

    public void setAccessToken(String accessToken, String expiresIn) {
        token.setAccessToken(accessToken, expiresIn);
    }

    public void setOpenId(String openId) {
        token.setOpenId(openId);
    }

    /** Login answers are given directly by login, so there is never a result to hand on. */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data,
                                               IUiListener listener) {
        return false;
    }
}
