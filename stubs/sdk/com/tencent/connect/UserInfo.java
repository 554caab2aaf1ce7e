/*
 * Stand-in for the QQ sign-in SDK (QQ Connect open_sdk), which cannot be had here. It declares
 * only the members the app calls. There is no QQ here: by default no session is valid and login
 * answers onCancel; a test may set a signed-in account with Tencent.setSignedInAccount.
 */
package com.tencent.connect;

import android.content.Context;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

/** Profile request: answers synchronously with the signed-in account's nickname. */
public class UserInfo {
    private final QQToken token;

    public UserInfo(Context context, QQToken token) {
        this.token = token;
    }

    public void getUserInfo(IUiListener listener) {
        if (listener == null) {
            return;
        }
        String nickname = Tencent.signedInNickname();
        if (token == null || !token.isSessionValid() || nickname == null) {
            listener.onError(new UiError(100030, "no valid session",
                    "QQ sign-in SDK stand-in: no signed-in account"));
            return;
        }
        // The reply holds only ret, msg and nickname, whereas the SDK's get_user_info answer also
        // carries other profile fields such as gender and figure URLs.
        JSONObject reply = new JSONObject();
        try {
            reply.put("ret", 0);
            reply.put("msg", "");
            reply.put("nickname", nickname);
        } catch (Exception e) {
            listener.onError(new UiError(-1, "json", String.valueOf(e)));
            return;
        }
        listener.onComplete(reply);
    }
}
