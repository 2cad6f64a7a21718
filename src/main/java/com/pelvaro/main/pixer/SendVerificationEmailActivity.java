/*
 * Lets the user confirm or edit an email address, prefilled from the stored user id, and sends a
 * forgot-password request for it. The click does not wait for the reply. It immediately opens
 * ResetPasswordActivity with the address as the "Email" extra and finishes this screen. The
 * request's reply arrives later in SendTask, after this activity has finished. Pressing back
 * returns to LogInActivity.
 */
package com.pelvaro.main.pixer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import org.json.JSONObject;

public class SendVerificationEmailActivity extends Activity implements TextWatcher {

    private final String TAG = "SendVerificationEmailActivity";
    private EditText emailInfo = null;
    private Button mSendEmailButton;
    private String mEmail;

    private Preferences mPref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_verification_email);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        mPref = Preferences.getInstance(null);
        emailInfo = (EditText) findViewById(R.id.inputemail);
        // The text is set before the watcher is attached, so this prefill does not run
        // onTextChanged. The button keeps its layout state until the first edit.
        emailInfo.setText(mPref.getUserId());
        emailInfo.addTextChangedListener(this);
        mSendEmailButton = (Button) findViewById(R.id.sendemail);
        mSendEmailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEmail = emailInfo.getText().toString();
                // The request runs in the background. The following lines move to the reset screen
                // without waiting for its result.
                new SendTask(10).execute(PixerApi.MEMBER_FORGOT_PASSWORD, PixerApi.requestforgotPassword(mEmail));
                Intent intent = new Intent();
                intent.setClass(SendVerificationEmailActivity.this, ResetPasswordActivity.class);
                // ResetPasswordActivity reads this extra in onCreate as the address for the
                // password change.
                intent.putExtra("Email", mEmail);
                startActivity(intent);
                SendVerificationEmailActivity.this.finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        startActivity(new Intent().setClass(this, LogInActivity.class));
        finish();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Any non-empty text enables sending; the address format is not checked here.
        mSendEmailButton.setEnabled(emailInfo.getText().length() > 0);
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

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
            JSONObject data;
            try {
                // Success, Message and Code must all be present. Missing fields or a failed
                // request end in the empty catch, so no message is shown.
                Success = result.getBoolean("Success");
                Message = result.getString("Message");
                Code = result.getInt("Code");
                if (Code == 200) {
                    data = result.getJSONObject("Data");
                    @SuppressWarnings("unused")
                    String token = data.getString("AccessToken");
                } else {
                    // Only a non-200 reply that parsed fully shows anything, using the same
                    // formatted code-and-message string as the other screens.
                    showToast(getString(R.string.general_request_error, Code, Message));
                }
            } catch (Exception e) {
            }
        }
    }

    void showToast(String msg) {
        Toast toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    void showToast(int msgid) {
        showToast(getString(msgid));
    }

}
