/*
 * Runs the sign-in screen: email login, registration, email activation, password recovery and
 * reset, third-party login, guest entry and staff entry. Each step is a scene view in one layout,
 * shown through goNextView and kept on a stack that the back key unwinds. Every network call is a
 * RequestTask whose onPostExecute sends the JSON reply to a matching handler by task id, and some
 * handlers start the next request in the chain. A successful login stores the account in
 * Preferences and calls syncAll, whose reply reaches mHandler, which then opens the next activity.
 * The type, id and accessToken fields, set by the third-party login broadcast, decide whether
 * registration and post-activation login use the third-party or the email endpoints.
 */
package com.pelvaro.main.pixer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvaro.main.pixer.wxapi.WXEntryActivity;

import java.util.Stack;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements TextWatcher so that the single onTextChanged recomputes the enabled state of every
 * action button whenever any watched field changes.
 */
public class EntryActivity extends Activity implements TextWatcher {
    private static final String TAG = "EntryActivity";

    private EditText mLoginEmail, mLoginPwd;
    private Button mLoginBtn;
    private EditText mRegEmail, mRegPwd, mRegConfirmPwd, mRegName;
    private Button mRegisterBtn;
    private EditText mActCode;
    private Button mActivateBtn;
    private EditText mRenewCode, mRenewPwd, mRenewConfirmPwd;
    private Button mRenewBtn;
    private EditText mReviveEmail;
    private Button mReviveBtn;
    private Dialog mdialog;
    /**
     * Credentials held for the activation scene. They are filled from the last login attempt when
     * the server answers 105, or from the registration form after a successful registration, and
     * are reused by activation, resend and the automatic login after activation.
     */
    private String mPwdToBeActivated;
    /**
     * mUserIdLastLogin and mPwdLastLogin are captured when a login is sent, because the reply
     * handler runs later and needs the exact values that were tried.
     */
    private String mUserIdToBeActivated, mUserIdLastLogin, mPwdLastLogin;
    private Preferences mPref;
    private PixerDataTracker mPixer;
    /**
     * Set by loginDone and login3PartyDone before syncAll; read by mHandler to choose between the
     * guest scene and leaving this activity.
     */
    private boolean mIsFormal;
    /**
     * Filled by mReceiver from a third-party login result. The registration and activation
     * handlers reuse them.
     */
    private String accessToken, id;
    /**
     * Login provider code ("WX", "WB" or "FB"). Null means the plain email flow.
     */
    private String type;

    /**
     * Scenes currently shown, with the frontmost on top. The base layout is never pushed, so an
     * empty stack means only the entry screen is visible.
     */
    private Stack<View> viewStack = new Stack<View>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_entry);
        // Keeps the soft keyboard closed when the screen opens, even though the layout holds
        // several text fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        mPref = Preferences.getInstance();
        mPixer = PixerDataTracker.getInstance(this);
        // onTextChanged reads every field and button, so all of these init methods must finish
        // before any field text is set programmatically. onStartLoginClick and the reply handlers
        // do set text later.
        initLoginScene();
        initLogin2Scene();
        initRegisterScene();
        initForgetScene();
        initActivateScene();
        initRenewScene();
        initGuestScene();

        // The third-party login activity reports back through this local broadcast. The matching
        // unregister is in onDestroy.
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(mReceiver,new IntentFilter("com.pelvaro.pixer.LOGIN_RESULT"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
    }

    private void initLoginScene() {
        mLoginEmail = (EditText) findViewById(R.id.login_email);
        mLoginPwd = (EditText) findViewById(R.id.login_pwd);
        mLoginPwd.addTextChangedListener(this);
        // The keyboard Done action submits only when the button is enabled, so it obeys the same
        // length rules as a tap. Returning true consumes the action; false lets default handling
        // run.
        mLoginPwd.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (mLoginBtn.isEnabled() && id == EditorInfo.IME_ACTION_DONE) {
                    mLoginBtn.callOnClick();
                    return true;
                }
                return false;
            }
        });

        mLoginBtn = (Button) findViewById(R.id.btn_login);
        mLoginEmail.addTextChangedListener(this);

        Button forget = (Button) findViewById(R.id.btn_forget_pwd);
        // The underline flag is OR-ed into the existing paint flags so the other text flags stay
        // as they are.
        forget.setPaintFlags(forget.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    }

    private void initLogin2Scene() {
        Button fb = (Button) findViewById(R.id.btn_fb);
        // INVISIBLE rather than GONE keeps the button's space, so the other login buttons keep
        // their positions when it is hidden for country "CN".
        fb.setVisibility( mPref.getCountry().equals("CN") ? View.INVISIBLE : View.VISIBLE);
    }

    private void initForgetScene() {
        mReviveEmail = (EditText) findViewById(R.id.revive_email);
        mReviveEmail.addTextChangedListener(this);
        mReviveEmail.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (mReviveBtn.isEnabled() && id == EditorInfo.IME_ACTION_DONE) {
                    mReviveBtn.callOnClick();
                    return true;
                }
                return false;
            }
        });
        // Makes the keyboard show a Done action, which the listener above waits for.
        mReviveEmail.setImeOptions(EditorInfo.IME_ACTION_DONE);
        mReviveBtn = (Button) findViewById(R.id.btn_revive);
    }

    private void initRegisterScene() {
        mRegName = (EditText) findViewById(R.id.reg_name);
        mRegName.addTextChangedListener(this);

        mRegEmail = (EditText) findViewById(R.id.reg_email);
        mRegEmail.addTextChangedListener(this);

        mRegPwd = (EditText) findViewById(R.id.reg_pwd);
        mRegPwd.addTextChangedListener(this);

        mRegConfirmPwd = (EditText) findViewById(R.id.reg_confirm_pwd);
        mRegConfirmPwd.addTextChangedListener(this);
        mRegConfirmPwd.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (mRegisterBtn.isEnabled() && id == EditorInfo.IME_ACTION_DONE) {
                    mRegisterBtn.callOnClick();
                    return true;
                }
                return false;
            }
        });
        // Done on the last registration field submits the form, as the listener above requires.
        mRegConfirmPwd.setImeOptions(EditorInfo.IME_ACTION_DONE);
        mRegisterBtn = (Button) findViewById(R.id.btn_register);
    }

    private void initActivateScene() {
        mActCode = (EditText) findViewById(R.id.act_code);
        mActCode.addTextChangedListener(this);
        mActCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (mActivateBtn.isEnabled() && id == EditorInfo.IME_ACTION_DONE) {
                    mActivateBtn.callOnClick();
                    return true;
                }
                return false;
            }
        });
        mActCode.setImeOptions(EditorInfo.IME_ACTION_DONE);
        mActivateBtn = (Button) findViewById(R.id.btn_activate);

        Button resendBtn = (Button) findViewById(R.id.btn_resend);
        resendBtn.setPaintFlags(resendBtn.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    }

    private void initRenewScene() {
        mRenewCode = (EditText) findViewById(R.id.renew_code);
        mRenewCode.addTextChangedListener(this);

        mRenewPwd = (EditText) findViewById(R.id.renew_pwd);
        mRenewPwd.addTextChangedListener(this);

        mRenewConfirmPwd = (EditText) findViewById(R.id.renew_confirm_pwd);
        mRenewConfirmPwd.addTextChangedListener(this);
        mRenewConfirmPwd.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (mRenewBtn.isEnabled() && id == EditorInfo.IME_ACTION_DONE) {
                    mRenewBtn.callOnClick();
                    return true;
                }
                return false;
            }
        });
        mRenewConfirmPwd.setImeOptions(EditorInfo.IME_ACTION_DONE);
        mRenewBtn = (Button) findViewById(R.id.btn_renew);
    }

    private void initGuestScene() {
        Button btn = (Button) findViewById(R.id.btn_staff);
        btn.setPaintFlags(btn.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    }

    @Override
    public void onBackPressed() {
        // With nothing stacked, back closes the activity. Otherwise only the top scene is hidden,
        // uncovering the scene or base layout beneath it.
        if (viewStack.empty()) {
            finish();
        } else {
            viewStack.pop().setVisibility(View.GONE);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence text, int start, int before, int count) {
        // Passwords must be at least 8 characters (length > 7). For example, a 7-character
        // password keeps Login disabled and the 8th character enables it. The name counts only
        // non-whitespace length, so a name of spaces alone keeps Register disabled. The
        // confirmation fields are checked for length here; equality is checked on click.
        mLoginBtn.setEnabled(mLoginEmail.length() > 0 && mLoginPwd.length() > 7);
        mRegisterBtn.setEnabled(TextUtils.getTrimmedLength(mRegName.getText()) > 0 && mRegEmail.length() > 0 &&
                mRegPwd.length() > 7 && mRegConfirmPwd.length() > 7);
        mReviveBtn.setEnabled(mReviveEmail.length() > 0);
        mActivateBtn.setEnabled(mActCode.length() > 0);
        mRenewBtn.setEnabled(mRenewCode.length() > 0 && mRenewPwd.length() > 7 && mRenewConfirmPwd.length() > 7);
    }

    @Override
    public void afterTextChanged(Editable editable) {

    }

    /**
     * Stack.search returns a 1-based distance from the top, or -1 when the view is absent. An
     * absent view is pushed. A present view has the pos-1 scenes above it popped and hidden. For
     * example, with login, revive and renew stacked (renew on top), going to login gives pos 3,
     * which pops renew and then revive. A view already on top gives pos 1 and nothing is popped.
     */
    private void goNextView(int id) {
        View v = findViewById(id);
        v.setVisibility(View.VISIBLE);
        int pos = viewStack.search(v);
        if (pos == -1) {
            viewStack.push(v);
        } else {
            while (pos > 1) {
                viewStack.pop().setVisibility(View.GONE);
                --pos;
            }
        }
    }

    public void onStartRegisterClick(View v) {
        goNextView(R.id.register_scene);
        // Clears any earlier third-party provider, so a registration started from this button goes
        // to the plain email endpoint.
        type = null;
    }

    public void onStartLoginClick(View v) {
        goNextView(R.id.login_scene);

        // Prefills the stored user id only when the field is still empty, so text the user typed
        // is kept.
        if (mLoginEmail.length() == 0) {
            String userId = mPref.getUserId();
            if (userId != null) {
                mLoginEmail.setText(userId);
            }
        }
    }

    public void onMoreClick(View v) {
        goNextView(R.id.login2_scene);
    }

    public void onFacebookLoginClick(View v) {
        // The provider login runs in WXEntryActivity. Its outcome comes back later as the
        // LOGIN_RESULT broadcast handled by mReceiver.
        if (!NetUtils.isNetworkAvailable(getApplicationContext())) {
            DialogUtil.showToast(this,R.string.connection_error);
        } else {
            startActivity(new Intent(this, WXEntryActivity.class)
                    .setAction("com.pelvaro.pixer.THIRD_PARTY_LOGIN")
                    .putExtra("LOGIN_TYPE_EXTRA","FB"));
        }

    }

    public void onWeiboClick(View v) {
        if (!NetUtils.isNetworkAvailable(getApplicationContext())) {
            DialogUtil.showToast(this,R.string.connection_error);
        } else {
            startActivity(new Intent(this, WXEntryActivity.class)
                    .setAction("com.pelvaro.pixer.THIRD_PARTY_LOGIN")
                    .putExtra("LOGIN_TYPE_EXTRA","WB"));
        }
    }

    public void onWechatClick(View v) {
        if (!NetUtils.isNetworkAvailable(getApplicationContext())) {
            DialogUtil.showToast(this,R.string.connection_error);
        } else {
            startActivity(new Intent(this, WXEntryActivity.class)
                    .setAction("com.pelvaro.pixer.THIRD_PARTY_LOGIN")
                    .putExtra("LOGIN_TYPE_EXTRA","WX"));
        }
    }

    public void onLoginClick(View v) {
        // Stored so that loginDone can carry these exact credentials into the activation scene on
        // code 105.
        mUserIdLastLogin = mLoginEmail.getText().toString();
        mPwdLastLogin = mLoginPwd.getText().toString();
        (new RequestTask(TASK_LOGIN)).execute(
                PixerApi.MEMBER_LOGIN,
                PixerApi.requestLogin(mLoginEmail.getText().toString(), mLoginPwd.getText().toString()));

    }

    public void onForgetPwdClick(View v) {
        goNextView(R.id.revive_scene);
        // Carries the login email into the recovery field only if the recovery field is empty.
        if (mLoginEmail.length() > 0 && mReviveEmail.length() == 0) {
            mReviveEmail.setText(mLoginEmail.getText().toString());
        }
    }

    public void onReviveClick(View v) {
        if (!NetUtils.isNetworkAvailable(getApplicationContext())) {
            DialogUtil.showToast(this,R.string.connection_error);
        } else {
            (new RequestTask(TASK_FORGOT_PASSWORD)).execute(
                    PixerApi.MEMBER_FORGOT_PASSWORD,
                    PixerApi.requestforgotPassword(mReviveEmail.getText().toString()));
        }
    }

    public void onRegisterClick(View v) {
        if (!NetUtils.isNetworkAvailable(getApplicationContext())) {
            DialogUtil.showToast(this,R.string.connection_error);
        } else if (!mRegPwd.getText().toString().equals(mRegConfirmPwd.getText().toString())) {
            DialogUtil.showToast(this, R.string.confirm_password);
        } else if (type != null) {
            switch (type) {
                case "WX": (new RequestTask(TASK_REGISTER)).execute(
                        PixerApi.MEMBER_REGISTER_WECHAT,
                        PixerApi.requestWXRegister(mRegEmail.getText().toString(), mRegPwd.getText().toString(),
                                mRegName.getText().toString(), id, accessToken));
                    break;
                case "WB": (new RequestTask(TASK_REGISTER)).execute(
                        PixerApi.MEMBER_REGISTER_WEIBO,
                        PixerApi.requestWBRegister(mRegEmail.getText().toString(), mRegPwd.getText().toString(),
                                mRegName.getText().toString(), id, accessToken));
                    break;
                case "FB": (new RequestTask(TASK_REGISTER)).execute(
                        PixerApi.MEMBER_REGISTER_FACEBOOK,
                        PixerApi.requestFBRegister(mRegEmail.getText().toString(), mRegPwd.getText().toString(),
                                mRegName.getText().toString(), id, accessToken));
                    break;
            }
        } else {
            (new RequestTask(TASK_REGISTER)).execute(
                    PixerApi.MEMBER_REGISTER,
                    PixerApi.requestRegister(mRegEmail.getText().toString(), mRegPwd.getText().toString(),
                            mRegName.getText().toString()));
        }
    }

    public void onActivateClick(View v) {
        if (!NetUtils.isNetworkAvailable(getApplicationContext())) {
            DialogUtil.showToast(this,R.string.connection_error);
        } else {
            (new RequestTask(TASK_VERIFY_EMAIL)).execute(
                    "/Verify/Email",
                    PixerApi.requestRegisterVerify(mUserIdToBeActivated, mActCode.getText().toString()));
        }

    }

    public void onResendClick(View v) {
        if (!NetUtils.isNetworkAvailable(getApplicationContext())) {
            DialogUtil.showToast(this,R.string.connection_error);
        } else {
            (new RequestTask(TASK_REGISTER_RESEND)).execute(
                    PixerApi.MEMBER_REGISTER_RESEND,
                    PixerApi.requestLogin(mUserIdToBeActivated, mPwdToBeActivated));
        }
    }

    public void onRenewClick(View v) {
        if (!NetUtils.isNetworkAvailable(getApplicationContext())) {
            DialogUtil.showToast(this,R.string.connection_error);
        } else if (!mRenewPwd.getText().toString().equals(mRenewConfirmPwd.getText().toString())) {
            DialogUtil.showToast(this, R.string.confirm_password);
        } else {
            (new RequestTask(TASK_VERIFY_CHANGE_PASSWORD)).execute(
                    PixerApi.MEMBER_VERIFY_CHANGE_PASSWORD,
                    PixerApi.requestVerifyChangePassword(mReviveEmail.getText().toString(),
                            mRenewPwd.getText().toString(), mRenewCode.getText().toString()));
        }
    }

    public void onGuestClick(View v) {
        // Guest entry without a server call. The new-frame screen is shown first when the static
        // device list is empty and the preference asks for it; otherwise MainActivity opens.
        mPref.setUserType(2);

        if (Devices.mDevices.size() == 0 && mPref.getShowNewFrame()) {
            startActivity(new Intent(this, NewFrameActivity.class));
        } else {
            startActivity(new Intent(this, MainActivity.class));
        }
        finish();
    }

    public void onStaffClick(View v) {
        // The OK listener is attached after show(), because getButton returns the button only once
        // the dialog is shown. Replacing the listener this way also stops the automatic dismiss,
        // so a wrong entry leaves the dialog open with a toast.
        final EditText edit = new EditText(this);
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.staff_password)
                .setView(edit)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, null)
                .create();
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A matching entry sets user type 3 and then follows the same new-frame or main
                // choice as guest entry.
                if ("STAFF_PASSWORD_PLACEHOLDER".equals(edit.getText().toString())) {
                    mPref.setUserType(3);
                    dialog.dismiss();
                    if (Devices.mDevices.size() == 0 && mPref.getShowNewFrame()) {
                        startActivity(new Intent(EntryActivity.this, NewFrameActivity.class));
                    } else {
                        startActivity(new Intent(EntryActivity.this, MainActivity.class));
                    }
                    finish();
                } else {
                    DialogUtil.showToast(EntryActivity.this, R.string.incorrect_password);
                }
            }
        });
    }

    private void showWaitingDialog(){
        // At most one waiting dialog exists. In chained requests, onPostExecute dismisses it
        // before the handler runs, and the next task's onPreExecute shows a fresh one.
        if (mdialog == null){
            mdialog = DialogUtil.waitingDialog(this,false);
            mdialog.show();
        }
    }

    private void dismissWaiting(){
        if (mdialog != null) {
            mdialog.dismiss();
            mdialog = null;
        }
    }

    /**
     * Task ids that tell RequestTask.onPostExecute which reply handler to call.
     */
    static final int TASK_LOGIN = 1;
    static final int TASK_REGISTER = 2;
    static final int TASK_FORGOT_PASSWORD = 3;
    static final int TASK_VERIFY_EMAIL = 4;
    static final int TASK_REGISTER_RESEND = 5;
    static final int TASK_VERIFY_CHANGE_PASSWORD = 6;
    static final int TASK_LOGIN_3PARTY = 7;

    /**
     * The execute arguments are the endpoint path followed by the request body built by PixerApi.
     * mId selects the reply handler.
     */
    private class RequestTask extends PixerApi.PostTask {
        int mId;

        RequestTask(int id) {
            mId = id;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showWaitingDialog();
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            // The dialog is dismissed first so it closes even when the handler throws. A null
            // reply or a missing JSON key raises an exception that is caught below and shown as a
            // connection error.
            dismissWaiting();
            try {
                switch (mId) {
                    case TASK_LOGIN: loginDone(json); break;
                    case TASK_REGISTER: registerDone(json);break;
                    case TASK_FORGOT_PASSWORD: forgetPasswordDone(json);break;
                    case TASK_VERIFY_EMAIL: verifyEmailDone(json); break;
                    case TASK_REGISTER_RESEND: registerResendDone(json); break;
                    case TASK_VERIFY_CHANGE_PASSWORD: verifyChangePasswordDone(json); break;
                    case TASK_LOGIN_3PARTY: login3PartyDone(json); break;
                }
            } catch (Exception e) {
                Log.e(TAG, "exception", e);
                DialogUtil.showToast(EntryActivity.this,R.string.connection_error);
            }
        }
    }

    static final int EVENT_SYNC_ALL_DONE = 1;

    /**
     * Bound to the main looper so the sync result can change views and start activities. syncAll
     * is given a message from this handler, and arg1 carries the sync status. Any value other than
     * 200 does nothing, leaving the current scene in place.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case EVENT_SYNC_ALL_DONE:
                    if (msg.arg1 == 200) {
                        // A non-formal account stays on this screen and is shown the guest scene
                        // instead of continuing.
                        if (!mIsFormal) {
                            goNextView(R.id.guest_scene);
                        } else {
                            if (Devices.mDevices.size() == 0 && mPref.getShowNewFrame()) {
                                startActivity(new Intent(EntryActivity.this, NewFrameActivity.class));
                            } else {
                                startActivity(new Intent(EntryActivity.this, MainActivity.class));
                            }
                            finish();
                        }
                    }
                    break;
            }
        }
    };

    private void loginDone(JSONObject json) throws JSONException {
        String message = json.getString("Message");
        int code = json.getInt("Code");
        if (code == 200) {
            JSONObject jsonObj = json.getJSONObject("Data");
            String name = jsonObj.getString("Name");
            String token = jsonObj.getString("AccessToken");
            String email = jsonObj.getString("UserId");
            // optInt returns 0 both for an explicit 0 and for a missing key, so the line below
            // also checks the JSON text to tell the two apart. An explicit "Formal":0 makes the
            // account non-formal.
            int formal = jsonObj.optInt("Formal");
            // A missing "Formal" field counts as a formal account
            if (formal == 1 || (formal == 0 && !jsonObj.toString().contains("Formal"))) {
                mPref.setUserType(1);
                mIsFormal = true;
            } else {
                mPref.setUserType(2);
                // Non-formal logins are saved as user type 2, like guest entry, with the login
                // time recorded.
                mPixer.setGuestLoginTime();
                mIsFormal = false;
            }
            mPref.setUserName(name);
            mPref.setAccessToken(token);
            mPref.setUserId(email);
            // Preferences are written before the sync starts. The outcome arrives at mHandler as
            // EVENT_SYNC_ALL_DONE.
            mPixer.syncAll(mHandler.obtainMessage(EVENT_SYNC_ALL_DONE));

        } else if (code == 105) {
            // Code 105 moves the credentials just tried into the activation fields and shows the
            // activation scene.
            mUserIdToBeActivated = mUserIdLastLogin;
            mPwdToBeActivated = mPwdLastLogin;
            goNextView(R.id.activate_scene);
        } else {
            DialogUtil.showToast(this, R.string.general_request_error, code, message);
        }
    }

    private void registerDone(JSONObject json) throws JSONException {
        String message = json.getString("Message");
        int code = json.getInt("Code");
        if (code == 200) {
            // After registration the user must enter an activation code. The form values are held
            // so the automatic login after activation can reuse them.
            mUserIdToBeActivated = mRegEmail.getText().toString();
            mPwdToBeActivated = mRegPwd.getText().toString();
            goNextView(R.id.activate_scene);
        } else {
            DialogUtil.showToast(this, R.string.general_request_error, code, message);
        }
    }

    private void forgetPasswordDone(JSONObject json) throws JSONException {
        String message = json.getString("Message");
        int code = json.getInt("Code");
        if (code == 200) {
            // A successful recovery request opens the scene that asks for the emailed code and the
            // new password.
            goNextView(R.id.renew_scene);
        } else {
            DialogUtil.showToast(this, R.string.general_request_error, code, message);
        }
    }

    private void verifyEmailDone(JSONObject json) throws JSONException {
        String message = json.getString("Message");
        int code = json.getInt("Code");
        if (code == 200) {
            // After activation the user is logged in without retyping. With a third-party type
            // set, the saved provider id and token are resent to that provider's login. Otherwise
            // the held email credentials are used. The Facebook body builder takes the token
            // before the id, unlike the other two.
            if (type != null) {
                switch (type) {
                    case "WX":
                        (new RequestTask(TASK_LOGIN_3PARTY)).execute(
                                PixerApi.MEMBER_LOGIN_WECHAT,
                                PixerApi.requestWXLogin(id, accessToken));
                        break;
                    case "WB":
                        (new RequestTask(TASK_LOGIN_3PARTY)).execute(
                                PixerApi.MEMBER_LOGIN_WEIBO,
                                PixerApi.requestWBLogin(id, accessToken));
                        break;
                    case "FB":
                        (new RequestTask(TASK_LOGIN_3PARTY)).execute(
                                PixerApi.MEMBER_LOGIN_FACEBOOK,
                                PixerApi.requestFBLogin(accessToken, id));
                        break;
                }
            } else {
                (new RequestTask(TASK_LOGIN)).execute(
                        PixerApi.MEMBER_LOGIN,
                        PixerApi.requestLogin(mUserIdToBeActivated, mPwdToBeActivated));
            }
        } else {
            DialogUtil.showToast(this, R.string.general_request_error, code, message);
        }
    }

    private void registerResendDone(JSONObject json) throws JSONException {
        String message = json.getString("Message");
        int code = json.getInt("Code");
        if (code == 200) {
            DialogUtil.showToast(this, R.string.successfully_sent);
        } else {
            DialogUtil.showToast(this, R.string.general_request_error, code, message);
        }
    }

    private void verifyChangePasswordDone(JSONObject json) throws JSONException {
        String message = json.getString("Message");
        int code = json.getInt("Code");
        if (code == 200) {
            // Stored so that a 105 reply to the follow-up login moves the new password, not the
            // old one, into the activation fields.
            mUserIdLastLogin = mReviveEmail.getText().toString();
            mPwdLastLogin = mRenewPwd.getText().toString();

            (new RequestTask(TASK_LOGIN)).execute(
                    PixerApi.MEMBER_LOGIN,
                    PixerApi.requestLogin(mReviveEmail.getText().toString(), mRenewPwd.getText().toString()));
        } else {
            DialogUtil.showToast(this, R.string.general_request_error, code, message);
        }
    }

    private void login3PartyDone(JSONObject json) throws JSONException {
        String message = json.getString("Message");
        int code = json.getInt("Code");
        if (code == 200) {
            JSONObject jsonObj = json.getJSONObject("Data");
            String name = jsonObj.getString("Name");
            String token = jsonObj.getString("AccessToken");
            String email = jsonObj.getString("UserId");
            mPref.setUserName(name);
            mPref.setAccessToken(token);
            mPref.setUserId(email);
            // Third-party accounts are always stored as formal (user type 1), so mHandler leaves
            // this activity after a successful sync.
            mPref.setUserType(1);
            mIsFormal = true;
            mPixer.syncAll(mHandler.obtainMessage(EVENT_SYNC_ALL_DONE));
        } else if (code == 105) {
            Log.d(TAG, "3rd party account not activated");
            // For code 105, Data holds the account email rather than an object. The stored token
            // is cleared and the login scene opens prefilled so the activation path can start from
            // a normal login.
            String email = json.getString("Data");
            mPref.setAccessToken(null);
            mPref.setUserId(email);
            goNextView(R.id.login_scene);
            mLoginEmail.setText(email);
        } else if (code == 106) {
            Log.d(TAG, "3rd party account need register");
            // Code 106 leaves type, id and accessToken set, so the registration form sends the
            // third-party register request unless the user clears them through
            // onStartRegisterClick.
            goNextView(R.id.register_scene);
        } else {
            DialogUtil.showToast(this, R.string.general_request_error, code, message);
        }
    }

    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context,Intent data) {
            // Saves the provider result in the shared fields for later registration or activation
            // steps, then starts the matching third-party login request.
            String action = data.getAction();
            if (action.equals("com.pelvaro.pixer.LOGIN_RESULT")) {
                accessToken = data.getStringExtra("TOKEN");
                id = data.getStringExtra("ID");
                type = data.getStringExtra("TYPE");
                switch (type) {
                    // The three providers use separate endpoints and body builders. A type other
                    // than these three sends no request.
                    case "WB": (new RequestTask(TASK_LOGIN_3PARTY)).execute(
                            PixerApi.MEMBER_LOGIN_WEIBO,
                            PixerApi.requestWBLogin(id, accessToken));
                        break;
                    case "WX": (new RequestTask(TASK_LOGIN_3PARTY)).execute(
                            PixerApi.MEMBER_LOGIN_WECHAT,
                            PixerApi.requestWXLogin(id, accessToken));
                        break;
                    case "FB": (new RequestTask(TASK_LOGIN_3PARTY)).execute(
                            PixerApi.MEMBER_LOGIN_FACEBOOK,
                            PixerApi.requestFBLogin(accessToken, id));
                        break;
                }
            }
        }
    };
}
