/*
 * Screen for sharing one or more owned frames with one or more friends. Owned frames come from the
 * device registry, and friends come from a server request whose reply fills a name-to-id map and
 * the list adapter. The user's picks go into a list of frame MAC addresses and a list of friend
 * names, and Done is enabled only when both lists are non-empty. Done walks every frame-friend
 * pair one request at a time. doShare sends the next pair, and handleShareFriend records the reply
 * and calls doShare again, until the frame index reaches the end and a summary is shown.
 */
package com.pelvaro.main.pixer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareFrameActivity extends Activity {
	private String TAG = ShareFrameActivity.class.getSimpleName();
	private Button mDoneButton;
	private Preferences mPref;
	private FrameBar mFrameBar;

	private ArrayList<String> mOwnedMacAddressList;
	private ArrayList<String> mSelectedMacAddressList;
	/**
	 * Maps each friend's display name to their user id; a repeated name keeps the id of the later
	 * entry.
	 */
	private HashMap<String,String> mFriendList;
	/**
	 * Names picked in the list, used as keys into mFriendList.
	 */
	private ArrayList<String> mSelectedFriendList;
	private ArrayAdapter<String> mAdapter;
	private ListView lv;
	private EditText inputSearch;
	/**
	 * Index of the frame being shared in mSelectedMacAddressList.
	 */
	private int mI;
	/**
	 * Index of the next friend in mSelectedFriendList for the current frame.
	 */
	private int mJ;
	private ProgressDialog mProgress;
	/**
	 * Gets one line per finished request and is shown as the summary dialog's message when any
	 * request failed.
	 */
	StringBuilder mResultMsg = new StringBuilder();
	String mCurrentStep = "";
	/**
	 * Set by any share reply whose code is neither 200 nor 400; it chooses the dialog over a
	 * toast.
	 */
	private boolean mSendInvitationFail;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shareframe);

		//Keep the soft keyboard hidden when the screen opens
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		mDoneButton = (Button) findViewById(R.id.done);

		lv = (ListView) findViewById(R.id.list_view);

		// Adding items to listview
		mAdapter = new ArrayAdapter<String>(this, R.layout.list_product, R.id.list_item) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				// Rows are recycled, so each bind sets the checked state from the selection list
				// instead of keeping whatever the reused view held.
				CheckBox v = (CheckBox) super.getView(position, convertView, parent);
				if ( mSelectedFriendList.contains(v.getText().toString()) ) {
					v.setChecked(true);
				}
				else {
					v.setChecked(false);
				}
				return v;
			}
		};

		lv.setAdapter(mAdapter);

		inputSearch = (EditText) findViewById(R.id.inputsearch);

		/**
		 * Enabling Search Filter
		 * */
		inputSearch.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence cs, int arg1, int arg2,
									  int arg3) {
				// Filtering hides rows by the typed text, but picks are kept by name, so hidden
				// friends stay selected.
				mAdapter.getFilter().filter(cs);
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
										  int arg3) {

			}

			@Override
			public void afterTextChanged(Editable arg0) {

			}
		});

		mPref = Preferences.getInstance();
		mFrameBar = (FrameBar) findViewById(R.id.frame_bar);

		mOwnedMacAddressList = new ArrayList<String>();
		mSelectedMacAddressList = new ArrayList<String>();
		// This must come after both MAC lists are created, since it fills them.
		updateFrameIcons();

		mFriendList = new HashMap<String,String>();
		mSelectedFriendList = new ArrayList<String>();
		// The friend request is sent after the map and selection list exist, because its reply and
		// the adapter's getView use them.
		new QueryTask(GET_FRIENDS).execute(PixerApi.FRIEND_LIST, PixerApi.requestFriends());
	}

	public void onBackClick(View v) {
		finish();
	}

	public void onDoneClick(View v) {
		mProgress = ProgressDialog.show(this, null, "");
		// Restarts the pair walk at the first frame and first friend and clears the previous run's
		// results.
		mI = 0;
		mJ = 0;
		mResultMsg.setLength(0);
		mSendInvitationFail = false;
		doShare();
	}

	public void onFrameClick(View v) {
		// The tag on the clicked view holds the frame's MAC address, while the selected state
		// lives on its inner frame_button.
		String mac = (String) v.getTag();
		v = v.findViewById(R.id.frame_button);

		if (v.isSelected()) {
			v.setSelected(false);
			mSelectedMacAddressList.remove(mac);
		} else {
			v.setSelected(true);
			mSelectedMacAddressList.add(mac);
		}

		updateDonebutton();
	}

	public void onListItemClick(View v) {
		if (v instanceof CheckBox) {
			CheckBox cb = (CheckBox) v;
			// Reads the state the click has already toggled: checked adds the name, and unchecked
			// removes one copy of it.
			if (cb.isChecked() ) {
				mSelectedFriendList.add(cb.getText().toString());
			}
			else {
				mSelectedFriendList.remove(cb.getText().toString());
			}
		}
		updateDonebutton();
	}

	private void updateDonebutton() {
		if ( mSelectedMacAddressList.size() > 0 && mSelectedFriendList.size() > 0 ) {
			mDoneButton.setEnabled(true);
		}
		else {
			mDoneButton.setEnabled(false);
		}
	}

	private void updateFrameIcons() {
		for (Devices.Device d : Devices.mDevices.values()) {
			if (d.isOwner) {
				mOwnedMacAddressList.add(d.mac);
			}
		}

		if (0 < mOwnedMacAddressList.size()) {
			mFrameBar.update(mSelectedMacAddressList, false, true);

			// With exactly one owned frame, that frame is selected up front, so the user only has
			// to pick friends.
			if (mOwnedMacAddressList.size() == 1) {
				mSelectedMacAddressList.add(mOwnedMacAddressList.get(0));
				mFrameBar.setFrameSelected(mOwnedMacAddressList.get(0), true);
			}
		} else {
			mFrameBar.showUnavailable(getString(R.string.no_owned_frame));
		}
	}

	private synchronized void doShare() {
		// This branch is reached on the call after the last pair's reply, because mI was moved
		// past the end when that pair was sent.
		if ( mI == mSelectedMacAddressList.size() ) {
			mProgress.dismiss();
			mProgress = null;
			if ( mSendInvitationFail ) {
				new AlertDialog.Builder(this)
						.setTitle(R.string.successfully_sent)
						.setMessage(mResultMsg)
						.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						})
						.show();
			}
			else {
				DialogUtil.showToast(this, R.string.successfully_sent);
			}
		}
		else if ( mI < mSelectedMacAddressList.size() ) {
			String mac = mSelectedMacAddressList.get(mI);
			String name = Devices.mDevices.get(mac).name;

			if ( mJ < mSelectedFriendList.size() ) {

				String fId = mFriendList.get(mSelectedFriendList.get(mJ));
				mCurrentStep = "[" + fId + "]";
				mProgress.setMessage(mCurrentStep);
				// Counters advance before the request goes out, so the reply's call to doShare
				// sends the next pair. With 2 frames and 3 friends, sending pair (0,2) makes mJ 3,
				// which equals the size, so mJ wraps to 0 and mI becomes 1. After pair (1,2), mI
				// becomes 2 and the next call shows the summary.
				mJ++;
				if ( mJ == mSelectedFriendList.size() ) {
					mJ = 0;
					mI++;
				}

				new QueryTask(SHARE_FRIEND).execute(
						PixerApi.DEVICE_SHARE_FRIEND,
						PixerApi.requestShareFriend(mac, fId, true));
			}
		}
	}
	private class QueryTask extends PixerApi.PostTask {
		/**
		 * Selects which handler onPostExecute calls: GET_FRIENDS or SHARE_FRIEND.
		 */
		int mMsg = -1;

		public QueryTask(int msg) {
			super();
			mMsg = msg;
		}

		@Override
		protected void onPostExecute(JSONObject json) {
			if (mMsg == GET_FRIENDS) {
				handleGetFriends(json);
			} else if (mMsg == SHARE_FRIEND) {
				handleShareFriend(json);
			}
		}
	}

	private static final int GET_FRIENDS = 10;
	private static final int SHARE_FRIEND = 20;

	private void handleGetFriends(JSONObject json) {
		if (json != null)
		{
			try {
				int code = json.getInt("Code");
				String msg = json.getString("Message");
				if (code == 200) {
					JSONArray list = json.getJSONArray("Data");
					if (list != null && list.length() > 0) {
						for (int i = 0; i < list.length(); i++) {

							JSONObject item = list.optJSONObject(i);
							Log.d(TAG, "item=" + item.toString());

							String id = item.getString("UserId");
							String name = item.getString("UserName");
							mFriendList.put(name, id);
							mAdapter.add(name);
						}
					}
				} else {
					DialogUtil.showToast(this, R.string.general_request_error, code, msg);
				}

			} catch (JSONException e) {
				Log.e(TAG, "exception", e);
			}
		} else Log.e(TAG, "get friends fail");

		// This check also runs when the request failed, in which case the friend map is empty. The
		// dialog cannot be cancelled, and its button closes the screen.
		if (mOwnedMacAddressList.size() == 0 || mFriendList.size() == 0) {
			// todo: different message for owned frame/friend list = 0
			AlertDialog dialog = new AlertDialog.Builder(this)
					.setMessage(R.string.msg_unable_to_share_frame)
					.setCancelable(false)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					})
					.create();
			dialog.show();
		}
	}

	private void handleShareFriend(JSONObject json) {
		// A null reply keeps code at 0, which counts as a failure below.
		int code = 0;
		String message = "";
		if (json != null)
		{
			try {
				code = json.getInt("Code");
				message = json.getString("Message");
			} catch (JSONException e) {
				Log.e(TAG, "exception", e);
			}
		} else Log.e(TAG, "share friend fail");

		mResultMsg.append(mCurrentStep);
		// Both 200 and 400 count as sent; any other code adds an error line and sets the failure
		// flag.
		if ( code != 200 && code != 400 ) {
			mResultMsg.append(getString(R.string.general_request_error, code, message));
			mSendInvitationFail = true;
		}
		else {
			mResultMsg.append(getString(R.string.successfully_sent));
		}
		mResultMsg.append("\n");
		// Calling doShare here is what drives the loop started in onDoneClick, one pair per reply.
		doShare();
	}
}
