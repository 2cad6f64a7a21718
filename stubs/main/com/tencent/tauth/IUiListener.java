/* Stand-in for the Tencent Open SDK (QQ), which cannot be had from Maven here; only the members the app calls. */
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError e);

    void onCancel();
}
