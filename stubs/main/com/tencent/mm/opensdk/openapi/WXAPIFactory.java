/* Stand-in for the WeChat Open SDK (com.tencent.mm.opensdk), which cannot be had from Maven here; only the members WXEntryActivity calls. */
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

/**
 * The stand-in WeChat app signs in a fixed user ("wx-standin-user") at once and, as WeChat does,
 * answers by starting the app's <package>.wxapi.WXEntryActivity with the response in its extras.
 */
public class WXAPIFactory {
    public static final String STANDIN_OPEN_ID = "wx-standin-user";
    public static final String STANDIN_CODE = "wx-standin-code";

    public static IWXAPI createWXAPI(final Context context, String appId, boolean checkSignature) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                return true;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                if (!(req instanceof SendAuth.Req)) {
                    return false;
                }
                Intent intent = new Intent().setClassName(context.getPackageName(),
                        context.getPackageName() + ".wxapi.WXEntryActivity")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra("_wxapi_command_type", 1)
                        .putExtra("_wxapi_baseresp_errcode", 0)
                        .putExtra("_wxapi_baseresp_openId", STANDIN_OPEN_ID)
                        .putExtra("_wxapi_sendauth_resp_token", STANDIN_CODE)
                        .putExtra("_wxapi_sendauth_resp_state", ((SendAuth.Req) req).state);
                context.startActivity(intent);
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                if (intent == null || intent.getIntExtra("_wxapi_command_type", 0) != 1) {
                    return false;
                }
                SendAuth.Resp resp = new SendAuth.Resp();
                resp.errCode = intent.getIntExtra("_wxapi_baseresp_errcode", 0);
                resp.openId = intent.getStringExtra("_wxapi_baseresp_openId");
                resp.code = intent.getStringExtra("_wxapi_sendauth_resp_token");
                resp.state = intent.getStringExtra("_wxapi_sendauth_resp_state");
                handler.onResp(resp);
                return true;
            }
        };
    }
}
