/* Stand-in for the Weibo Android SDK (com.sina.weibo.sdk), which cannot be had from Maven here; only the members WXEntryActivity calls. */
package com.sina.weibo.sdk.auth;

import android.os.Bundle;
import android.text.TextUtils;

public class Oauth2AccessToken {
    private String mUid;
    private String mToken;

    public static Oauth2AccessToken parseAccessToken(Bundle values) {
        Oauth2AccessToken token = new Oauth2AccessToken();
        token.mUid = values.getString("uid");
        token.mToken = values.getString("access_token");
        return token;
    }

    public boolean isSessionValid() {
        return !TextUtils.isEmpty(mToken);
    }

    public String getUid() {
        return mUid;
    }

    public String getToken() {
        return mToken;
    }
}
