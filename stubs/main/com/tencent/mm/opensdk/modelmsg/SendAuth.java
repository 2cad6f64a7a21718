/* Stand-in for the WeChat Open SDK (com.tencent.mm.opensdk), which cannot be had from Maven here; only the members WXEntryActivity calls. */
package com.tencent.mm.opensdk.modelmsg;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;

public final class SendAuth {
    public static class Req extends BaseReq {
        public String scope;
        public String state;
    }

    public static class Resp extends BaseResp {
        /** The authorization code, which the app's server trades for the user's token. */
        public String code;
        public String state;
    }
}
