/*
 * Settings screen with two toggle buttons whose selected state mirrors two stored preference
 * flags, a status line for a third flag, and buttons that open other screens, web pages or an
 * email chooser. onResume copies the stored flags into the buttons and enables the toggles only
 * when an active network exists. A toggle click flips the button at once and posts the new state
 * to the server when it differs from the stored flag. The stored flag changes only after a reply
 * with Code 200, so a failed request is undone on the next onResume.
 */
package com.pelvaro.main.pixer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsActivity extends Activity {
	private String TAG = SettingsActivity.class.getSimpleName();
	private Preferences mPref;
	private Button mEmailSwitch;
	private Button mSubscriptionSwitch;
	private TextView mSegmentedUploadStatus;
	private Boolean mIsCheck;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);

		mPref = Preferences.getInstance();

		mEmailSwitch = (Button) findViewById(R.id.emailswitch);
		mSubscriptionSwitch = (Button) findViewById(R.id.subscription_switch);
		// Create two sections with different styles
		String sub = getString(R.string.email_photo_uploaded);
		SpannableString subSpan = new SpannableString(sub);
		// Both spans cover the whole subtitle, from 0 to its length, so only the appended second
		// line is recoloured and shrunk, not the button's own label.
		subSpan.setSpan(new ForegroundColorSpan(0xFFAAAAAA), 0, sub.length(), 0);
		subSpan.setSpan(new RelativeSizeSpan(0.8f), 0, sub.length(), 0); // smaller = 0.8

		// Adding "\n" to the label makes a plain String from it, and the styled subtitle is then
		// appended as a second line.
		Spannable textResume = new SpannableStringBuilder(mEmailSwitch.getText() + "\n").append(subSpan);
		mEmailSwitch.setText(textResume);

		sub = getString(R.string.g_plus_message);
		SpannableString subSpan1 = new SpannableString(sub);
		subSpan1.setSpan(new ForegroundColorSpan(0xFFAAAAAA), 0, sub.length(), 0);
		subSpan1.setSpan(new RelativeSizeSpan(0.8f), 0, sub.length(), 0); // smaller = 0.8

		textResume = new SpannableStringBuilder(mSubscriptionSwitch.getText() + "\n").append(subSpan1);
		mSubscriptionSwitch.setText(textResume);

		mSegmentedUploadStatus = (TextView) findViewById(R.id.segmented_status);
	}

	public void onEmailSwitchClick(View v) {
		// Stored in a field because SendUpdateInfo reads it when the task is created. The new
		// state is the inverse of the current selection.
		mIsCheck = !v.isSelected();
		// The request is skipped when the stored flag already equals the new state, but the button
		// is still updated below.
		if (mPref.getBackupStatus() != mIsCheck) {
			new SendUpdateInfo().execute(
					PixerApi.MEMBER_UPDATE_INFO,
					PixerApi.requestUpdateInfo(mPref.getUserName(), mIsCheck));
		}
		// The button shows the new state before the server answers; if the request fails, the next
		// onResume restores the stored value.
		v.setSelected(mIsCheck);
	}

	public void onSegmentedClick(View v) {
		startActivity(new Intent(this, SegmentedUploadingSettingActivity.class));
	}

	public void onSubscriptionSwitchClick(View v) {
		// The new state is held in a final local so that the anonymous task can read it in
		// onPostExecute, instead of in a field as the email toggle does.
		final boolean checked = !v.isSelected();
		if (mPref.getSubscriptionStatus() != checked) {
			PixerApi.PostTask task = new PixerApi.PostTask() {
				@Override
				protected void onPostExecute(JSONObject jsonObject) {
					try {
						// Only a non-null reply with Code 200 commits the new state. A null reply,
						// a missing Code or any other code leaves the stored flag unchanged.
						if (jsonObject != null && jsonObject.getInt("Code") == 200) {
							mPref.setSubscriptionStatus(checked);
						}
					} catch (JSONException e) {
						Log.e(TAG, "exception", e);
					}
				}
			};

			task.execute(PixerApi.MEMBER_SUBSCRIPTION, PixerApi.requestSubscription(checked));
		}
		v.setSelected(checked);
	}

	public void onBackClick(View v) {
		onBackPressed();
	}

	public void privacy(View v) {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW,
				Uri.parse("http://vendor.example/product/Pixer/privacypolicy\\"));
		startActivity(browserIntent);
	}

	public void faq(View v) {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW,
				Uri.parse("http://vendor.example/product/Pixer/FAQ"));
		startActivity(browserIntent);
	}

	public void teaching(View v) {
		// The skip flag is cleared before MainActivity starts with the tutorial action. finish()
		// removes this screen, so Back does not return here.
		mPref.setSkipTutor(false);
		PixerDataTracker.getInstance(SettingsActivity.this).sendTutorial(null);
		startActivity(
				new Intent(this, MainActivity.class)
						.setAction("pixer.START_TUTORIAL"));
		finish();
	}

	public void aboutus(View v) {
		Intent intent = new Intent();
		intent.setClass(this,AboutUsActivity.class);
		startActivity(intent);
	}

	public void contactus(View v) {
		Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
		emailIntent.setData(Uri.parse("mailto:service@vendor.example"));
		startActivity(Intent.createChooser(emailIntent, "Send Email"));
	}

	@Override
	public void onResume() {
		super.onResume();

		//check network connection and toggle button
		ConnectivityManager mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
		// A null active network means no connection, so both server-backed toggles are disabled;
		// the segmented setting stays reachable.
		if (mNetworkInfo != null) {
			mEmailSwitch.setEnabled(true);
			mSubscriptionSwitch.setEnabled(true);
		} else {
			mEmailSwitch.setEnabled(false);
			mSubscriptionSwitch.setEnabled(false);
		}

		// This runs on every resume, so a toggle whose request failed shows the stored value
		// again.
		mEmailSwitch.setSelected(mPref.getBackupStatus());
		mSubscriptionSwitch.setSelected(mPref.getSubscriptionStatus());
		if (mPref.getSegmentedUploadStatus()) {
			mSegmentedUploadStatus.setText(R.string.switch_state_on);
		} else {
			mSegmentedUploadStatus.setText(R.string.switch_state_off);
		}
	}

	/**
	 * Saves mIsCheck as it stood when the task was created, which is the value the request sent.
	 */
	private class SendUpdateInfo extends PixerApi.PostTask {
		private final boolean mChecked = mIsCheck;
		@Override
		protected void onPostExecute(JSONObject jsonObject) {
			try {
				if (jsonObject != null && jsonObject.getInt("Code") == 200) {
					mPref.setBackupStatus(mChecked);
				}
			} catch (JSONException e) {
				Log.e(TAG, "exception", e);
			}
		}
	}
}
