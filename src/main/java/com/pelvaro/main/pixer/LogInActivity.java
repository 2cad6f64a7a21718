/*
 * Runs the login screen and chains three server requests through one Handler keyed on message
 * codes. The login reply (10) stores name, token and user id in Preferences and starts a member
 * info query (15). That reply stores backup status and starts a device status query (20), whose
 * reply updates Devices before leaving the screen. The waiting dialog opened on click is shared
 * state that error paths and goNextActivity dismiss. Code 105 sets mAccountNotVerified so
 * goNextActivity routes to email registration instead.
 */
package com.pelvaro.main.pixer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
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

public class LogInActivity extends Activity {

	private static String TAG = "LogInActivity";

	private EditText emailInfo = null; 	
	private EditText passwordInfo = null;	
	private Button mLogIn;	
	public String content;

	public String userAccount = null;
	public String userPassword = null;

	private Preferences mPref = null;

	private Dialog mdialog;
	private boolean mAccountNotVerified = false;
	
	/**
	 * Each case reads msg.obj as the JSONObject a task posted from onPostExecute; msg.what selects
	 * which stage of the chain the reply belongs to.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			JSONObject jsonObject = null;
			switch (msg.what) {
			case 10:

				jsonObject = (JSONObject) msg.obj;
				Log.d(TAG, "Login " + msg.what);
				try {
					String Message = jsonObject.getString("Message");
					int Code = jsonObject.getInt("Code");
					// On 200 the Data fields are saved first, because case 15 reads the token and
					// user id back from Preferences rather than from this reply.
					if (Code == 200) {
						JSONObject jsonObj = jsonObject.getJSONObject("Data");

						String name = jsonObj.getString("Name");
						String token = jsonObj.getString("AccessToken");
						String email = jsonObj.getString("UserId");

						mPref.setUserName(name);
						mPref.setAccessToken(token);
						mPref.setUserId(email);

						String result = PixerApi
								.requestSelectInfo(token, email);
						// QueryTask is built with 15 so its reply returns to the case below.
						new QueryTask(15)
								.execute(new String[] {
										PixerApi.MEMBER_SELECT_INFO, result });

					} else if (Code == 105) {
						// account exists but its email is not verified yet
						mAccountNotVerified = true;
						goNextActivity();
					} else {
						// Any code other than 200 or 105 ends the chain here, and the toast shows
						// both the code and the server message.
						if (mdialog != null) {
							mdialog.dismiss();
							mdialog = null;
						}
						showToast(getString(R.string.general_request_error, Code,
								Message));
					}
				} catch (Exception e) {
					// Catching Exception also covers missing keys, since getString and getInt
					// throw JSONException when a field is absent.
					if (mdialog != null) {
						mdialog.dismiss();
						mdialog = null;
					}
					Log.e(TAG, "exception", e);
					showToast(R.string.connection_error);
				}
				break;

			case 15:
				jsonObject = (JSONObject) msg.obj;
				Log.d(TAG, "SelectInfo " + msg.what);
				try {
					if (jsonObject.getBoolean("Success")) {
						String name = jsonObject.getJSONObject("Data").getString("UserName");
						Boolean BackupStatus = jsonObject.getJSONObject("Data").getBoolean("BackupStatus");
						mPref.setBackupStatus(BackupStatus);
						mPref.setUserName(name);							
						// These values were stored by case 10 of the same chain.
						String token = mPref.getAccessToken();
						String email = mPref.getUserId();							
						String result = PixerApi.requestDeviceStatus(token,
								email);
						// LoginTask with 20 routes the device status reply to the next case.
						new LoginTask(20)
								.execute(new String[] {
										PixerApi.DEVICE_ALL_STATUS, result });					                                    
					} else {
						mPref.setAccessToken(null); //force to login again!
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
				break;

			case 20:
				jsonObject = (JSONObject) msg.obj;
				Log.d(TAG, "All Status " + msg.what);
				try {
					// Device data is applied only when Code is 200, but goNextActivity below still
					// runs on any other code or on a JSON error.
					if (200 == jsonObject.getInt("Code")) {
						Devices.updateFromJSONObject(jsonObject);						
					}
				} catch (JSONException e) {
					Log.e(TAG, "exception", e);
				}
				goNextActivity();
				break;
			// Any other what value dismisses the dialog and leaves the screen.
			default:
				if (mdialog != null) {
					mdialog.dismiss();
				}
				goNextActivity();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState){
	    super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);		
		// Keeps the soft keyboard hidden when the screen opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		emailInfo = (EditText)findViewById(R.id.loginemail);		
		passwordInfo = (EditText)findViewById(R.id.loginpwd);
		mLogIn = (Button) findViewById(R.id.contine);
        // One watcher serves both fields, so editing either one re-checks whether login is
        // enabled.
        textChange tc1=new textChange();
        emailInfo.addTextChangedListener(tc1);
        passwordInfo.addTextChangedListener(tc1);
		Button forget = (Button) findViewById(R.id.forgetpass);
        forget.setPaintFlags(forget.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

		mPref = Preferences.getInstance(null);

		// find my email and get it
		String email = mPref.getUserId();

		// Prefills the email field with the user id saved by an earlier successful login.
		if (email != null) {
			emailInfo.setText(email);	
		}
	}
	
	@Override
	public void onBackPressed() {
	    // Back returns to FirstLogInActivity and finishes this screen so it is not left on the
	    // stack.
	    startActivity(new Intent().setClass(this, FirstLogInActivity.class));
	    finish();
	}
	
    public void onContinueClick(View v) {
		// Without a network the click does nothing: no dialog, request or message.
		if (NetUtils.isNetworkAvailable(getApplicationContext())) {		
			userAccount = emailInfo.getText().toString();
			userPassword = passwordInfo.getText().toString();
			// The dialog is kept in mdialog so the handler, the tasks and goNextActivity can
			// dismiss it later.
			mdialog = DialogUtil.waitingDialog(this, false);
			mdialog.show();

			String result = PixerApi.requestLogin(userAccount, userPassword);
			new LoginTask(10).execute(new String[] {
					PixerApi.MEMBER_LOGIN, result });
		}
	}

    public void onForgetPassClick(View v) {
		Intent intent = new Intent(this, SendVerificationEmailActivity.class);
		startActivity(intent);
		finish();
    }
    
	/**
	 * Forwards a non-null reply to the handler under the code given at construction; a null reply
	 * dismisses the dialog and shows a connection error.
	 */
	private class QueryTask extends PixerApi.PostTask {
		int mMsg = -1;

		public QueryTask(int msg) {
			mMsg = msg;
		}

		@Override
		protected void onPostExecute(JSONObject json) {
			if (json != null) {
				Log.d(TAG, "SelectInfo Task:" + json.toString());
				mHandler.sendMessage(mHandler.obtainMessage(mMsg, json));
			} else {
				Log.d(TAG, "SelectInfo Task fail");
				if (mdialog != null) {
					mdialog.dismiss();
					mdialog = null;
				}
				showToast(R.string.connection_error);
			}
		}
	}	
    
	/**
	 * Like QueryTask, but a null reply only dismisses the dialog and shows no message.
	 */
	private class LoginTask extends PixerApi.PostTask {
		int mMsg = -1;

		public LoginTask(int msg) {
			mMsg = msg;
		}

		@Override
		protected void onPostExecute(JSONObject json) {
			if (json != null) {
				Log.d(TAG, "LoginTask: response received");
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
     * Clears the dialog, then picks the next screen. An unverified account goes to
     * RegisterEmailActivity with the typed password as an extra.
     */
    private void goNextActivity() {
    	if (mdialog != null) {
    		mdialog.dismiss();
    		mdialog = null;
    	}
    	if (mAccountNotVerified) {
    		Intent intent = new Intent(this, RegisterEmailActivity.class);
    		intent.putExtra("Password", userPassword);
    		startActivity(intent);
    	} else {
			// With zero known devices the user goes to NewFrameActivity; with one or more,
			// MainActivity.
			if (Devices.mDevices.size() == 0){
				startActivity(new Intent(this, NewFrameActivity.class));
			} else {
				startActivity(new Intent(this, MainActivity.class));
			}
    	}
    	finish();
    }

    void showToast(String m) {
    	Toast t = Toast.makeText(getApplicationContext(), m, Toast.LENGTH_LONG);
    	// Centers the toast on both axes with no offset.
    	t.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
    	t.show();
    }
	
    void showToast(int res) {
    	showToast(getString(res));
    }
	
    class textChange implements TextWatcher{  
        public void afterTextChanged(Editable arg0) {  
        }  
        public void beforeTextChanged(CharSequence cs, int start, int count,  int after){  
        }  
        public void onTextChanged(CharSequence cs, int start, int before, int count) {  
            // login is enabled once an email is entered and the password has at least 8 characters
            boolean Sign1 = emailInfo.getText().length() > 0;  
            boolean Sign2 = passwordInfo.getText().length() > 7;              
            // Both conditions must hold. For example, a filled email with a 7-character password
            // leaves the button disabled, and an 8-character one enables it.
            mLogIn.setEnabled(Sign1&Sign2);   
        }  
      }  
    
}
