/* Stand-in for the Weibo Android SDK (com.sina.weibo.sdk), which cannot be had from Maven here; only the members WXEntryActivity calls. */
package com.sina.weibo.sdk.exception;

public class WeiboException extends RuntimeException {
    public WeiboException(String message) {
        super(message);
    }
}
