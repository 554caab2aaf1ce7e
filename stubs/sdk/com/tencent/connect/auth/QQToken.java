/*
 * Stand-in for the QQ sign-in SDK (QQ Connect open_sdk), which cannot be had here. It declares
 * only the members the app calls. There is no QQ here: by default no session is valid and login
 * answers onCancel; a test may set a signed-in account with Tencent.setSignedInAccount.
 */
package com.tencent.connect.auth;

/** The session token: app id, access token and open id. */
public class QQToken {
    private final String appId;
    private String accessToken;
    private String openId;
    private long expireTimeMillis;

    public QQToken(String appId) {
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getOpenId() {
        return openId;
    }

    public void setAccessToken(String accessToken, String expiresInSeconds) {
        this.accessToken = accessToken;
        long seconds = 0;
        try {
            seconds = Long.parseLong(expiresInSeconds);
        } catch (Exception e) {
            seconds = 0;
        }
        this.expireTimeMillis = seconds > 0 ? System.currentTimeMillis() + seconds * 1000L : 0;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    /** True when a token and an open id are stored and the token has not expired. */
    public boolean isSessionValid() {
        return accessToken != null && accessToken.length() > 0
                && openId != null && openId.length() > 0
                && expireTimeMillis > System.currentTimeMillis();
    }

    public void clear() {
        accessToken = null;
        openId = null;
        expireTimeMillis = 0;
    }
}
