/*
 * Builds a personal invitation text from the stored user id, the server kind and the device
 * locale, and offers several ways to send it: a Facebook login followed by a Messenger share,
 * share intents aimed at particular messaging apps, and an email invitation posted to the server.
 * onCreate computes Invate_Friend_String once, and every share method appends it to the
 * invite_3rd_friends string. Each app button first calls checkAPPInstalled, then sends an
 * ACTION_SEND text intent. The Facebook path depends on onActivityResult forwarding to
 * callbackManager, whose registered callback runs a Graph "me" request and then
 * inviteViaMessenger. startActivity is overridden so that a failed launch is logged instead of
 * thrown.
 */
package com.pelvaro.main.pixer;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.messenger.MessengerThreadParams;
import com.facebook.messenger.MessengerUtils;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class IntroduceAppActivity extends Activity {

    private String TAG = IntroduceAppActivity.class.getSimpleName();
    private EditText inputFriendEmail;
    private ImageButton backButton;
    private ImageButton doneButton;
    /**
     * Receives login results only through the forwarding in onActivityResult.
     */
    CallbackManager callbackManager;
    private AccessToken FBaccessToken;
    private Preferences mPref = null;
    String mUserName;
    String mAToken;
    String mUserID;
    /**
     * Built once in onCreate from a base address, the user id and a language parameter, then
     * reused by every share path.
     */
    String Invate_Friend_String;

    private boolean LineInstall;
    /**
     * Package and activity names used to aim share intents at one app's activity instead of
     * letting the system offer a chooser.
     */
    public static final String Line_CLASS_NAME = "jp.naver.line.android.activity.selectchat.SelectChatActivity";
    public static final String Line_PACKAGE_NAME = "jp.naver.line.android";

    public static final String QQ_CLASS_NAME = "com.tencent.mobileqq.activity.JumpActivity";
    public static final String QQ_PACKAGE_NAME = "com.tencent.mobileqq";

    public static final String Weibo_CLASS_NAME = "com.sina.weibo.EditActivity";
    public static final String Weibo_PACKAGE_NAME  = "com.sina.weibo";

    public static final String Wechat_CLASS_NAME = "com.tencent.mm.ui.tools.ShareImgUI";
    public static final String Wechat_PACKAGE_NAME  = "com.tencent.mm";

    public static final String Instagram_PACKAGE_NAME="com.instagram.android";

    /**
     * Replaced on every checkAPPInstalled call with a fresh list of installed applications.
     */
    private List<ApplicationInfo> m_appList;
    /**
     * Filled only when this activity was started with ACTION_PICK.
     */
    private MessengerThreadParams mThreadParams;

    private Button lineToggle;
    private Button fbToggle;
    private Button QQToggle;
    private Button WeiboToggle;
    private Button WechatToggle;

    private String mFriendEmail;

    /**
     * Four base addresses, chosen by two tests in onCreate: whether the stored country is "CN",
     * and whether PixerApi.SERVER_URL contains "dev".
     */
    private static final String Pixer_Invite_Website_dev_cn = " http://dev.invite-site-cn.example/applink/?Id=";
    private static final String Pixer_Invite_Website_cn     = " http://www.invite-site-cn.example/applink/?Id=";
    private static final String Pixer_Invite_Website_dev     = " http://dev.invite-site.example/applink/?Id=";
    private static final String Pixer_Invite_Website        = " http://www.invite-site.example/applink/?Id=";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_introduce_app);
        mPref = Preferences.getInstance();

        mUserID = mPref.getUserId();
        mAToken = mPref.getAccessToken();
        mUserName = mPref.getUserName();

        Log.i(TAG, "Access Token present: " + (mAToken != null));
        Log.i(TAG, "UserId : " + mUserID);

        //Check current country and set the corresponding language suffix
        //Only tw, cn, ru and jp have their own language; all other countries use English

        String Pixer_Invite_Language = "";

        // getCountry returns a region code such as "TW" and is lowercased to match the cases; a
        // device locale zh_TW gives "&Language=zh-tw", and a locale with no region gives an empty
        // string and falls to en-us.
        String Current_Country = Locale.getDefault().getCountry().toLowerCase().toString();

        switch (Current_Country) {
            case "tw":
                Pixer_Invite_Language = "&Language=zh-tw";
                break;

            case "cn":
                Pixer_Invite_Language = "&Language=zh-ch";
                break;

            case "ru":
                Pixer_Invite_Language = "&Language=ru-ru";
                break;

            case "jp":
                Pixer_Invite_Language = "&Language=ja-jp";
                break;

            default:
                Pixer_Invite_Language = "&Language=en-us";
                break;

        }

        // Uses the stored preference country, not the device locale above, and compares it
        // case-sensitively: stored "CN" with a non-dev SERVER_URL yields Pixer_Invite_Website_cn +
        // user id + the language suffix, while "cn" gets the non-CN site. The else-if test is the
        // exact complement of this one, so one of the two branches always runs.
        if(!mPref.getCountry().equals("CN") ) {
            if(!PixerApi.SERVER_URL.contains("dev")) {
                Invate_Friend_String = Pixer_Invite_Website + mUserID + Pixer_Invite_Language;
            } else {
                Invate_Friend_String = Pixer_Invite_Website_dev + mUserID + Pixer_Invite_Language;
            }
        } else if(mPref.getCountry().equals("CN")) {
            if(!PixerApi.SERVER_URL.contains("dev")) {
                Invate_Friend_String = Pixer_Invite_Website_cn + mUserID + Pixer_Invite_Language;
            } else {
                Invate_Friend_String = Pixer_Invite_Website_dev_cn + mUserID + Pixer_Invite_Language;
            }
        }
        Log.i(TAG,"String is : "+ Invate_Friend_String);

        // Initialises the SDK before CallbackManager and LoginManager are used below.
        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(getApplication());

        // To print the keyhash
        try {

            // For each signing certificate of the package, logs the Base64 form of its "SHA"
            // digest; this is the key hash format that Facebook Login checks. Base64 flag 0 is
            // DEFAULT, which appends a newline. Failures are only logged.
            PackageInfo info = getPackageManager().getPackageInfo(
                    "com.pelvaro.main.pixer", PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                String KeyResult = new String(Base64.encode(md.digest(), 0));
                Log.e("hash key", KeyResult);
            }

        } catch (PackageManager.NameNotFoundException e) {

            Log.e("name not found", e.toString());

        } catch (Exception e) {

            Log.e("exception", e.toString());

        }

        // Created before registerCallback below, which needs it.
        callbackManager = CallbackManager.Factory.create();

        backButton = (ImageButton) findViewById(R.id.back);
        backButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });

        fbToggle = (Button) findViewById(R.id.fb);
        fbToggle.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d(TAG, "Introduce Friends form FB");

                        // Opens the login flow; the result comes back through onActivityResult and
                        // callbackManager to the callback registered further down.
                        LoginManager.getInstance().logInWithReadPermissions(IntroduceAppActivity.this, Arrays.asList("public_profile","user_friends"));


                    }
                });

        lineToggle = (Button) findViewById(R.id.line);
        lineToggle.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Checked on each click, so an app installed while this screen is open is
                        // found.
                        LineInstall = checkAPPInstalled(Line_PACKAGE_NAME);
                        if(LineInstall) {
                            shareLine();
                        } else {
                            DialogUtil.showToast(IntroduceAppActivity.this, R.string.no_Line);
                        }

                    }
                });

        WeiboToggle = (Button) findViewById(R.id.weibo);
        WeiboToggle.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        boolean WeiboInstall = checkAPPInstalled(Weibo_PACKAGE_NAME);

                        if (WeiboInstall) {
                            ShareWeibo();

                        } else {
                        DialogUtil.showToast(IntroduceAppActivity.this, R.string.no_Weibo);
                        }

                    }
                });

        QQToggle = (Button) findViewById(R.id.qq);
        QQToggle.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        boolean QQInstall = checkAPPInstalled(QQ_PACKAGE_NAME);
                        if (QQInstall) {
                            shareQQ();
                        }
                        else {
                            DialogUtil.showToast(IntroduceAppActivity.this, R.string.no_QQ);
                        }

                    }
                });

        WechatToggle = (Button) findViewById(R.id.wechat);
        WechatToggle.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        boolean WechatInstall = checkAPPInstalled(Wechat_PACKAGE_NAME);
                        if (WechatInstall) {
                            ShareWechat();
                        }
                        else {
                            DialogUtil.showToast(IntroduceAppActivity.this, R.string.no_WeChat);
                        }

                    }
                });

        inputFriendEmail = (EditText)findViewById(R.id.inputfriendemail);

        doneButton = (ImageButton) findViewById(R.id.done);

        doneButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The text is sent as typed; SendRegisterIDTask reports success or the
                        // server's Code and Message.
                        mFriendEmail = inputFriendEmail.getText().toString();
                        new SendRegisterIDTask().execute(PixerApi.MEMBER_INVITATION, PixerApi.requestEmailInvitation(mFriendEmail));
                    }
                });

        // Registered once per activity instance; it only fires for results passed to
        // callbackManager in onActivityResult.
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {

            @Override
            public void onSuccess(LoginResult loginResult) {

                FBaccessToken = loginResult.getAccessToken();
                Log.d("FB", "access token got." + FBaccessToken.toString());

                GraphRequest request = GraphRequest.newMeRequest(
                        FBaccessToken,
                        new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(JSONObject object, GraphResponse response) {
                                Log.d("FB REGISTER", "Complete !!!");
                                if (object != null) {
                                    Log.d("FB NAME", object.optString("name"));
                                    Log.d("FB LINK", object.optString("link"));
                                    Log.d("FB ID", object.optString("id"));
                                }

                                // Thread params are read only when the starting intent's action is
                                // ACTION_PICK.
                                Intent intent = getIntent();
                                if (Intent.ACTION_PICK.equals(intent.getAction())) {
                                    mThreadParams = MessengerUtils.getMessengerThreadParamsForIntent(intent);
                                }

                                // Called whether or not the Graph request returned an object; the
                                // object is only logged.
                                inviteViaMessenger();

                            }
                        });
                // Request the id, name and link fields
                Bundle parameters = new Bundle();
                // Limits the Graph "me" response to these three fields.
                parameters.putString("fields", "id,name,link");
                request.setParameters(parameters);
                // Runs in the background; the log line after it runs before onCompleted.
                request.executeAsync();
                Log.d("FB GO GO GO", "ASYNC ASYNC");

            }

            @Override
            public void onCancel() {
                Log.d("FB", "CANCEL");
            }

            @Override
            public void onError(FacebookException exception) {
                // 判斷若是登入再按下拒絕時
                // (透過確認「AccessToken.getCurrentAccessToken()」不為null判斷已登入)，
                // 就進行登出的動作
                if (exception instanceof FacebookAuthorizationException) {
                    if (AccessToken.getCurrentAccessToken() != null) {
                        LoginManager.getInstance().logOut();
                    }
                }

                Log.d("FB Exception !!", exception.toString());
            }
        });
    }

    @Override
    public void startActivity(Intent intent) {
        try {
            super.startActivity(intent);
        } catch (Exception e) {
            Log.d(TAG, "startActivity Fail");
        }
    }

    private void inviteViaMessenger(){

        Log.d("Sent Messenger Entry", "Get Friends list");
        Intent sendIntent = new Intent();

        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.invite_3rd_friends) + Invate_Friend_String);
        sendIntent.setType("text/plain");
        // Restricts resolution to the Messenger package, so no chooser of other apps appears.
        sendIntent.setPackage("com.facebook.orca");
        try {
            startActivity(sendIntent);
        }catch (ActivityNotFoundException ex) {
            Log.d(TAG, "Please Install Facebook Messenger");
        }

    }

    private static final int REQUEST_CODE_SHARE_TO_MESSENGER = 1;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult");
        // Without this forwarding the Facebook login callback registered in onCreate never fires.
        callbackManager.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Logs an app activation event on every resume, not only at creation.
        AppEventsLogger.activateApp(getApplication());
        Log.d(TAG, "OnResume");
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
    //Share to line
    public void shareLine(){
        Intent intenttoline = new Intent(Intent.ACTION_SEND);
        // setClassName names the exact target activity; if it does not exist, the startActivity
        // override logs instead of crashing.
        intenttoline.setClassName(Line_PACKAGE_NAME, Line_CLASS_NAME);
        intenttoline.setType("text/plain");
        intenttoline.putExtra(Intent.EXTRA_TEXT, getString(R.string.invite_3rd_friends) + Invate_Friend_String);
        startActivity(intenttoline);

    }

    //Check APP installed or not
    private boolean checkAPPInstalled(String PACKAGE_NAME){
        Log.d(TAG, "Check APP installed" + PACKAGE_NAME);

        PackageManager pm = this.getPackageManager();
        boolean APPInstallFlag = false;
        // Flag 0 requests the basic info for every installed app; the loop stops at the first
        // matching package name and otherwise returns false.
        m_appList    = pm.getInstalledApplications(0);
        for (ApplicationInfo ai : m_appList) {
            if ((ai.packageName).equals(PACKAGE_NAME)){
                APPInstallFlag = true;
                break;
            }
        }

        return APPInstallFlag;
    }



    //WEIBO
    private void ShareWeibo(){
        Log.d(TAG, "Send Text to Weibo ");
        Intent weiboIntent = new Intent(Intent.ACTION_SEND);
        // setPackage lets the system pick the handling activity inside that package, unlike the QQ
        // and WeChat methods, which name one component.
        weiboIntent.setPackage("com.sina.weibo");
        weiboIntent.setType("text/plain");
        weiboIntent.putExtra(Intent.EXTRA_SUBJECT, "mTitle");
        weiboIntent.putExtra(Intent.EXTRA_TEXT,getString(R.string.invite_3rd_friends) + Invate_Friend_String);
        startActivity(weiboIntent);

    }

    //QQ
    public void shareQQ()
    {
        Log.d(TAG, "Send Text to QQ ");
        Intent QQintent = new Intent(Intent.ACTION_SEND);
        QQintent.setType("text/plain");
        QQintent.putExtra(Intent.EXTRA_TEXT, getString(R.string.invite_3rd_friends) + Invate_Friend_String);
        // FLAG_ACTIVITY_NEW_TASK starts the target activity in a task of its own rather than on
        // top of this one.
        QQintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        QQintent.setComponent(new ComponentName(QQ_PACKAGE_NAME,QQ_CLASS_NAME));
        startActivity(QQintent);
    }

    //Wechat
    public void ShareWechat()
    {
        Log.d(TAG, "Send Text to Wechat ");
        Intent wechatIntent = new Intent(Intent.ACTION_SEND);
        wechatIntent.setType("text/plain");

        wechatIntent.putExtra(Intent.EXTRA_SUBJECT, "\u6d88\u606f\u6807\u9898");
        wechatIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.invite_3rd_friends) + Invate_Friend_String);
        wechatIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        wechatIntent.setComponent(new ComponentName(Wechat_PACKAGE_NAME,Wechat_CLASS_NAME));
        startActivity(wechatIntent);
    }

    //handle info from server
    private class SendRegisterIDTask extends PixerApi.PostTask {
        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            // Defaults used when parsing stops early: a null reply or a missing "Message" leaves
            // Message null and shows connection_error; if "Message" parses but "Code" is missing,
            // the error toast shows Code -1 with that message.
            String Message = null;
            int Code = -1;

            if (jsonObject != null) {
                try {
                    Message = jsonObject.getString("Message");
                    Code = jsonObject.getInt("Code");

                    if (Code == 200) {
                        //clear input text edit
                        inputFriendEmail.setText(null, null);
                        //show toast: Successfully sent
                        DialogUtil.showToast(IntroduceAppActivity.this, R.string.successfully_sent);
                        // Returning here skips the error toasts below; any other Code falls
                        // through to the general_request_error toast.
                        return;
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "exception", e);
                }
            }

            if (Message != null) {
                DialogUtil.showToast(IntroduceAppActivity.this, R.string.general_request_error, Code, Message);
            } else {
                DialogUtil.showToast(IntroduceAppActivity.this, R.string.connection_error);
            }
        }
    }
}
