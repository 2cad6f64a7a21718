/*
 * Shows one paired frame's details (online and battery state, icon, name, Wi-Fi SSID, favorite
 * flag and the friends it is shared with) and lets the user edit them. onCreate finds the device
 * in Devices.mDevices by the MAC_ADDRESS extra. The `test` flag switches between read-only and
 * edit mode, and leaving edit mode saves changes through a chain of RequestTask posts, each tagged
 * with an integer code. RequestTask.onPostExecute dispatches on that code to start the next
 * request, reload the share list, refresh the device cache or finish. mFriends and adapter are
 * filled in step so that a list position indexes both.
 */
package com.pelvaro.main.pixer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyFrameInfoActivity extends Activity implements PixerIconDialog.OnIconSelectListener {

    private String TAG = "MyFrameInfoActivity";
    private String myMacAddress;
    private String myAccessToken;
    private String myUserId;
    /**
     * True while the screen is read-only; onEditClick flips it, and getView reads it to hide
     * delete buttons and disable the permission toggles.
     */
    private boolean test = true;
    private boolean mIsFavorite = false;
    private ImageButton mFavorite;
    private EditText mName;
    /**
     * Kept so edit mode can restore the editable look that onCreate removes by clearing the
     * background.
     */
    private Drawable mNameBackground;
    private TextView mSsidText;
    private ImageButton mReset;
    private ImageView mHead;
    private ImageView mBattery;
    /**
     * Set false when the device JSON lacks the online or battery fields, so the icon stays hidden
     * after leaving edit mode.
     */
    private boolean mHasBattery = true;
    /**
     * A custom icon picked in the dialog but not yet written to storage; it is saved and cleared
     * when edit mode ends.
     */
    private Bitmap mHeadBmp;
    private TextView myImageViewText;
    private Preferences mPref;
    private String ssid;
    private ListView lv;
    /**
     * Parallel to the adapter's name entries, index for index; row buttons carry a position tag
     * that indexes this list.
     */
    private ArrayList<FrameFriend> mFriends;
    /**
     * mIcon is the committed icon, mNewIcon the pending choice; when they differ there is an
     * unsaved change.
     */
    private PixerIconDialog.PixerIconId mIcon;
    private PixerIconDialog.PixerIconId mNewIcon;
    private Devices.Device mDevice;
    ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myframeinfo);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        Intent intent = getIntent();
        myMacAddress = intent.getStringExtra("MAC_ADDRESS");
        mPref = Preferences.getInstance(null);
        mDevice = Devices.mDevices.get(myMacAddress);
        mFriends = new ArrayList<FrameFriend>();
        mHead = (ImageView) findViewById(R.id.head);
        mBattery = (ImageView) findViewById(R.id.battery);
        // A missing key throws, which hides the icon. Offline overrides the level. Thresholds are
        // strict, so a level of 60 gives icon_battery_02 and a level of exactly 5 gives
        // icon_battery_05.
        try {
            boolean online = mDevice.dev.getBoolean("IsOnline");
            int battLevel = mDevice.dev.getInt("BatteryLevel");
            Log.d(TAG, "battLevel=" + battLevel);
            mBattery.setVisibility(View.VISIBLE);
            if (! online) {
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
        } catch (Exception e1) {
            mHasBattery = false;
            mBattery.setVisibility(View.INVISIBLE);
        }
        mFavorite = (ImageButton) findViewById(R.id.favorite);
        mFavorite.setEnabled(false);
        // If the flag cannot be read, mIsFavorite keeps its default of false.
        try {
            mIsFavorite = mDevice.isFavorite;
        } catch (Exception e1) {
        }
        updateFavoriteIcon();
        myImageViewText = (TextView) findViewById(R.id.myImageViewText);
        String icon = mPref.getPixerIcon(myMacAddress);
        // Enum.valueOf throws if the stored preference string is not a constant name of
        // PixerIconId.
        mIcon = PixerIconDialog.PixerIconId.valueOf(icon);
        mNewIcon = mIcon;
        // Icons with an entry in mImageMap come from resources; any other icon is loaded as a
        // bitmap through getPixerIcon.
        if (PixerIconDialog.mImageMap.containsKey(mNewIcon)) {
            mHead.setImageResource(PixerIconDialog.mImageMap.get(mNewIcon));
        } else {
            mHead.setImageBitmap(PixerIconDialog.getPixerIcon(this, myMacAddress, mIcon));
        }
        myImageViewText.setVisibility(View.INVISIBLE);
        mName = (EditText) findViewById(R.id.name);
        mNameBackground = mName.getBackground();
        // Without its background the name field looks like plain text until edit mode puts the
        // background back.
        mName.setBackground(null);
        mName.setText(mDevice.name);
        mSsidText = (TextView) findViewById(R.id.ssid);
        try {
            ssid = mDevice.dev.getString("WifiSSID");
        } catch (Exception e1) {
            // Falls back to the loading text when the device JSON has no SSID.
            ssid = getString(R.string.loading);
        }
        mSsidText.setText(ssid);
        myAccessToken = mPref.getAccessToken();
        myUserId = mPref.getUserId();
        mReset = (ImageButton) findViewById(R.id.reset);
        lv=(ListView)findViewById(R.id.list_view);
        // getView is overridden so each row's delete and eye buttons get the row position as their
        // tag, which onDeleteClick and onEyeClick use to find the friend.
        adapter = new ArrayAdapter<String>(this,
                R.layout.list_sharefriends, R.id.share_friend_name) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);

                Button del = (Button) v.findViewById(R.id.delete);
                del.setTag((Integer)position);
                del.setVisibility(test? View.INVISIBLE: View.VISIBLE);

                ToggleButton eye = (ToggleButton) v.findViewById(R.id.eye);
                eye.setTag((Integer)position);
                // The toggle shows the friend's current permission; eye.setEnabled(!test) means it
                // can be changed only in edit mode.
                eye.setChecked(mFriends.get(position).mPermission);
                eye.setEnabled(!test);

                return v;
            }

        };

        lv.setAdapter(adapter);
        lv.setEmptyView(findViewById(R.id.empty_text));
        lv.setDivider(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The share list is fetched again on every resume, so it reflects changes made elsewhere.
        getShareList();
    }

    public void onBackPressed() {
        Log.d(TAG, "onBackPressed");
        // Unsaved changes are the name, icon or favorite differing from the committed or cached
        // values. Confirming finishes without sending anything, and cancelling stays on the
        // screen.
        if (isNameModified() || mIcon != mNewIcon || mIsFavorite != mDevice.isFavorite) {
            new AlertDialog.Builder(this).setMessage(R.string.quit_without_saving).setNegativeButton(android.R.string.no, null)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface arg0, int arg1) {
                            finish();
                        }
                    }).show();
        } else {
            super.onBackPressed();
        }
    }

    private boolean isNameModified() {
        // Compared against the cached device name, which is refreshed only after a status request
        // (code 70).
        return ! mDevice.name.equals(mName.getText().toString());
    }

    private void requestUpdateFavorite() {
        // Second step of the save chain: the favorite update (code 60) is posted only if the flag
        // changed; otherwise it goes straight to the status refresh.
        if (mIsFavorite != mDevice.isFavorite) {
            new RequestTask(60).execute(new String[]{PixerApi.DEVICE_UPDATE_FAVORITE, PixerApi.
                    requestDeviceUpdateFavorite(myAccessToken, myUserId, myMacAddress, mIsFavorite)});
        } else {
            requestAllStatus();
        }
    }

    private void requestAllStatus() {
        // Last step: mDevice still holds the old values until this refresh returns, so after a
        // successful name or favorite update the condition is true. If nothing changed, no request
        // is sent.
        if (mIsFavorite != mDevice.isFavorite || isNameModified()) {
            new RequestTask(70).execute(new String[]{PixerApi.DEVICE_ALL_STATUS,
                    PixerApi.requestDeviceStatus(myAccessToken, myUserId)});
        }
    }

    public void onBackClick(View v) {
        onBackPressed();
    }

    /**
     * Entering edit mode reveals the icon hint and reset button and underlines the SSID. Leaving
     * edit mode restores the read-only look and starts the save chain name (50), then favorite
     * (60), then status (70).
     */
    public void onEditClick(View v) {
        if (test) {
            myImageViewText.setVisibility(View.VISIBLE);
            mBattery.setVisibility(View.INVISIBLE);
            mHead.setClickable(true);
            mReset.setVisibility(View.VISIBLE);
            mName.setEnabled(true);
            mName.setBackground(mNameBackground);
            mSsidText.setText(Html.fromHtml("<u>" + ssid + "</u>"));
            mSsidText.setClickable(true);
            mFavorite.setEnabled(true);
            updateFavoriteIcon();
            test = false;
        } else {
            myImageViewText.setVisibility(View.INVISIBLE);
            mBattery.setVisibility(mHasBattery ? View.VISIBLE : View.INVISIBLE);
            mHead.setClickable(false);
            mReset.setVisibility(View.GONE);
            mName.setEnabled(false);
            mName.setBackground(null);
            mSsidText.setText(ssid);
            mSsidText.setClickable(false);
            mFavorite.setEnabled(false);
            updateFavoriteIcon();
            String name = mName.getText().toString();
            // Example: if only the favorite changed, the name post is skipped.
            // requestUpdateFavorite posts code 60, and its success calls requestAllStatus, which
            // posts code 70 to refresh mDevice.
            if (! mDevice.name.equals(name)) {
                new RequestTask(50).execute(new String[]{PixerApi.DEVICE_UPDATE_NAME, PixerApi.
                        requestDeviceUpdateName(myAccessToken, myUserId, myMacAddress, name)});
            } else {
                requestUpdateFavorite();
            }
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            test = true;
            // The icon choice is committed to preferences locally, whatever the server requests
            // return.
            if (mNewIcon != mIcon) {
                mIcon = mNewIcon;
                mPref.setPixerIcon(myMacAddress, mNewIcon.name());
            }
            // The custom bitmap is written to "<mac>_head.png" in private storage. A write failure
            // is only logged, and the field is cleared either way.
            if (mHeadBmp != null) {
                try {
                    EditActivity.saveBitmap(mHeadBmp, openFileOutput(myMacAddress + "_head.png", MODE_PRIVATE));
                } catch (Exception e) {
                    Log.d(TAG, "exception", e);
                }
                mHeadBmp = null;
            }
        }
        // Redraws the rows so their delete and eye controls match the new mode.
        adapter.notifyDataSetChanged();
    }

    public void onResetClick(View v) {
        // On confirmation, posts a reset (code 10). Its success fetches all statuses (code 40),
        // which updates Devices and closes this screen.
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.title_reset);
        dialog.setMessage(R.string.msg_unpair_frame);
        dialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                new RequestTask(10).execute(new String[]{PixerApi.DEVICE_RESET,
                        PixerApi.requestReset(myAccessToken, myUserId, myMacAddress)});
            }
        });
        dialog.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        }).show();
    }

    public void onFavoriteClick(View v) {
        // Changes only the local flag; it is sent when edit mode ends.
        mIsFavorite = ! mIsFavorite;
        updateFavoriteIcon();
    }

    /**
     * Choosing Wi-Fi settings opens PairingActivity and finishes this screen, so any unsaved edits
     * are dropped without a prompt.
     */
    public void onSsidClick(View v) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.title_reset_frame_wifi);
        dialog.setMessage(R.string.msg_reset_frame_wifi);
        dialog.setPositiveButton(R.string.wifi_settings, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Intent intent = new Intent();
                intent.setClass(MyFrameInfoActivity.this, PairingActivity.class);
                startActivity(intent);
                finish();
            }
        });
        dialog.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        }).show();
    }

    /**
     * Picks one of four images: btn_ variants while the button is enabled in edit mode, icon_
     * variants while it is read-only.
     */
    private void updateFavoriteIcon() {
        if (mIsFavorite) {
            if (mFavorite.isEnabled()) {
                mFavorite.setImageResource(R.drawable.btn_favorite_selected);
            } else {
                mFavorite.setImageResource(R.drawable.icon_favorite_selected);
            }
        } else {
            if (mFavorite.isEnabled()) {
                mFavorite.setImageResource(R.drawable.btn_favorite_unselected);
            } else {
                mFavorite.setImageResource(R.drawable.icon_favorite_unselected);
            }
        }
    }

    public void onPhotoChangeClick(View v) {
        // Opens the picker with the committed icon; the user's choice arrives in onIconSelected.
        PixerIconDialog.newInstance(myMacAddress, mIcon.name()).
                show(getFragmentManager(), "pixer_icon_dialog");
    }

    public void onEyeClick(View v)
    {
        // The tag is the row position set in getView. The toggle's new checked state is posted as
        // the permission (code 30), and success reloads the share list.
        int tag=(Integer)v.getTag();
        Log.d(TAG, "onEyeClick, tag=" + tag);
        if( v instanceof ToggleButton )
        {
            ToggleButton b=(ToggleButton)v;
            Log.d(TAG, "onEyeClick, tag=" + tag + ", status=" + b.isChecked());
            new RequestTask(30).execute(new String[]{PixerApi.DEVICE_SHARE_PERMISSION, PixerApi.
                    requestSharePermission(myAccessToken, myUserId, myMacAddress, mFriends.get(tag).mFriendId, b.isChecked())});
        }
    }

    public void onDeleteClick(View v)
    {
        // Declared final so the dialog listener can index mFriends. On confirmation, posts a
        // share-friend request with false for this friend (code 30), and success reloads the list.
        final int tag=(Integer)v.getTag();
        Log.d(TAG, "onDeleteClick, tag=" + tag);
        new AlertDialog.Builder(this).setMessage(getString(R.string.
                confirm_to_delete_friend, mFriends.get(tag).mName)).setPositiveButton(android.R.string.yes,  new DialogInterface.OnClickListener(){

            public void onClick(DialogInterface arg0, int arg1) {
                new RequestTask(30).execute(new String[]{PixerApi.DEVICE_SHARE_FRIEND, PixerApi.
                        requestShareFriend(myAccessToken, myUserId, myMacAddress, mFriends.get(tag).mFriendId, false)});
            }
        }).setNegativeButton(android.R.string.no, null).show();
    }

    private void getShareList() {
        new RequestTask(20).execute(new String[]{PixerApi.DEVICE_SHARE_LIST,
                PixerApi.requestDeviceShareList(myAccessToken, myUserId, myMacAddress)});
    }

    /**
     * Request codes: 10 reset, 20 share list, 30 share change, 40 status after reset, 50 name, 60
     * favorite, 70 status after edits.
     */
    private class RequestTask extends PixerApi.PostTask {
        int mMsg = -1;
        public RequestTask(int msg) {
            mMsg = msg;
        }
        protected void onPostExecute(JSONObject jsonObject) {
            try {
                // A null response or a missing Message or Code field throws and ends in the catch,
                // which shows the connection-error toast.
                String Message = jsonObject.getString("Message");
                int Code = jsonObject.getInt("Code");
                if (Code == 200) {
                    if (mMsg == 10) {
                        new RequestTask(40).execute(new String[]{PixerApi.DEVICE_ALL_STATUS,
                                PixerApi.requestDeviceStatus(myAccessToken, myUserId)});
                    } else if (mMsg == 20) {
                        JSONArray jsonData = jsonObject.getJSONArray("Data");
                        // Only a non-empty Data array replaces the list; an empty array leaves the
                        // current entries in place.
                        if (jsonData != null && jsonData.length() > 0) {
                            mFriends.clear();
                            adapter.clear();
                            // Both lists are cleared and refilled in the same order, which keeps
                            // row positions matching mFriends indices.
                            for (int i = 0; i < jsonData.length(); i ++) {
                                JSONObject friendObj = jsonData.optJSONObject(i);
                                // IsPaid and Permission count as true only when they equal 1; any
                                // other integer gives false.
                                FrameFriend friend = new FrameFriend(friendObj.getString("UserId"),
                                        friendObj.getString("UserName"), friendObj.getInt("IsPaid") == 1,
                                        friendObj.getInt("Permission") == 1);
                                mFriends.add(friend);
                                adapter.add(friend.mName);
                            }
                        }
                    } else if (mMsg == 30) {
                        getShareList();
                    } else if (mMsg == 40) {
                        Devices.updateFromJSONObject(jsonObject);
                        Log.d(TAG, "updateFromJSONObject no exception");
                        // After a reset the cache is updated before finishing, so the previous
                        // screen sees fresh device data.
                        finish();
                    } else if (mMsg == 50) {
                        requestUpdateFavorite();
                    } else if (mMsg == 60) {
                        requestAllStatus();
                    } else if (mMsg == 70) {
                        Devices.updateFromJSONObject(jsonObject);
                        // mDevice is re-read so later unsaved-change checks compare against the
                        // values the server just returned.
                        mDevice = Devices.mDevices.get(myMacAddress);
                    }
                } else if (Code == 400 && mMsg == 20) {
                    mFriends.clear();
                    adapter.clear();
                } else {
                    // Any other failure code shows a toast that includes the code and the server's
                    // message.
                    DialogUtil.showToast(MyFrameInfoActivity.this,
                            getString(R.string.general_request_error, Code, Message));
                }
            } catch (Exception e) {
                DialogUtil.showToast(MyFrameInfoActivity.this, R.string.connection_error);
                Log.d(TAG, "exception", e);
            }
        }
    }

    @Override
    public void onIconSelected(PixerIconDialog.PixerIconId newIconId, int resId, Bitmap newCustomIcon) {
        // mNewIcon is updated even when a CUSTOM choice comes with a null bitmap. In that case the
        // displayed image and mHeadBmp stay as they were.
        mNewIcon = newIconId;
        if (mNewIcon == PixerIconDialog.PixerIconId.CUSTOM) {
            if (newCustomIcon != null) {
                mHead.setImageBitmap(newCustomIcon);
                mHeadBmp = newCustomIcon;
            }
        } else {
            mHead.setImageResource(resId);
        }
    }
}
