/*
 * Runs the sign-up screen: it collects name, email, password and a confirmation, and posts a
 * register request. One shared watcher enables the continue button only while the fields pass its
 * length checks. onContinueClick checks that the confirmation matches and then starts RegisterTask
 * behind a waiting dialog. When the task finishes, a response with Code 200 stores the name and
 * account in Preferences and hands the password on to RegisterEmailActivity. Any other code, or a
 * response that cannot be read, shows a toast.
 */
package com.pelvaro.main.pixer;

import android.app.Activity;
import android.app.Dialog;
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

public class RegisterActivity extends Activity{

    private static final String TAG = "RegisterActivity";
    private EditText nameInfo = null;
    private EditText emailInfo = null;
    private EditText passwordInfo = null;
    private EditText mConfirm = null;
    private Button mRegister;
    private String mAccount = null;
    private String mPassword = null;
    private String mUserName = null;
    private Dialog mWaitingDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        // Keeps the soft keyboard hidden when the screen first opens, until a field is tapped.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        nameInfo = (EditText)findViewById(R.id.name);
        emailInfo = (EditText)findViewById(R.id.email);
        passwordInfo = (EditText)findViewById(R.id.password);
        mConfirm = (EditText)findViewById(R.id.confirm);

        /* can not register when any EditText component is empty */
        this.mRegister = (Button)findViewById(R.id.contine);
        // A single watcher serves all four fields because it re-reads every field on each change.
        // Until the first edit, the button's enabled state comes from the layout.
        textChange tc1 = new textChange();
        nameInfo.addTextChangedListener(tc1);
        emailInfo.addTextChangedListener(tc1);
        passwordInfo.addTextChangedListener(tc1);
        mConfirm.addTextChangedListener(tc1);
    }

    @Override
    public void onBackPressed() {
        // Going back explicitly reopens FirstLogInActivity and finishes this screen, rather than
        // relying on the back stack.
        Intent firstLogIn = new Intent().setClass(this, FirstLogInActivity.class);
        startActivity(firstLogIn);
        finish();
    }

    public void goNextActivity(){
        Log.d(TAG, "Finish");
        Intent registerEmail = new Intent(this, RegisterEmailActivity.class);
        // Only the password travels as an extra; the account and user name are kept in Preferences
        // instead.
        registerEmail.putExtra("Password", mPassword);
        startActivity(registerEmail);
        finish();
    }

    public void onContinueClick(View v){
        // Only non-emptiness is checked here, so the 8-character minimum holds only through the
        // button's enabled state.
        if(emailInfo.length() != 0 && passwordInfo.length() != 0 && nameInfo.length() != 0 && mConfirm.length() != 0){
            mAccount = emailInfo.getText().toString();
            mPassword = passwordInfo.getText().toString();
            mUserName = nameInfo.getText().toString();
            String confirm = mConfirm.getText().toString();

            if(!confirm.equals(mPassword)){
                showToast(R.string.confirm_password);
                return;
            }
            // The dialog is created after the task starts, and onPostExecute dismisses
            // mWaitingDialog, so it relies on the field being set by then.
            new RegisterTask().execute(PixerApi.MEMBER_REGISTER, PixerApi.requestRegister(mAccount, mPassword, mUserName));
            mWaitingDialog = DialogUtil.waitingDialog(this, false);
            mWaitingDialog.show();
        }
    }

    void showToast(String m) {
        Toast t;
        t = Toast.makeText(getApplicationContext(), m, Toast.LENGTH_LONG);
        t.setGravity(Gravity.CENTER, 0, 0);
        t.show();
    }

    void showToast(int res) {
        showToast(getString(res));
    }

    private class RegisterTask extends PixerApi.PostTask{
        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            mWaitingDialog.dismiss();
            try {
                if (jsonObject == null) {
                    showToast(R.string.connection_error);
                    return;
                }

                // Each getter throws JSONException if its key is missing or has the wrong type,
                // and the catch below reports that as a connection error.
                Boolean Success = jsonObject.getBoolean("Success");
                String Message = jsonObject.getString("Message");
                int Code = jsonObject.getInt("Code");
                Log.d(TAG, "Success=" + Success + "Message=" + Message + "Code=" + Code);

                // Success is only logged; the choice of outcome rests on Code alone.
                if (Code == 200) {
                    Preferences p = Preferences.getInstance(null);
                    p.setUserName(mUserName);
                    p.setUserId(mAccount);
                    goNextActivity();
                    return;
                }

                // The error text is formatted with the code and the server message, for example
                // Code 409 with its Message.
                showToast(getString(R.string.general_request_error, Code, Message));
            } catch (JSONException e) {
                Log.e(TAG, "exception", e);
                showToast(R.string.connection_error);
            }
        }
    }

    /* entry verify process, the register button is enabled only when Name and Email
     * are not empty and Password and Confirm have at least 8 characters */
    class textChange implements TextWatcher {
        @Override
        public void afterTextChanged(Editable arg0) {
        }

        @Override
        public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
                                      int arg3) {
        }

        @Override
        public void onTextChanged(CharSequence cs, int start, int before, int count) {
            boolean Sign1 = nameInfo.getText().length() > 0;
            boolean Sign2 = emailInfo.getText().length() > 0;
            boolean Sign3 = passwordInfo.getText().length() > 7;
            boolean Sign4 = mConfirm.getText().length() > 7;

            // For example, name "a", email "b", an 8-character password and a 7-character confirm
            // give Sign4 false, so the button stays disabled.
            mRegister.setEnabled(Sign1 & Sign2 & Sign3 & Sign4);
        }
    }
}
