/* Stand-in for the Weibo Android SDK (com.sina.weibo.sdk), which cannot be had from Maven here; only the members WXEntryActivity calls. */
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

/**
 * The stand-in Weibo sign-in authorizes a fixed user ("wb-standin-user") and hands the values to
 * the listener on the main thread.
 */
public class SsoHandler {
    public static final String STANDIN_UID = "wb-standin-user";
    public static final String STANDIN_TOKEN = "wb-standin-token";

    public SsoHandler(Activity activity, AuthInfo authInfo) {
    }

    public void authorize(final WeiboAuthListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Bundle values = new Bundle();
                values.putString("uid", STANDIN_UID);
                values.putString("access_token", STANDIN_TOKEN);
                listener.onComplete(values);
            }
        });
    }

    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }
}
