/*
 * Takes a reset code and a new password typed twice, for the email address passed in by
 * SendVerificationEmailActivity, and posts them as a password-change request. All three fields
 * share one watcher that keeps the confirm button disabled until the code is non-empty and both
 * passwords are at least eight characters long. The confirm click checks locally that the
 * passwords match and are long enough before any request is sent. Pressing back returns to the
 * email-sending screen instead of the previous back-stack entry.
 */
package com.pelvaro.main.pixer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import org.json.JSONObject;

public class ResetPasswordActivity extends Activity implements TextWatcher {
    private EditText mLoginCode;
    private EditText mInputPassword;
    private EditText mReputPassword;
    private String email;
    private String code;
    private String newpassword;
    private String confirmpassword;
    private Button mConfirm;
    private final String TAG = "ResetPasswordActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resetpassword);
        // Filled from the "Email" extra that SendVerificationEmailActivity puts on its intent.
        email = getIntent().getStringExtra("Email");
        mLoginCode = (EditText) findViewById(R.id.logincode);
        mInputPassword = (EditText) findViewById(R.id.input_password);
        mReputPassword = (EditText) findViewById(R.id.reput_password);
        // Every field uses the same listener, so an edit in any of them rechecks all three
        // lengths.
        mLoginCode.addTextChangedListener(this);
        mInputPassword.addTextChangedListener(this);
        mReputPassword.addTextChangedListener(this);
        mConfirm = (Button) findViewById(R.id.ok);
        mConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                code = mLoginCode.getText().toString();
                newpassword = mInputPassword.getText().toString();
                confirmpassword = mReputPassword.getText().toString();
                // The match is checked before the length. For example, "abcdefgh" twice (eight
                // characters) is sent, "abcdefg" twice shows the format error, and two different
                // short passwords show the mismatch message.
                if (newpassword.equals(confirmpassword) && (newpassword.length() > 7)) {
                    newpassword = mInputPassword.getText().toString();
                    new SendTask(10).execute(PixerApi.MEMBER_VERIFY_CHANGE_PASSWORD, PixerApi.requestVerifyChangePassword(email, newpassword, code));
                } else if (!newpassword.equals(confirmpassword)) {
                    showToast(R.string.confirm_password);
                } else {
                    showToast(R.string.invalid_password_format);
                }
                Log.d(TAG, "onConfirm");
            }
        });

    }

    @Override
    public void onBackPressed() {
        // Explicitly starts the email screen and finishes this one, so back always lands there.
        startActivity(new Intent().setClass(this, SendVerificationEmailActivity.class));
        finish();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Example: a code of "1" with passwords of eight and seven characters gives true, true,
        // false, so the button stays disabled.
        Boolean Sign1 = mLoginCode.getText().length() > 0;
        Boolean Sign2 = mInputPassword.getText().length() > 7;
        Boolean Sign3 = mReputPassword.getText().length() > 7;
        mConfirm.setEnabled(Sign1 & Sign2 & Sign3);
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    /**
     * Code 200 goes to MainActivity and closes this screen. Any other code shows the server
     * message. A failed request or a reply missing Success, Message or Code shows the error,
     * leaving the user here.
     */
    private class SendTask extends PixerApi.PostTask {
        int mMsg = -1;

        public SendTask(int Msg) {
            mMsg = Msg;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            boolean Success;
            String Message;
            int Code;
            Log.d(TAG, "onPostExecute");
            try {
                // The branch below depends only on Code, so a reply with Success false but Code
                // 200 still goes on to MainActivity.
                Success = result.getBoolean("Success");
                Message = result.getString("Message");
                Code = result.getInt("Code");
                Log.d(TAG, "Code" + Code);
                if (Code == 200) {
                    startActivity(new Intent(ResetPasswordActivity.this, MainActivity.class));
                    ResetPasswordActivity.this.finish();
                } else {
                    // The shared error string is formatted with the numeric code and the server's
                    // message.
                    showToast(getString(R.string.general_request_error, Code, Message));
                }
            } catch (Exception e) {
                Log.e(TAG, "onPostExecute", e);
                showToast(R.string.connection_error);
            }
        }
    }

    /**
     * The toast is long and centered, and uses the application context.
     */
    void showToast(String msg) {
        Toast toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    void showToast(int msgid) {
        showToast(getString(msgid));
    }
}
