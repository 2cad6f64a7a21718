/*
 * Splash screen that leaves only when three gates have cleared: the SPLASH_LENGTH timer, a data
 * sync followed by a version check when the network is up, and the runtime permission requests.
 * Each path ends in goNextActivity, which returns early until every gate is clear, so whichever
 * step finishes last starts navigation. mHandler receives the sync result (MSG_LOAD_DEVICES), the
 * version-check result (MSG_RESULTXX) and the timeout (any other what). launchNextActivity then
 * picks EntryActivity, NewFrameActivity or MainActivity from the token, the device list and a
 * preference, and finishes the splash.
 */
package com.pelvaro.main.pixer;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class FirstScreenActivity extends Activity{
	private final String TAG = "FirstScreen";
	private final long SPLASH_LENGTH = 2000;

	/**
	 * Reset in onCreate. When true, goNextActivity asks the user to update before launching, and
	 * its OK button opens DL_url.
	 */
	static private boolean Upgrade=false;
	/**
	 * Download URL chosen by CheckVersionAsyncTask.onPostExecute from the stored country, and
	 * opened by the OK button of either update dialog.
	 */
	static private String DL_url=null;
	static private boolean IsAppInReview=false;
	private boolean mIsNetworkAvailable = false;
	/**
	 * Gates read by goNextActivity. mTaskRunning is set while the sync and version check run,
	 * mPermissionChecking while permission requests or the write-settings dialog are pending, and
	 * mSplashTimeout once the delayed message arrives.
	 */
	private boolean mTaskRunning = false;
	private boolean mPermissionChecking = false;
	private boolean mWriteSettingsRequested = false;
	private boolean mSplashTimeout = false;
	private String mToken = null;
	private String mId = null;
	static private String CurrentVersion=null;

    private final String VERSION_CHECK_URL_CN = "http://apk.hiapk.com/appinfo/com.pelvaro.main.pixer";
    private final String BaiduDL_URL ="http://shouji.baidu.com/s?wd=pixer%21+pelvaro&data_type=app&f=header_software@input@btn_search";
	private final String AndroidDL_URL="https://play.google.com/store/apps/details?id=com.pelvaro.main.pixer";
	/**
	 * Requested together with request code 2. CHANGE_NETWORK_STATE is the only permission whose
	 * sole denial leads to the write-settings fallback instead of finishing.
	 */
	private String permissionArray[] = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.CHANGE_NETWORK_STATE};
	
	private Preferences mPref;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_firstscreen);

		Upgrade=false;
		mPref = Preferences.getInstance();
		// Only user type 1 keeps its stored token. Any other type clears it, so launchNextActivity
		// opens EntryActivity.
		if (mPref.getUserType() != 1) {
			mToken = null;
			mPref.setAccessToken(null);
		} else {
			mToken = mPref.getAccessToken();
		}
		mId = mPref.getUserId();

		mIsNetworkAvailable = NetUtils.isNetworkAvailable(getApplicationContext());

		// The what value -1 matches no case in handleMessage, so after 2000 ms it reaches the
		// default branch and sets mSplashTimeout.
		mHandler.sendEmptyMessageDelayed(-1, SPLASH_LENGTH);

		if (!PermissionUtils.checkSelfPermissionArrayinFirstScreen(this, permissionArray) ) {
			Log.d(TAG, "Grant Permission...");
			// Set before the request so that goNextActivity waits for onRequestPermissionsResult
			// even if the timer fires first.
			mPermissionChecking = true;
			PermissionUtils.checkPermissionArray(this, permissionArray, 2);
		}

		Log.d(TAG, "CheckZone..." + PixerApi.requestCheckZone());
		// Without network mTaskRunning stays false, so only the timer and the permissions gate
		// navigation, and no version check runs.
		if (mIsNetworkAvailable)
		{
			mTaskRunning = true;
			// The prepared message carries MSG_LOAD_DEVICES, the case in handleMessage that starts
			// the version check.
			PixerDataTracker.getInstance(this).syncAll(mHandler.obtainMessage(MSG_LOAD_DEVICES));

		}


	}

	private final int MSG_LOAD_DEVICES = 3;
	private final int MSG_RESULTXX = 10;
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_LOAD_DEVICES:
				String Country=mPref.getCountry();
				// The token is read again here, so a value stored during the sync is used when
				// launchNextActivity chooses the next screen.
				mToken = mPref.getAccessToken();

				if (Country != null) {
				    // Installed version that CheckVersionAsyncTask compares against. CN fetches a
				    // different page because doInBackground uses a different version pattern for
				    // CN.
				    String VersionName = "2.51.1";
					if (Country.equals("CN"))
						new CheckVersionAsyncTask(FirstScreenActivity.this,VersionName).execute(VERSION_CHECK_URL_CN);
					else
						new CheckVersionAsyncTask(FirstScreenActivity.this,VersionName).execute(AndroidDL_URL);
					break;
				}
				else {
					mTaskRunning = false;
					goNextActivity();
					break;
				}

			case MSG_RESULTXX:
				mTaskRunning = false;
				goNextActivity();
				break;

			// Reached by the delayed -1 message sent in onCreate.
			default:
				mSplashTimeout = true;
				goNextActivity();
				break;
			}
		}
	};
	
	public void goNextActivity(){


		// Every gate must be clear. For example, if the timer fires while the version check is
		// running, this returns, and the later MSG_RESULTXX call gets through. isFinishing stops a
		// second launch after finish has been called.
		if (mSplashTimeout == false || mTaskRunning == true || mPermissionChecking == true || isFinishing()) {
			return;
		}

		if(Upgrade){

			new AlertDialog.Builder(this)
					.setTitle(R.string.soft_update_title)
					.setMessage(R.string.soft_update_info)
					.setCancelable(false)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
													int which) {
									Intent browserIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(DL_url));
									startActivity(browserIntent);
								}
							}
					)
					.setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
													int which) {
									launchNextActivity();
								}
							}
					).show();
		}

		else {
			launchNextActivity();
		}

	}
	
	/**
	 * Without a token the user goes to EntryActivity. With a token, an empty Devices.mDevices list
	 * sends the user to NewFrameActivity when getShowNewFrame is true; otherwise MainActivity
	 * opens. finish removes the splash, so back does not return to it.
	 */
	public void launchNextActivity(){
		if (mToken == null) {
			Intent intent = new Intent(this, EntryActivity.class);
			startActivity(intent);
		} else {
			if(Devices.mDevices.size() == 0)
			{
				if (mPref.getShowNewFrame())
					startActivity(new Intent(getApplicationContext(), NewFrameActivity.class));
				else
					startActivity(new Intent(getApplicationContext(), MainActivity.class));
			}
			else
				startActivity(new Intent(getApplicationContext(), MainActivity.class));
		}
		finish();
	}
	
	/**
	 * Posts a non-null JSON result to mHandler under mMsg. On null it clears mTaskRunning itself,
	 * because no handler case would run.
	 */
	private class QueryTask extends PixerApi.PostTask {
		int mMsg = -1;
		
		public QueryTask(int msg) {
			mMsg = msg;
		}
		
		@Override
		protected void onPostExecute(JSONObject json) {
			if (json != null) {
				mHandler.sendMessage(mHandler.obtainMessage(mMsg, json));
			} else {
				Log.d(TAG, "QueryTask fail");
				mTaskRunning = false;
				goNextActivity();
			}
		}
	}


	@TargetApi(23)
	private void checkWriteSettingsPermission(){
		// Already writable counts as passing the check, so navigation may proceed at once.
		if (!Settings.System.canWrite(this)) {
			mPermissionChecking = true;
			new AlertDialog.Builder(this)
					.setTitle(R.string.permission_denied)
					.setMessage(R.string.enable_permission)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							// Set before leaving, so the dismiss listener returns early and
							// onResume rechecks access when the user comes back from the system
							// screen.
							mWriteSettingsRequested = true;
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:" + getPackageName()));
							startActivity(intent);
						}
					}).setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							// Runs whichever way the dialog closes. After OK the check waits for
							// onResume. Otherwise, if write-settings access is still missing, the
							// activity finishes.
							if (mWriteSettingsRequested) {
								return;
							}
							if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
								if (!Settings.System.canWrite(FirstScreenActivity.this)) {
									finish();
								} else {
									mPermissionChecking = false;
									goNextActivity();
								}
							}
						}
					}).show();
		}
		else{
			mPermissionChecking = false;
			goNextActivity();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The flag is cleared first, so later resumes do not repeat the check or call finish
		// again.
		if (mWriteSettingsRequested && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			mWriteSettingsRequested = false;
			if (!Settings.System.canWrite(this)) {
				finish();
			} else {
				mPermissionChecking = false;
				goNextActivity();
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// grantResults is indexed in parallel with permissions. An empty result array yields no
		// denials, so it counts as granted.
		ArrayList<String> deniedPermissions = new ArrayList<>();
		for (int i = 0; i < permissions.length; i++) {
			if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
				Log.d(TAG, "Permission Denied " + grantResults[i] + ",  for  "+ permissions[i]);
				deniedPermissions.add(permissions[i]);
			}
		}

		if (deniedPermissions.size() == 0) {
			mPermissionChecking = false;
			goNextActivity();
		}
		else if(deniedPermissions.size() == 1 && deniedPermissions.get(0).equals(Manifest.permission.CHANGE_NETWORK_STATE) && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			Log.d(TAG, "Try manually enable write settings");
			checkWriteSettingsPermission();
		}
		else{
			Log.d(TAG, "Permission Denied. finish self");
			finish();
		}
	}

	/**
	 * 檢查版本是否更新的異步任務
	 *
	 */

	public  class CheckVersionAsyncTask extends AsyncTask<String, Void, Boolean> {
		String TAG="CheckVersionUpdate";
		Context context;
		String oldVersion;
		String currentVersion;



		public CheckVersionAsyncTask(Context context,String version) {
			Log.d(TAG, "version: " + version);
			this.context = context;
			this.oldVersion = version;
		}

		/**
		 * 子線程中來檢測APP是否更新
		 */
		@Override
		protected Boolean doInBackground(String... params) {

			boolean result=false;// result, return to onPostExecute
			HttpURLConnection conn = null;

			// Only the first URL is used. The caller passes the page that matches the stored
			// country.
			String url = params[0];
			Log.d(TAG, "url: " + url);
			try {
				URL mURL = new URL(url);
				conn = (HttpURLConnection) mURL.openConnection();
				conn.setRequestMethod("GET");
				conn.setReadTimeout(5 * 1000);
				conn.setConnectTimeout(10 * 1000);
				conn.setDoOutput(false);
				// 獲取返回的資料
				int responseCode = conn.getResponseCode();

				// Only a 200 response is parsed. Any other code, and any exception below, leaves
				// result false, and onPostExecute then lets the splash move on.
				if (responseCode == 200) {
					int i=0;
					InputStream is = conn.getInputStream();
					String line;
					BufferedReader rd = new BufferedReader(new InputStreamReader(is));
					Pattern p;
					if(mPref.getCountry().equals("CN")==true){//CN:Chinese
						// CN takes the first x.y.z number found on any line.
						p = Pattern.compile("[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}");
					}
					else{ //非CN
						// group(0) also holds the key text. For example, for "softwareVersion":
						// "2.51.2" it is "softwareVersion": "2.51.2, and the loop below strips it
						// to 2.51.2.
						p = Pattern.compile("\"softwareVersion\"\\W*([\\d\\.]+)");
					}
					while ((line = rd.readLine()) != null) {
						i++;
						Matcher matcher=p.matcher(line);
						if (!matcher.find()) {
							continue;
						}
						Log.v("ids", "ver.:"+matcher.group(0));
						currentVersion = matcher.group(0);
						String matchResult = "";
						// Keeps digits and dots and compares the parts as integers. For example
						// "2.51.2" against oldVersion "2.51.1" compares 2 = 2, 51 = 51, then 2 > 1,
						// and returns true.
						for (int j=0; j<currentVersion.length(); j++) {
							if ((currentVersion.charAt(j) >= '0' && currentVersion.charAt(j) <= '9') || currentVersion.charAt(j) == '.') {
								matchResult += "" + currentVersion.charAt(j);
							}
						}
						currentVersion = matchResult;

						/*現在版本>APP版號，返回 true*/
						if (compareVersions(currentVersion, oldVersion) > 0){
							result=true;
						}
						// Only the first matching line is compared. Later lines are never read.
						break;
					}

				} else {
					Log.i(TAG, "\u8bbf\u95ee\u5931\u8d25" + responseCode);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}
			return result;
		}

		/**
		 * Compares dot-separated parts as integers and returns -1, 0 or 1. Missing or empty parts
		 * count as 0, so "2.51" equals "2.51.0", and "2.9" is lower than "2.10".
		 */
		private int compareVersions(String a, String b) {
			String[] pa = a.split("\\.");
			String[] pb = b.split("\\.");
			for (int k = 0; k < Math.max(pa.length, pb.length); k++) {
				int x = (k < pa.length && pa[k].length() > 0) ? Integer.parseInt(pa[k]) : 0;
				int y = (k < pb.length && pb[k].length() > 0) ? Integer.parseInt(pb[k]) : 0;
				if (x != y) {
					return x < y ? -1 : 1;
				}
			}
			return 0;
		}

		/**
		 * 檢測完成返回的結果
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// When a newer version is found, the dialog cannot be cancelled and has no negative
			// button, and MSG_RESULTXX is never sent. mTaskRunning stays set, so the splash does
			// not move on.
			if (result) {
				Log.d(TAG, "APP VERSION IS TOO OLD~");

				// Only TW gets AndroidDL_URL. Every other country, CN included, gets the other
				// download URL field.
				if (mPref.getCountry().equals("TW"))
				{
					DL_url=AndroidDL_URL;
				}
				else
				{
					DL_url=BaiduDL_URL;
				}

				/*VERSION OLD 更新視窗*/

				new AlertDialog.Builder(FirstScreenActivity.this)
						.setTitle(R.string.soft_update_title)
						.setMessage(R.string.soft_update_info)
						.setCancelable(false)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
														int which) {
										Intent browserIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(DL_url));
										startActivity(browserIntent);
									}
								}
						).show();

			} else {
                // MSG_RESULTXX clears mTaskRunning and tries goNextActivity.
                mHandler.sendMessage(mHandler.obtainMessage(MSG_RESULTXX));
			}
		}
	}
}
