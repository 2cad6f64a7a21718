/* Stand-in for the Weibo Android SDK (com.sina.weibo.sdk), which cannot be had from Maven here; only the members WXEntryActivity calls. */
package com.sina.weibo.sdk.auth;

import android.os.Bundle;

import com.sina.weibo.sdk.exception.WeiboException;

public interface WeiboAuthListener {
    void onComplete(Bundle values);

    void onWeiboException(WeiboException e);

    void onCancel();
}
