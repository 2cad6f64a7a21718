/*
 * Posts the emailed verification code together with the stored account id, and on success logs in
 * with that account and a password passed in by the launching intent. If the login succeeds, it
 * stores the access token and opens NewFrameActivity. onContinueClick starts a chain in which
 * checkVerifyResult either starts the login request or stops, and checkLoginResult ends it. All of
 * these steps share one waiting dialog that stays up until the chain ends. The continue button is
 * enabled only while the code field holds at least six characters.
 */
package com.pelvaro.main.pixer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Paint;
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

public class RegisterEmailActivity extends Activity implements
		TextWatcher {
	private static String TAG = "RegisterEmailActivity";
	private EditText Valiate = null;
	private Button mContinueButton;
	/**
	 * Waiting dialog created in onContinueClick; whichever result handler ends the chain dismisses
	 * it and sets it back to null.
	 */
	private Dialog mdialog;
	private String myAccount;
	/**
	 * Comes from the "Password" intent extra and is used only for the login that follows a
	 * successful verification.
	 */
	private String myPassword;
	private Preferences mPref;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_email);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		Valiate = (EditText) findViewById(R.id.valiate);
		Valiate.addTextChangedListener(this);
		mContinueButton = (Button) findViewById(R.id.contine);
		Button again = (Button) findViewById(R.id.email_again);
		again.setPaintFlags(again.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		// The account id is read from stored preferences, not from the intent.
		mPref = Preferences.getInstance(null);
		myAccount = mPref.getUserId();
		myPassword = getIntent().getStringExtra("Password");

	}

	/**
	 * An empty field shows a hint toast. Otherwise task code 10 is used, so the reply is routed to
	 * checkVerifyResult.
	 */
	public void onContinueClick(View v) {
		if (Valiate.length() == 0) {
			showToast(R.string.hint_email_code);
		} else {
			mdialog = DialogUtil.waitingDialog(this, false);
			mdialog.show();
			new RequestTask(10).execute("/Verify/Email", PixerApi.requestRegisterVerify(
					myAccount, Valiate.getText().toString()));
		}
	}

	public void onAgainClick(View v) {

	}

	/**
	 * responseCode starts at 0, so a reply that cannot be parsed falls to the else branch with the
	 * connection error. If Code parses as 200 but Message is missing, responseCode is already 200
	 * and the login still runs.
	 */
	private void checkVerifyResult(JSONObject result) {
		int responseCode = 0;
		String message = null;
		try {
			responseCode = result.getInt("Code");
			message = getString(R.string.general_request_error, responseCode,
					result.getString("Message"));
		} catch (Exception e) {
			Log.e(TAG, "", e);
			message = getString(R.string.connection_error);
		}

		// The dialog is left open here because the login request continues the chain; task code 20
		// routes its reply to checkLoginResult.
		if (responseCode == 200) {
			new RequestTask(20).execute(PixerApi.MEMBER_LOGIN, PixerApi.requestLogin(myAccount, myPassword));
		} else {
			mdialog.dismiss();
			mdialog = null;
			showToast(message);
		}
	}

	/**
	 * The dialog is dismissed before parsing, so it closes on every outcome, including a malformed
	 * reply.
	 */
	private void checkLoginResult(JSONObject result) {
		mdialog.dismiss();
		mdialog = null;
		JSONObject data;
		String Message;
		int Code;
		try {
			Message = result.getString("Message");
			Code = result.getInt("Code");
			// A 200 reply must carry Data.AccessToken. If it is missing, the exception is caught
			// and the connection error is shown instead of moving on.
			if (Code == 200) {
				data = result.getJSONObject("Data");
				String token = data.getString("AccessToken");
				mPref.setAccessToken(token);
				goNextActivity();
			} else {
				showToast(getString(R.string.general_request_error, Code,
						Message));
			}
		} catch (Exception e) {
			showToast(R.string.connection_error);
		}
	}

	private void goNextActivity() {
		startActivity(new Intent(this, NewFrameActivity.class));
		// Finishing removes this screen from the back stack once the token is stored.
		finish();
	}

	void showToast(String msg) {
		Toast toast = Toast.makeText(getApplicationContext(), msg,
				Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	void showToast(int msgid) {
		showToast(getString(msgid));
	}

	/**
	 * mMsg picks the handler for the reply: 10 verifies, 20 logs in, and any other value ignores
	 * the result.
	 */
	private class RequestTask extends PixerApi.PostTask {
		int mMsg = -1;

		public RequestTask(int Msg) {
			mMsg = Msg;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			if (mMsg == 10) {
				checkVerifyResult(result);
			} else if (mMsg == 20) {
				checkLoginResult(result);
			}
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// The button is enabled only at six or more characters, for example "12345" keeps it
		// disabled and "123456" enables it.
		mContinueButton.setEnabled((Valiate.length() >= 6));
	}

	@Override
	public void afterTextChanged(Editable s) {
	}
}
