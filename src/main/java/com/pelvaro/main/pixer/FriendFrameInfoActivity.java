/*
 * Shows the details of one frame, found by the MAC address passed in the intent: its name, owner,
 * battery or offline icon, favorite flag and head icon. The user can also edit the name, favorite
 * flag and icon here. onEditClick switches between view mode and edit mode, and leaving edit mode
 * commits the changes. Server calls are chained through RequestTask: a name update leads to a
 * favorite update, which leads to a full status refresh. That refresh replaces mDevice from
 * Devices. onBackPressed compares the edited values with mDevice to warn about unsaved changes.
 */
package com.pelvaro.main.pixer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import org.json.JSONObject;

import com.pelvaro.main.pixer.PixerIconDialog.OnIconSelectListener;
import com.pelvaro.main.pixer.PixerIconDialog.PixerIconId;

public class FriendFrameInfoActivity extends Activity implements OnIconSelectListener{

	private String TAG = FriendFrameInfoActivity.class.getSimpleName();

	/**
	 * Used as the key into Devices.mDevices and into the per-frame icon entries in Preferences.
	 */
	private String myMacAddress;
	private String myAccessToken;
	private String myUserId;
	
	private ImageView mHead;
	private ImageView mBattery;
	private EditText mName;
	private TextView mOwner;
	private ImageButton mFavorite;
	private TextView myImageViewText;

	/**
	 * mIcon is the saved icon and mNewIcon is the pending choice from the dialog; the two differ
	 * only until edit mode is left.
	 */
	private PixerIconId mIcon;
	private PixerIconId mNewIcon;
	/**
	 * A custom bitmap waiting to be written to a file when edit mode is left; it is cleared after
	 * writing.
	 */
	private Bitmap mHeadBmp;
	/**
	 * The EditText's own background is kept here, because view mode removes it and edit mode puts
	 * it back.
	 */
	private Drawable mNameBackground;
	private boolean mIsFavorite = false;
	/**
	 * Set to false when the status JSON lacks online or battery fields, so that leaving edit mode
	 * does not show an empty battery icon.
	 */
	private boolean mHasBattery = true;
	private String name;
	// true while the screen is not in edit mode
	private boolean test = true;
	
	private Preferences mPref;
	
	private Devices.Device mDevice;
	
	private File mTempFile;
	private Uri mTempfileUri;
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_frinedframeinfo);
		
		myMacAddress = getIntent().getStringExtra("MAC_ADDRESS");
		
		mPref = Preferences.getInstance(null);
		myAccessToken = mPref.getAccessToken();
		myUserId = mPref.getUserId();
		
		// Later code reads mDevice without null checks, so the MAC address must be present in
		// Devices.mDevices.
		mDevice = Devices.mDevices.get(myMacAddress);

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
		mHead = (ImageView) findViewById(R.id.head);
		mBattery = (ImageView) findViewById(R.id.battery);
		mName = (EditText) findViewById(R.id.name);
		mOwner = (TextView) findViewById(R.id.owner);
		myImageViewText=(TextView)findViewById(R.id.myImageViewText);

		myImageViewText.setVisibility(View.INVISIBLE);
		
		mNameBackground = mName.getBackground();
		mName.setBackground(null);
		mName.setText(mDevice.name);
		mName.setEnabled(false);
		
		try {
			// Being offline overrides the level. The tests are strict, so a level of 60 picks
			// icon_battery_02 and a level of exactly 5 picks icon_battery_05. If either key is
			// missing, the catch hides the icon.
			boolean onlineState = mDevice.dev.getBoolean("IsOnline");
			int battLevel = mDevice.dev.getInt("BatteryLevel");
			Log.d(TAG, "battLevel="+battLevel);
			mBattery.setVisibility(View.VISIBLE);
			if (onlineState == false) {
				mBattery.setImageResource(R.drawable.icon_offline);
			} else if (battLevel > 75) {
				mBattery.setImageResource(R.drawable.icon_battery_01);
			} else if (battLevel > 50) {
				mBattery.setImageResource(R.drawable.icon_battery_02);
			} else if (battLevel > 25) {
				mBattery.setImageResource(R.drawable.icon_battery_03);
			} else if (battLevel > 5) {
				mBattery.setImageResource(R.drawable.icon_battery_04);
			} else {
				mBattery.setImageResource(R.drawable.icon_battery_05);
			}
		} catch (Exception e) {
			mHasBattery = false;
			mBattery.setVisibility(View.INVISIBLE);
		}

		mFavorite = (ImageButton) findViewById(R.id.favorite);
		mFavorite.setEnabled(false);
		try {
			mIsFavorite = mDevice.isFavorite;
		} catch (Exception e) {
		}
		updateFavoriteIcon();
		
		String owner;
		try {
			// Falls back to the loading text when the device JSON has no Owner field.
			owner = mDevice.dev.getString("Owner");
		} catch (Exception e) {
			owner = getString(R.string.loading);
		}
		mOwner.setText(owner);
		
		
		
		PixerIconId icon;
		String iconName = mPref.getPixerIcon(myMacAddress);
		// The stored name must match a PixerIconId constant exactly, because valueOf throws
		// otherwise.
		icon = PixerIconDialog.PixerIconId.valueOf(iconName);
		mIcon = icon;
		mNewIcon = mIcon;

		// Built-in icons are resources taken from mImageMap; any other icon is loaded as a bitmap
		// for this MAC address.
		if (PixerIconDialog.mImageMap.containsKey(mNewIcon)) {
			mHead.setImageResource(PixerIconDialog.mImageMap.get(mNewIcon));
		} else {
			mHead.setImageBitmap(PixerIconDialog.getPixerIcon(this, myMacAddress, mIcon));
		}
		
	}
	
	@Override
	public void onBackPressed() {
		Log.d(TAG, "onBackPressed");
		// Any difference from the saved name, icon or favorite flag asks before leaving without
		// saving.
		if (isNameModified() || mIcon != mNewIcon || mIsFavorite != mDevice.isFavorite) {
			new AlertDialog.Builder(this)
				.setMessage(R.string.quit_without_saving)
				.setNegativeButton(android.R.string.no, null)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).show();
		} else {
			super.onBackPressed();
		}
	}
	
	@SuppressWarnings("deprecation")
	public void onBackClick(View view) {
		onBackPressed();
	}
	
	
	@SuppressWarnings("deprecation")
	public void onEditClick(View view) {
		
		// Here test is true, so the screen is in view mode; this branch enters edit mode, hiding
		// the battery and enabling the favorite button.
		if(test){
			myImageViewText.setVisibility(View.VISIBLE);
			mName.setEnabled(true);
			mName.setBackground(mNameBackground);
			mBattery.setVisibility(View.INVISIBLE);
			mFavorite.setEnabled(true);
			updateFavoriteIcon();
			test=false;
		}else{
			// Leaving edit mode restores the read-only look and then commits every pending change.
			myImageViewText.setVisibility(View.INVISIBLE);
			mBattery.setVisibility(mHasBattery ? View.VISIBLE : View.INVISIBLE);
			test=true;
			mFavorite.setEnabled(false);
			updateFavoriteIcon();
			mName.setEnabled(false);
			mName.setBackground(null);
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
			
			
			name = mName.getText().toString();
			
			//將修改過的名字PUT
			if (!mDevice.name.equals(name)) {
				// A changed name starts the chain at step 50; otherwise the chain starts at the
				// favorite step.
				new RequestTask(50)
						.execute(
							PixerApi.DEVICE_UPDATE_NAME,
							PixerApi.requestDeviceUpdateName(myAccessToken, myUserId, myMacAddress, name)
						);
			} else {
				requestUpdateFavorite();
			}
			
			//圖片存本地
			if (mNewIcon != mIcon) {
				// The icon choice is kept only in local preferences and is not sent to the server.
				mIcon = mNewIcon;
				mPref.setPixerIcon(myMacAddress, mNewIcon.name());
			}
			
			// The custom image is stored as "<mac>_head.png" in private app storage.
			if (mHeadBmp != null) {
				try {
					EditActivity.saveBitmap(mHeadBmp,
							openFileOutput(myMacAddress+"_head.png", MODE_PRIVATE));
				} catch (Exception e) {
					Log.d(TAG, "exception", e);
				}
				mHeadBmp = null;
			}
		}
	}
	
	@SuppressWarnings("deprecation")
	public void onFavoriteClick(View view) {
		mIsFavorite = !mIsFavorite;
		updateFavoriteIcon();
	}
	
	@SuppressWarnings("deprecation")
	private void updateFavoriteIcon() {
		// Edit mode shows the button variant of the star and view mode shows the plain icon
		// variant.
		if (mIsFavorite) {
			if(mFavorite.isEnabled()){
				mFavorite.setImageResource(R.drawable.btn_favorite_selected);
			}else{
				mFavorite.setImageResource(R.drawable.icon_favorite_selected);
			}
		} else {
			if(mFavorite.isEnabled()){
				mFavorite.setImageResource(R.drawable.btn_favorite_unselected);
			}else{
				mFavorite.setImageResource(R.drawable.icon_favorite_unselected);
			}
		}
	}
	
	private class RequestTask extends PixerApi.PostTask {
		/**
		 * Names the next step of the chain: 50 runs after the name update, 60 after the favorite
		 * update and 70 after the status refresh.
		 */
		int mMsg = -1;
		
		public RequestTask(int msg){
			mMsg = msg;
		}
		
		@Override
		protected void onPostExecute(JSONObject json) {
			try {
				String Message = json.getString("Message");
				int Code = json.getInt("Code");
				// Only Code 200 continues the chain. Any other code shows the server message, and
				// an exception, such as a missing field, shows a connection error.
				if (Code == 200) {
					if (mMsg == 50) {
						requestUpdateFavorite();
					} else if (mMsg == 60) {
						requestAllStatus();
					} else if (mMsg == 70) {
						Devices.updateFromJSONObject(json);
						// Reloads mDevice from the refreshed map, so later unsaved-change checks
						// compare against the server's values.
						mDevice = Devices.mDevices.get(myMacAddress);
					}
				} else {
					DialogUtil.showToast(FriendFrameInfoActivity.this,
							getString(R.string.general_request_error, Code, Message));
				}
			} catch (Exception e) {
				DialogUtil.showToast(FriendFrameInfoActivity.this, R.string.connection_error);
				Log.d(TAG, "exception", e);
			}
		}
	}


	private void requestUpdateFavorite(){
		if (mIsFavorite != mDevice.isFavorite) {
			new RequestTask(60)
					.execute(
						PixerApi.DEVICE_UPDATE_FAVORITE,
						PixerApi.requestDeviceUpdateFavorite(myAccessToken, myUserId, myMacAddress, mIsFavorite)
					);
		}else{
			requestAllStatus();
		}
	}
	
	private void requestAllStatus(){
		// The refresh is skipped when neither the favorite flag nor the name differs from mDevice.
		if (mIsFavorite != mDevice.isFavorite || isNameModified()) {
			new RequestTask(70)
					.execute(
						PixerApi.DEVICE_ALL_STATUS,
						PixerApi.requestDeviceStatus(myAccessToken, myUserId)
					);
		}
	}
	
	@SuppressWarnings("deprecation")
	public void onPhotoChangeClick(View view) {
		// The dialog opens with the saved icon, not with a pending selection.
		PixerIconDialog.newInstance(myMacAddress, mIcon.name()).show(getFragmentManager(), "pixer_icon_dialog");
	}
	
	private boolean isNameModified() {
			return !mDevice.name.equals(mName.getText().toString());
	}

	@Override
	public void onIconSelected(PixerIconId newIconId, int resId, Bitmap newCustomIcon) {
		mNewIcon = newIconId;
		// A CUSTOM choice with a null bitmap still records CUSTOM but leaves the current head
		// image in place.
		if (mNewIcon == PixerIconId.CUSTOM) {
			if (newCustomIcon != null) {
				mHead.setImageBitmap(newCustomIcon);
				mHeadBmp = newCustomIcon;
			}
		} else {
			mHead.setImageResource(resId);
		}
	}

}
