/* Stand-in for the WeChat Open SDK (com.tencent.mm.opensdk), which cannot be had from Maven here; only the members WXEntryActivity calls. */
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseReq {
    public String transaction;
}
