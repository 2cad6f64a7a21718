/* Stand-in for the Weibo Android SDK (com.sina.weibo.sdk), which cannot be had from Maven here; only the members WXEntryActivity calls. */
package com.sina.weibo.sdk.auth;

import android.content.Context;

public class AuthInfo {
    private final String mAppKey;

    public AuthInfo(Context context, String appKey, String redirectUrl, String scope) {
        mAppKey = appKey;
    }

    public String getAppKey() {
        return mAppKey;
    }
}
