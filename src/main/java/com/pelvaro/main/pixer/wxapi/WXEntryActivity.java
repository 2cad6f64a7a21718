/*
 * Runs one third-party sign-in per launch and reports it only through a local broadcast. onCreate
 * branches on the launch intent: a THIRD_PARTY_LOGIN launch either starts Facebook or Weibo
 * sign-in, whose results come back through onActivityResult into the callbacks set up here, or
 * sends a WeChat auth request. Any other launch is passed to the WeChat SDK, which answers through
 * onReq or onResp. Each callback ends by finishing the activity, and each success goes through
 * sendResult first.
 */
package com.pelvaro.main.pixer.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.Arrays;

/**
 * Third-party sign-in for EntryActivity. Started with action THIRD_PARTY_LOGIN and
 * LOGIN_TYPE_EXTRA "FB", "WB" or "WX", it signs in through that SDK and sends the local broadcast
 * LOGIN_RESULT with TOKEN, ID and TYPE. WeChat answers by starting this activity again, as its
 * SDK requires of a class named wxapi.WXEntryActivity.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private static final String TAG = "WXEntryActivity";
    /**
     * A receiver must register for ACTION_LOGIN_RESULT with LocalBroadcastManager, because
     * sendResult sends through the local manager and not as a global broadcast.
     */
    public static final String ACTION_THIRD_PARTY_LOGIN = "com.pelvaro.pixer.THIRD_PARTY_LOGIN";
    public static final String ACTION_LOGIN_RESULT = "com.pelvaro.pixer.LOGIN_RESULT";

    private static final String WX_APP_ID = "WX_APP_ID_PLACEHOLDER";
    private static final String WB_APP_KEY = "WB_APP_KEY_PLACEHOLDER";
    private static final String WB_REDIRECT_URL = "https://api.weibo.com/oauth2/default.html";
    private static final String WB_SCOPE = "email";

    private IWXAPI mWxApi;
    private CallbackManager mCallbackManager;
    private SsoHandler mSsoHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The API object is built and registered on every launch, including the launches that
        // deliver a WeChat answer, because handleIntent below needs it.
        mWxApi = WXAPIFactory.createWXAPI(this, WX_APP_ID, false);
        mWxApi.registerApp(WX_APP_ID);

        Intent intent = getIntent();
        if (ACTION_THIRD_PARTY_LOGIN.equals(intent.getAction())) {
            // An absent or unknown LOGIN_TYPE_EXTRA, null included, reaches the last branch and
            // closes the activity without a broadcast.
            String type = intent.getStringExtra("LOGIN_TYPE_EXTRA");
            if ("FB".equals(type)) {
                loginFacebook();
            } else if ("WB".equals(type)) {
                loginWeibo();
            } else if ("WX".equals(type)) {
                SendAuth.Req req = new SendAuth.Req();
                req.scope = "snsapi_userinfo";
                req.state = "pixer_login";
                mWxApi.sendReq(req);
                // The activity closes right after sendReq. The WeChat answer arrives later as a
                // new launch without THIRD_PARTY_LOGIN, and the handleIntent branch below passes
                // it to onResp.
                finish();
            } else {
                finish();
            }
        } else if (!mWxApi.handleIntent(intent, this)) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the newest launch when this instance is reused,
        // and the WeChat answer is then handled as it is in onCreate.
        setIntent(intent);
        mWxApi.handleIntent(intent, this);
    }

    private void loginFacebook() {
        FacebookSdk.sdkInitialize(getApplicationContext());
        mCallbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                sendResult(loginResult.getAccessToken().getToken(), loginResult.getAccessToken().getUserId(), "FB");
            }

            @Override
            public void onCancel() {
                finish();
            }

            @Override
            public void onError(FacebookException exception) {
                Log.d(TAG, "facebook login", exception);
                finish();
            }
        });
        // The Facebook result reaches the callback above only after onActivityResult forwards it
        // to mCallbackManager.
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));
    }

    private void loginWeibo() {
        mSsoHandler = new SsoHandler(this, new AuthInfo(this, WB_APP_KEY, WB_REDIRECT_URL, WB_SCOPE));
        mSsoHandler.authorize(new WeiboAuthListener() {
            @Override
            public void onComplete(Bundle values) {
                Oauth2AccessToken token = Oauth2AccessToken.parseAccessToken(values);
                // Only a token that reports a valid session is broadcast; otherwise the activity
                // closes with no result.
                if (token.isSessionValid()) {
                    sendResult(token.getToken(), token.getUid(), "WB");
                } else {
                    finish();
                }
            }

            @Override
            public void onWeiboException(WeiboException e) {
                Log.d(TAG, "weibo login", e);
                finish();
            }

            @Override
            public void onCancel() {
                finish();
            }
        });
    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        // Only a successful SendAuth answer is broadcast; a cancel, a denial or any other response
        // type closes silently. For WeChat, TOKEN carries the one-time auth code from the response
        // rather than an access token, and ID carries the openId.
        if (resp instanceof SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK) {
            sendResult(((SendAuth.Resp) resp).code, resp.openId, "WX");
        } else {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both handlers are checked because only the one for the running sign-in was created. The
        // null checks skip the other SDK.
        if (mCallbackManager != null) {
            mCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
        if (mSsoHandler != null) {
            mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    private void sendResult(String token, String id, String type) {
        // TYPE is FB, WB or WX, matching the LOGIN_TYPE_EXTRA that started the sign-in, so one
        // receiver can tell the three token kinds apart.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_LOGIN_RESULT)
                .putExtra("TOKEN", token)
                .putExtra("ID", id)
                .putExtra("TYPE", type));
        finish();
    }
}
