/*
 * Collects a name, email, password and confirming password for an account created through a
 * Facebook login; the Facebook token and id arrive as intent extras. One TextWatcher enables the
 * continue button only while name and email are non-empty and both password fields hold more than
 * seven characters. On click the fields are checked again and the passwords compared. A
 * RegisterTask then posts them with the Facebook id and token while a waiting dialog shows. The
 * response code decides, through goNextActivity, which screen opens next.
 */
package com.pelvaro.main.pixer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 1. 檢查所有欄位都有填寫的話啟動註冊按鈕。
 * 2. 檢查Pin碼和確認Pin碼有一致的話呼叫API。收到200以後啟動到email set（仍有區域變數傳遞）。
 */
public class FbloginRegisterActivity extends Activity {
    private static final String TAG = "FbloginRegisterActivity";

    private EditText nameInfo = null;
    private EditText emailInfo = null;
    private EditText passwordInfo = null;
    private EditText mConfirm = null;
    private Button mRegister;
    //Intent Information
    private String mAccount = null;
    /**
     * Kept after the click so a 200 response can pass the password to the email setup screen.
     */
    private String mPassword = null;
    /**
     * Saved to Preferences as the user name when registration returns 200.
     */
    private String mUserName = null;


    /**
     * Created on each valid click and dismissed when the register response arrives.
     */
    private Dialog mWaitingDialog = null;

    /**
     * Read once in onCreate, sent with the register request, and forwarded again when this screen
     * is relaunched for code 400.
     */
    private String FB_accessToken, FB_id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_register);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        nameInfo = (EditText) findViewById(R.id.name);
        emailInfo = (EditText) findViewById(R.id.email);
        passwordInfo = (EditText) findViewById(R.id.password);
        mConfirm = (EditText) findViewById(R.id.confirm);
        mRegister = (Button)findViewById(R.id.contine);
        mRegister.setText(R.string.done);
        // One watcher can serve all four fields because it ignores which text changed and re-reads
        // every field on each change.
        textChange tc1 = new textChange();
        nameInfo.addTextChangedListener(tc1);
        emailInfo.addTextChangedListener(tc1);
        passwordInfo.addTextChangedListener(tc1);
        mConfirm.addTextChangedListener(tc1);

        // getStringExtra gives null for a missing extra, and that null is then sent in the
        // request.
        FB_accessToken = this.getIntent().getStringExtra("FB_TOKEN");
        FB_id = this.getIntent().getStringExtra("FB_ID");

    }
    @Override
    public void onBackPressed(){
        Intent intent = new Intent().setClass(this, FirstLogInActivity.class);
        startActivity(intent);

        finish();
    }

    /**
     * Maps a result code to the next screen: 200 opens email setup with the password, 400
     * relaunches this screen with the same Facebook extras and empty fields, and 800 returns to
     * first login. Any other code starts nothing, but finish still runs, so this screen closes
     * with nothing new shown.
     */
    public void goNextActivity(int next){

        Log.d(TAG, "Finish");
        if (next == 200){
            Intent intent = new Intent(this, RegisterEmailActivity.class);
            intent.putExtra("Password", mPassword);
            startActivity(intent);
        }
        else if (next == 400){
            Intent intent = new Intent(this, FbloginRegisterActivity.class); //back to Fb login page
            intent.putExtra("FB_TOKEN", FB_accessToken);
            intent.putExtra("FB_ID", FB_id);
            startActivity(intent);
        }
        else if (next == 800){
            Intent intent = new Intent(this, FirstLogInActivity.class);
            startActivity(intent);
        }

        finish();
    }
    public void onContinueClick(View v) {

        // Returns silently if any field is empty; this holds even if the button was enabled some
        // other way than by the watcher.
        if(emailInfo.length() == 0 || passwordInfo.length() == 0 || nameInfo.length() == 0 || mConfirm.length() == 0){
            return;
        }
        mAccount = emailInfo.getText().toString();
        mPassword = passwordInfo.getText().toString();
        mUserName = nameInfo.getText().toString();

        // A mismatch only shows a toast and leaves the typed values in place for correction.
        if(!mConfirm.getText().toString().equals(mPassword)){
            showToast(R.string.confirm_password);
        }else{
            Log.e(TAG, "FB TOKEN received: " + (FB_accessToken != null));
            Log.e(TAG, "FB ID: "+FB_id);
            new RegisterTask().execute(PixerApi.MEMBER_REGISTER_FACEBOOK, PixerApi.requestFBRegister(mAccount, mPassword, mUserName, FB_id, FB_accessToken));
            // mWaitingDialog must be assigned here, because RegisterTask.onPostExecute dismisses
            // it through this field.
            mWaitingDialog = DialogUtil.waitingDialog(this, false);
            mWaitingDialog.show();
        }

    }

    void showToast(String m) {
        Toast t = Toast.makeText(getApplicationContext(), m, Toast.LENGTH_LONG);
        t.setGravity(Gravity.CENTER, 0, 0);
        t.show();
    }

    void showToast(int res) {
        showToast(getString(res));
    }

    /**
     * Handles the registration reply. A null reply or a missing key falls through to the
     * connection-error toast. Code 200 saves the name and email and moves on. Any other code opens
     * a dialog whose two buttons map to goNextActivity(400) and goNextActivity(800).
     */
    private class RegisterTask extends PixerApi.PostTask {
        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            mWaitingDialog.dismiss();
            int Code ;
            if (jsonObject != null) {
                try {
                    // Each getter throws JSONException when its key is missing, which skips to the
                    // catch and then to the toast.
                    Boolean Success = jsonObject.getBoolean("Success");
                    String Message = jsonObject.getString("Message");
                    Code = jsonObject.getInt("Code");

                    Log.d(TAG, "Success=" + Success + "Message=" + Message + "Code=" + Code);

                    if (Code == 200) {
                        Preferences p = Preferences.getInstance(null);
                        p.setUserName(mUserName);
                        p.setUserId(mAccount);
                        goNextActivity(Code);
                        return;
                    }
                    else {
                        Log.d(TAG, "Success=" + Success + "Message=" + Message + "Code=" + Code);
                        // Every non-200 code is shown with the invalid-email title and message,
                        // whatever its value.
                        new AlertDialog.Builder(FbloginRegisterActivity.this)
                                .setTitle(R.string.Email_Invalid)
                                .setMessage(getString(R.string.Email_Invalid_Msg))
                                .setPositiveButton(R.string.Chg_email, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        goNextActivity(400);
                                    }
                                })
                                .setNegativeButton(R.string.Re_Login, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        goNextActivity(800);
                                    }
                                })
                                .show();
                        // Returning here skips the error toast below, which only runs for a null
                        // reply or a parse failure.
                        return;
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "exception", e);
                }
            }
            showToast(R.string.connection_error);
        }
    }

    /**
     * On every keystroke in any field, recomputes the button state from all four fields. A
     * password needs at least 8 characters (length > 7): "abc12345" (8) counts and "abc1234" (7)
     * does not.
     */
    class textChange implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
        @Override
        public void afterTextChanged(Editable s) {}
        @Override
        public void onTextChanged(CharSequence s, int start, int before,int count) {
            boolean Sign1 = false,Sign2 = false,Sign3 = false,sign4 = false;

            if (nameInfo.getText().length() > 0) {
                Sign1 = true;
            } else {
                Sign1 = false;
            }
            if (emailInfo.getText().length() > 0) {
                Sign2 = true;
            } else {
                Sign2 = false;
            }
            if(passwordInfo.getText().length()>7){
                Sign3 = true;
            }else{
                Sign3 = false;
            }
            if(mConfirm.getText().length()>7){
                sign4 = true;
            }else{
                sign4 = false;
            }
            if (Sign1 & Sign2 & Sign3 & sign4) {
                mRegister.setEnabled(true);
            } else {
                mRegister.setEnabled(false);
            }
        }
    }

}
