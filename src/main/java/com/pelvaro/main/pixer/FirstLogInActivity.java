/*
 * Entry screen offering registration, email login and Facebook login. Facebook login runs as a
 * chain: the SDK callback fetches the profile, then LoginTask posts the token and id to the
 * server. Each server reply goes through mHandler by message number (10 login, 15 account info via
 * QueryTask, 20 device status), and each step starts the next request. One waiting dialog, held in
 * mdialog, spans the chain; goNextActivity or a failing step closes it. goNextActivity picks the
 * next screen from the flags set by login codes 105 and 106 and from the loaded device count.
 */
package com.pelvaro.main.pixer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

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

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class FirstLogInActivity extends Activity {
    private String TAG = "FirstLogInActivity";

    /**
     * Preferences instance built from the application context and written at each step of the
     * login chain.
     */
    private Preferences mPref;
    private Dialog mdialog;
    private WifiManager mWifiManager;
    private Button registeButton;
    private Button loginButton;

    private String mAccount = null;
    private String mPassword = null;
    private String mUserName = null;

    private boolean mAccountNotVerified = false; // if the register email not verified
    private boolean mAccountNeedToCheckInfo = false; //sign in from fb, but use different login way

    /**
     * Created only in onFacebookLoginClick; onActivityResult forwards every result to it.
     */
    CallbackManager callbackManager;
    private AccessToken accessToken;
    private LoginManager manager;

    private Button fb_login_Button;
    /**
     * Token string set on Facebook success, sent to the server and forwarded to
     * FbloginRegisterActivity when login returns 106.
     */
    String FB_Token;
    /**
     * Profile id from the Graph request, used like FB_Token in the server login and in the 106
     * hand-off.
     */
    private String FB_ID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first_login);

        // Initialize the Facebook SDK and log app activation
        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(getApplication());

        mPref = Preferences.getInstance(getApplicationContext());
        mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        registeButton = (Button)findViewById(R.id.register);
        loginButton = (Button)findViewById(R.id.login);

        fb_login_Button = (Button)findViewById(R.id.fbLogin);
        // INVISIBLE hides the Facebook button but, unlike GONE, keeps its space in the layout.
        fb_login_Button.setVisibility(View.INVISIBLE);

        // Both buttons finish this screen after starting the next one, so it is not left on the
        // back stack.
        registeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(FirstLogInActivity.this, RegisterActivity.class);
                startActivity(intent);
                FirstLogInActivity.this.finish();
            }
        });
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(FirstLogInActivity.this, LogInActivity.class);
                startActivity(intent);
                FirstLogInActivity.this.finish();
            }
        });

    }

    // Requests Facebook read permissions and registers the login callback
    public void onFacebookLoginClick(View v) {
        Log.d(TAG, "onFBClick");
        // The login starts before the callback manager exists and the callback is registered. The
        // result only arrives later through onActivityResult, on the main thread, after this
        // method has returned and both lines below have run.
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "user_friends"));
        callbackManager = CallbackManager.Factory.create();
        manager = LoginManager.getInstance();

        manager.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {


                accessToken = loginResult.getAccessToken();
                FB_Token = accessToken.getToken();
                Log.d(TAG, "FB Login Success");

                // The Graph "me" request fetches the profile; only its id is used after logging.
                GraphRequest request = GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        Log.d(TAG, "accessToken: " + accessToken.toString());
                        if (object == null) {
                            Log.e(TAG, "FB profile request fail");
                            showToast(R.string.connection_error);
                            return;
                        }
                        Log.d(TAG, "Email: " + object.optString("email"));
                        Log.d(TAG, "name: " + object.optString("name"));
                        Log.d(TAG, "FB ID: "+ object.optString("id"));
                        Log.d(TAG, "FB TOKEN received: " + (FB_Token != null));

                        FB_ID = object.optString("id");



                        if (object.optString("id") != null && accessToken !=null){
                            mdialog = DialogUtil.waitingDialog(FirstLogInActivity.this, false);
                            mdialog.show();

                            // Message 10 routes the server's login reply to the first handler
                            // step; the dialog shown just above stays open across the chain.
                            new LoginTask(10).execute(PixerApi.MEMBER_LOGIN_FACEBOOK, PixerApi.requestFBLogin(FB_Token, FB_ID));
                        }

                    }
                });
                request.executeAsync();
            }

            @Override
            public void onCancel() {
                System.out.println("onCancel");
            }

            @Override
            public void onError(FacebookException exception) {
                System.out.println("onError"+exception);
                // An authorization error with a current token logs the user out, so the next click
                // starts a fresh login; otherwise the error is only logged.
                if (exception instanceof FacebookAuthorizationException) {
                    if (AccessToken.getCurrentAccessToken() != null) {
                        LoginManager.getInstance().logOut();
                    }
                    else{
                        Log.d(TAG, "onErr again");
                    }
                }
            }
        });
    }

    // Forwards the result to the Facebook callback manager
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult");
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Built as a field initializer, so it is tied to the main thread's looper. Each task reply
     * arrives as msg.obj, and msg.what selects the step.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what){
                case 10: {
                    JSONObject jsonObject = (JSONObject) msg.obj;
                    Log.d(TAG, "Login 10");

                    try {
                        String message = jsonObject.getString("Message");
                        int Code = jsonObject.getInt("Code");

                        // Code 200 stores the server's name, access token and user id, then
                        // requests account info as step 15 with that token and id.
                        if (Code == 200) {
                            JSONObject jsonObj = jsonObject.getJSONObject("Data");
                            String name = jsonObj.getString("Name");
                            String token = jsonObj.getString("AccessToken");
                            String email = jsonObj.getString("UserId");

                            mPref.setUserName(name);
                            mPref.setAccessToken(token);
                            mPref.setUserId(email);


                            // The waiting dialog stays open across the chain; goNextActivity closes
                            // it, or any step that fails does.
                            new QueryTask(15).execute(PixerApi.MEMBER_SELECT_INFO, PixerApi.requestSelectInfo(token, email));

                        } else if (Code == 105){
                            // Codes 105 and 106 set the flags goNextActivity reads to choose
                            // LogInActivity or FbloginRegisterActivity; the chain stops here.
                            mAccountNotVerified = true;
                            Log.e(TAG, "Account not Activation");
                            goNextActivity();
                        } else if (Code == 106){
                            mAccountNeedToCheckInfo = true;
                            Log.e(TAG, "Account has no GZ_Info");
                            goNextActivity();
                        } else {
                            // Any other code ends the chain and shows both the code and the
                            // message. For example, code 107 with message "x" fills
                            // general_request_error with 107 and "x".
                            if (mdialog != null) {
                                mdialog.dismiss();
                                mdialog = null;
                            }
                            showToast(getString(R.string.general_request_error, Code, message));
                        }

                    } catch (Exception e) {
                        if (mdialog != null) {
                            mdialog.dismiss();
                            mdialog = null;
                        }
                        Log.e(TAG, "exception", e);
                        showToast(R.string.connection_error);
                    }
                }
                break;

                case 15: {
                    JSONObject json = (JSONObject) msg.obj;
                    Log.d(TAG, "SelectInfo 15");

                    try {
                        // On success, the stored name is replaced by UserName from Data and
                        // BackupStatus is saved. Device status is then requested as step 20, using
                        // the token and id stored in step 10.
                        Boolean Success = json.getBoolean("Success");
                        if (Success) {
                            String name = json.getJSONObject("Data").getString("UserName");
                            Boolean BackupStatus = json.getJSONObject("Data").getBoolean("BackupStatus");
                            mPref.setBackupStatus(BackupStatus);
                            mPref.setUserName(name);
                            String token = mPref.getAccessToken();
                            String email = mPref.getUserId();

                            new LoginTask(20).execute(PixerApi.DEVICE_ALL_STATUS, PixerApi.requestDeviceStatus(token, email));
                        }
                        else {
                            // On failure the saved access token is cleared and the chain ends with
                            // an error toast.
                            mPref.setAccessToken(null);
                            if (mdialog != null) {
                                mdialog.dismiss();
                                mdialog = null;
                            }
                            showToast(R.string.connection_error);
                        }
                    } catch (JSONException e) {
                        if (mdialog != null) {
                            mdialog.dismiss();
                            mdialog = null;
                        }
                        Log.e(TAG, "exception", e);
                        showToast(R.string.connection_error);
                    }
                }
                break;
                case 20: {
                    JSONObject jsonObject = (JSONObject) msg.obj;
                    Log.d(TAG, "All Status 20");
                    try {
                        // Devices are refreshed only on code 200, but goNextActivity runs in every
                        // case, including a parse failure. The next screen then depends on
                        // whatever Devices already holds.
                        int Code = jsonObject.getInt("Code");
                        if (200 == Code){
                            Devices.updateFromJSONObject(jsonObject);
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "exception", e);
                    }
                    goNextActivity();
                }
                break;
                // No task here posts any number other than 10, 15 or 20; any other value closes
                // the dialog and moves on.
                default:
                    if (mdialog != null) {
                        mdialog.dismiss();
                    }
                    goNextActivity();
                    break;
            }
        }

    };

    /**
     * Posts its reply to mHandler under mMsg (15 here). A null reply closes the dialog, clears
     * mdialog and stops the chain without posting anything.
     */
    private class QueryTask extends PixerApi.PostTask {
        int mMsg = -1;
        public QueryTask(int msg) {
            mMsg = msg;
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            // A null response closes the waiting dialog and stops the chain. No message is posted.
            if (json != null) {
                Log.d(TAG, "SelectInfo Task:" + json.toString());
                mHandler.sendMessage(mHandler.obtainMessage(mMsg, json));
            } else {
                Log.d(TAG, "SelectInfo Task fail");
                if (mdialog != null) {
                    mdialog.dismiss();
                    mdialog = null;
                }
            }
        }
    }

    /**
     * Used for steps 10 and 20. A null reply only dismisses the dialog and posts nothing.
     */
    private class LoginTask extends PixerApi.PostTask {
        int mMsg = -1;
        public LoginTask(int msg) {
            mMsg = msg;
        }
        @Override
        protected void onPostExecute(JSONObject json) {
            if (json != null) {
                Log.d(TAG, "LoginTask:" + json.toString());
                // obtainMessage stores json in msg.obj, where the handler casts it back to
                // JSONObject.
                mHandler.sendMessage(mHandler.obtainMessage(mMsg, json));

            } else {
                Log.e(TAG, "LoginTask fail");
                if (mdialog != null) {
                    mdialog.dismiss();
                }
            }
        }
    }

    /**
     * Prompts only when Wi-Fi is off: Yes calls setWifiEnabled(true) and No leaves it off. Because
     * onResume calls this, the prompt repeats each time the screen returns while Wi-Fi stays off.
     */
    public void checkWifi(){
        if (!mWifiManager.isWifiEnabled()) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setMessage(R.string.msg_ask_turn_on_wifi);
            dialog.setPositiveButton(android.R.string.yes,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mWifiManager.setWifiEnabled(true);
                        }
                    });
            dialog.setNegativeButton(android.R.string.no,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // do nothing.
                        }
                    }).show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        checkWifi();
    }

    /**
     * Closes the waiting dialog, then chooses by priority. An unverified account (105) goes to
     * email login. An account needing info (106) goes to FbloginRegisterActivity with the Facebook
     * token and id. Otherwise an empty device list opens NewFrameActivity and any devices open
     * MainActivity. For example, after code 106 the device list is never checked.
     */
    private void goNextActivity(){
        if (mdialog != null) {
            mdialog.dismiss();
            mdialog = null;
        }
        if (mAccountNotVerified) {
            Intent intent = new Intent(this, LogInActivity.class);
            startActivity(intent);
        } else if (mAccountNeedToCheckInfo) {
            Intent intent = new Intent(this, FbloginRegisterActivity.class);
            intent.putExtra("FB_TOKEN", FB_Token);
            intent.putExtra("FB_ID", FB_ID);
            startActivity(intent);
        } else if (Devices.mDevices.size() == 0) {
            startActivity(new Intent(this, NewFrameActivity.class));
        } else {
            startActivity(new Intent(this, MainActivity.class));
        }
        finish();
    }

    /**
     * A long toast, centred on screen and built from the application context.
     */
    void showToast(String m) {
        Toast t = Toast.makeText(getApplicationContext(), m, Toast.LENGTH_LONG);
        t.setGravity(Gravity.CENTER, 0, 0);
        t.show();
    }

    void showToast(int res) {
        showToast(getString(res));
    }

}
