/*
 * Shows and edits one frame, looked up in the shared Devices map by the MAC address passed in the
 * intent. onCreate picks the owner or friend layout and fills in the battery or offline icon,
 * favorite star, head icon and name, plus either the SSID and share list (owner) or the owner's
 * name (friend). The edit toggle flips the test flag between view and edit mode. Leaving edit mode
 * saves the head icon to a local file and starts a chain of RequestTask posts: name (50), then
 * favorite (60), then a status refresh (70). Each step is started from onPostExecute only after
 * the previous one returns Code 200, and the task's integer code selects how its response is
 * handled.
 */
package com.pelvaro.main.pixer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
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

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as the icon dialog's callback and as the TextWatcher for the name field.
 */
public class FrameInfoActivity extends Activity implements PixerIconDialog.PixerIconDialogInterfcae, TextWatcher {

    private String TAG = "FrameInfoActivity";
    private ImageView mHead, mBattery;
    /**
     * Cleared when the device status lacks battery fields, so that leaving edit mode restores the
     * battery icon only if there is one to show.
     */
    private boolean mHasBattery = true;
    private TextView myImageViewText;
    private ImageButton mFavorite;
    private ToggleButton mEditBtn;
    private EditText mName;
    private Drawable mNameBackground;
    /**
     * True means view mode and false means edit mode; onEditClick flips it. While it is true, list
     * rows hide their delete button and disable their eye toggle.
     */
    private boolean test = true;
    private TextView mSsidText;
    private ImageButton mReset;
    private String ssid;
    private ListView lv;
    /**
     * Holds friend names in the same order as mFriends. A row's position is used as an index into
     * mFriends, so both lists must always be cleared and filled together.
     */
    ArrayAdapter<String> adapter;
    private ArrayList<FrameFriend> mFriends;
    private Preferences mPref;
    private boolean mIsFavorite = false;
    /**
     * A custom bitmap that has been picked but not yet saved; non-null counts as an unsaved change
     * in onBackPressed.
     */
    private Bitmap mHeadBmp;
    /**
     * The icon chosen in the dialog since the last save; onEditClick resets it to null when edit
     * mode is left.
     */
    private PixerIconDialog.PixerIconId mNewIcon = null;
    private String myMacAddress;
    private Devices.Device mDevice;

    /**
     * One entry of the share-list response: the friend's user id, display name, paid flag and view
     * permission.
     */
    public class FrameFriend {
        String mFriendId;
        String mName;
        boolean mIsPaid;
        boolean mPermission;

        public FrameFriend(String id, String name,
                           boolean paid, boolean permission) {
            mFriendId = id;
            mName = name;
            mIsPaid = paid;
            mPermission = permission;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        myMacAddress = getIntent().getStringExtra("MAC_ADDRESS");
        mPref = Preferences.getInstance();

        // The rest of the activity reads this device directly, so the caller must pass a MAC that
        // is present in Devices.mDevices.
        mDevice = Devices.mDevices.get(myMacAddress);

        // Only the owner layout has the SSID, reset and friend-list views that the owner branches
        // below look up.
        if (mDevice.isOwner) {
            setContentView(R.layout.activity_myframeinfo);
        } else {
            setContentView(R.layout.activity_frinedframeinfo);
        }

        mFriends = new ArrayList<>();

        //icon on the top
        mHead = (ImageView) findViewById(R.id.head);
        mBattery = (ImageView) findViewById(R.id.battery);
        // If either field cannot be read, the catch hides the battery icon and records that there
        // is none.
        try {
            final boolean online = mDevice.dev.getBoolean("IsOnline");
            final int battLevel = mDevice.dev.getInt("BatteryLevel");
            Log.d(TAG, "battLevel=" + battLevel);
            mBattery.setVisibility(View.VISIBLE);

            // Offline takes priority over the battery level. The ranges are strict: 80 gives 01,
            // 75 gives 02, 30 gives 03, 10 gives 04, and 5 or below gives 05.
            if (!online) {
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
        } catch (Exception e) { // no status available for this frame
            mHasBattery = false;
            mBattery.setVisibility(View.INVISIBLE);
        }

        mFavorite = (ImageButton) findViewById(R.id.favorite);
        // The favorite button is disabled in view mode. updateFavoriteIcon picks its drawable from
        // the enabled state, so it must run after setEnabled.
        mFavorite.setEnabled(false);
        try {
            mIsFavorite = mDevice.isFavorite;
        } catch (Exception e) {
        }
        updateFavoriteIcon();

        myImageViewText = (TextView) findViewById(R.id.myImageViewText);

        if (mDevice.icon != null) {
            mHead.setImageBitmap(mDevice.icon);
        } else {
            // With no stored icon, the head falls back to the icon derived from the device's MAC.
            mHead.setImageBitmap(PixerIconDialog.getPixerIcon(this, mDevice.mac));
        }
        myImageViewText.setVisibility(View.INVISIBLE);

        //edit button
        mEditBtn = (ToggleButton) findViewById(R.id.edit);

        //name setting and text
        mName = (EditText) findViewById(R.id.name);
        // Keeps the edit-box background so onEditClick can restore it. With a null background the
        // name looks like plain text in view mode.
        mNameBackground = mName.getBackground();
        mName.setBackground(null);
        mName.setText(mDevice.name);
        // Through onTextChanged, the edit toggle is enabled only while the name is not blank.
        mName.addTextChangedListener(this);

        if (mDevice.isOwner) {

            //SSID setting and text
            mSsidText = (TextView) findViewById(R.id.ssid);
            try {
                // If the SSID cannot be read, the "loading" string is shown in its place.
                ssid = mDevice.dev.getString("WifiSSID");
            } catch (Exception e) {
                ssid = getString(R.string.loading);
            }
            mSsidText.setText(ssid);
            //Reset button
            mReset = (ImageButton) findViewById(R.id.reset);

            //ListView of friends sharing this frame
            lv = (ListView) findViewById(R.id.list_view);
            // The rows bind the friend name via the default text view. Each row's delete and eye
            // buttons are tagged with the row position, so onDeleteClick and onEyeClick can find
            // the matching FrameFriend.
            adapter = new ArrayAdapter<String>(this, R.layout.list_sharefriends, R.id.share_friend_name) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View v = super.getView(position, convertView, parent);
                    final Button del = (Button) v.findViewById(R.id.delete);
                    del.setTag(position);
                    del.setVisibility(test ? View.INVISIBLE : View.VISIBLE);
                    final ToggleButton eye = (ToggleButton) v.findViewById(R.id.eye);
                    eye.setTag(position);
                    // The eye toggle shows the friend's permission as last loaded from the server.
                    eye.setChecked(mFriends.get(position).mPermission);
                    eye.setEnabled(!test);
                    return v;
                }
            };

            lv.setAdapter(adapter);
            lv.setEmptyView(findViewById(R.id.empty_text));
            lv.setDivider(null); // to remove the gap between items

        } else {
            TextView ownerText = (TextView) findViewById(R.id.owner);
            String owner;
            try {
                // If the owner cannot be read, the "loading" string is shown in its place.
                owner = mDevice.dev.getString("Owner");
            } catch (Exception e) {
                owner = getString(R.string.loading);
            }
            ownerText.setText(owner);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The owner's share list is reloaded on every resume, so it reflects changes made
        // elsewhere.
        if (mDevice.isOwner) {
            getShareList();
        }
    }

    @Override
    public void onBackPressed() {
        // There are unsaved changes if the name differs, an icon was chosen, a custom bitmap is
        // pending, or the favorite was toggled. Confirming finishes the activity without sending
        // any of them.
        if (isNameModified() || (mNewIcon != null) || (mHeadBmp != null) || (mIsFavorite != mDevice.isFavorite)) {
            new AlertDialog.Builder(this).setMessage(R.string.quit_without_saving)
                    .setNegativeButton(android.R.string.no, null)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialogInterface, int which) {

                            FrameInfoActivity.this.finish();

                        }
                    }).show();
        } else {
            super.onBackPressed();
        }
    }

    private boolean isNameModified() {
        // Compares against the stored device name, which only changes once the status refresh (70)
        // replaces mDevice.
        return !mDevice.name.equals(mName.getText().toString());
    }

    /**
     * The second step of the save chain: the favorite is posted only if it was toggled; otherwise
     * the chain goes straight to the status refresh.
     */
    private void requestUpdateFavorite() {
        if (mIsFavorite != mDevice.isFavorite) {
            new RequestTask(60).execute(PixerApi.DEVICE_UPDATE_FAVORITE,
                    PixerApi.requestDeviceUpdateFavorite(myMacAddress, mIsFavorite));
        } else {
            requestAllStatus();
        }
    }

    private void requestAllStatus() {
        // Refreshes only if something still differs from mDevice. After a successful name post the
        // name still differs, because mDevice is not replaced until step 70. If nothing changed,
        // the chain ends here without sending a request.
        if ((mIsFavorite != mDevice.isFavorite) || (isNameModified())) {
            new RequestTask(70).execute(PixerApi.DEVICE_ALL_STATUS,
                    PixerApi.requestDeviceStatus());
        }
    }

    public void onBackClick(View v) {
        onBackPressed();
    }

    public void onEditClick(View v) {
        // Entering edit mode: show the "change photo" text, hide the battery icon, and make the
        // name, SSID, reset and favorite controls editable.
        if (test) {
            myImageViewText.setVisibility(View.VISIBLE);
            mBattery.setVisibility(View.INVISIBLE);
            mName.setEnabled(true);
            mName.setBackground(mNameBackground);
            if (mDevice.isOwner) {
                mReset.setVisibility(View.VISIBLE);
                // The SSID is underlined as a sign that it can be tapped, which opens onSsidClick.
                mSsidText.setText(Html.fromHtml("<u>" + ssid + "</u>"));
                mSsidText.setClickable(true);
            }
            mFavorite.setEnabled(true);
            updateFavoriteIcon();
            test = false;
        } else {
            // Leaving edit mode restores the view-mode look, starts the save chain, then saves any
            // new head icon.
            myImageViewText.setVisibility(View.INVISIBLE);
            mBattery.setVisibility(mHasBattery ? View.VISIBLE : View.INVISIBLE);
            mName.setEnabled(false);
            mName.setBackground(null);
            if (mDevice.isOwner) {
                mReset.setVisibility(View.GONE);
                mSsidText.setText(ssid);
                mSsidText.setClickable(false);
            }
            mFavorite.setEnabled(false);
            updateFavoriteIcon();
            final String name = mName.getText().toString();
            // A changed name is posted as step 50. Its success calls requestUpdateFavorite, which
            // continues the chain.
            if (!mDevice.name.equals(name)) {
                new RequestTask(50).execute(PixerApi.DEVICE_UPDATE_NAME,
                        PixerApi.requestDeviceUpdateName(myMacAddress, name));
            } else {
                //name unchanged, check the favorite change instead
                requestUpdateFavorite();
            }
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            test = true;

            // Set to true once a new icon file has been written, so the tracker is told only after
            // a successful save.
            Boolean uploadImage = false;
            if (mHeadBmp != null) {
                try {
                    // The custom bitmap is written to "<mac>_head.png" in app-private storage. If
                    // this throws, mHeadBmp stays set and the change stays pending.
                    EditActivity.saveBitmap(mHeadBmp,
                            openFileOutput(myMacAddress + "_head.png", Context.MODE_PRIVATE));
                    uploadImage = true;
                    mDevice.icon = mHeadBmp;
                    mHeadBmp = null;
                } catch (Exception e) {
                    Log.d(TAG, "exception", e);
                }
            }
            // A preset icon is copied from its raw resource into the same file. CUSTOM is skipped
            // here because its bitmap was handled above; onIconSelected clears mHeadBmp for
            // presets, so only one branch writes the file.
            if ((mNewIcon != null) && (mNewIcon != PixerIconDialog.PixerIconId.CUSTOM)) {
                // The device icon is updated before the copy, so it changes even if the file write
                // fails.
                mDevice.icon = PixerIconDialog.getPixerIcon(this, mNewIcon);
                try {
                    final InputStream i = getResources().openRawResource(PixerIconDialog.mImageMap.get(mNewIcon));
                    final OutputStream o = openFileOutput(myMacAddress + "_head.png",
                            Context.MODE_PRIVATE);
                    copyStream(i, o);
                    i.close();
                    o.close();
                    uploadImage = true;
                } catch (Exception e) {
                    Log.e(TAG, "exception", e);
                }
            }
            mNewIcon = null;
            if (uploadImage) {
                // Passes the new icon and the device MAC to the data tracker.
                PixerDataTracker.getInstance(this).setPFIcon(mDevice.icon, myMacAddress);
            }
        }
        if (mDevice.isOwner) {
            // Redraws the rows so the delete and eye buttons match the new mode.
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Copies in 1024-byte chunks until read returns -1. The streams are left open, so the caller
     * must close them.
     */
    public static void copyStream(InputStream is, OutputStream os) throws IOException
    {
        final byte[] bytes = new byte[1024];
        int count;
        while ((count = is.read(bytes, 0, 1024)) != -1)
        {
            os.write(bytes, 0, count);
        }
    }

    /**
     * After confirmation, posts a reset (10). On success this reports the lifecycle, fetches all
     * statuses (40), updates Devices and finishes.
     */
    public void onResetClick(View v) {
        //ask user if they want to reset this device
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.title_reset);
        dialog.setMessage(R.string.msg_unpair_frame);
        dialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //unpair with this device
                new RequestTask(10).execute(PixerApi.DEVICE_RESET, PixerApi.requestReset(myMacAddress));
            }
        });
        dialog.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).show();
    }

    public void onFavoriteClick(View v) {
        // Only the local flag changes; the server is told when edit mode is left.
        mIsFavorite = !mIsFavorite;
        updateFavoriteIcon();
    }

    /**
     * Confirming opens PairingActivity and finishes this screen; no request is sent from here.
     */
    public void onSsidClick(View v) {
        //ask user to reset the frame's Wi-Fi, then start Pairing Activity
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.title_reset_frame_wifi);
        dialog.setMessage(R.string.msg_reset_frame_wifi);
        dialog.setPositiveButton(R.string.wifi_settings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent();
                intent.setClass(FrameInfoActivity.this, PairingActivity.class);
                startActivity(intent);
                finish();
            }
        });
        dialog.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).show();
    }

    private void updateFavoriteIcon() {
        // Four drawables, selected or unselected crossed with a button style (enabled) or an icon
        // style (disabled).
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
        // The result arrives in onIconSelected, and the dialog reads any pending custom bitmap
        // through getCustomBmp.
        PixerIconDialog.newInstance(myMacAddress, null).show(getFragmentManager(), "pixer_icon_dialog");
    }

    public void onEyeClick(View v) {
        // The tag is the row position set in getView. The toggle's new checked state is posted
        // (30), and on success the list reload rebinds every eye from server data.
        final int tag = (Integer) v.getTag();
        if (v instanceof ToggleButton) {
            final ToggleButton b = (ToggleButton) v;
            new RequestTask(30).execute(PixerApi.DEVICE_SHARE_PERMISSION,
                    PixerApi.requestSharePermission(myMacAddress, mFriends.get(tag).mFriendId, b.isChecked()));
        }
    }

    /**
     * After confirmation, posts a request to stop sharing the frame with that friend (30); on
     * success the list is reloaded.
     */
    public void onDeleteClick(View v) {
        //ask user to stop sharing this frame with the friend
        final int tag = (Integer) v.getTag();
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.confirm_to_delete_friend, mFriends.get(tag).mName))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {

                        new RequestTask(30).execute(PixerApi.DEVICE_SHARE_FRIEND,
                                PixerApi.requestShareFriend(myMacAddress, mFriends.get(tag).mFriendId, false));
                    }
                }).setNegativeButton(android.R.string.no, null).show();
    }

    private void getShareList() {
        new RequestTask(20).execute(PixerApi.DEVICE_SHARE_LIST, PixerApi.requestDeviceShareList(myMacAddress));
    }

    /**
     * The constructor's code tells onPostExecute what to do: 10 reset, 20 share list, 30 share
     * change, 40 status after reset, 50 name, 60 favorite, 70 status after edit.
     */
    private class RequestTask extends PixerApi.PostTask {
        int mMsg = -1;

        public RequestTask(int msg) {
            mMsg = msg;
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            try {
                // A null response, or one missing Message or Code, throws into the catch, which
                // shows the connection-error toast.
                final String Message = jsonObject.getString("Message");
                final int Code = jsonObject.getInt("Code");
                if (Code == 200) {
                    if (mMsg == 10) {
                        PixerDataTracker.getInstance(FrameInfoActivity.this).sendLifeCycle(null, myMacAddress, false);
                        new RequestTask(40).execute(PixerApi.DEVICE_ALL_STATUS, PixerApi.requestDeviceStatus());
                    } else if (mMsg == 20) {
                        final JSONArray jsonData = jsonObject.getJSONArray("Data");
                        // Both lists are emptied and refilled in the same order, keeping row
                        // positions aligned with mFriends.
                        mFriends.clear();
                        adapter.clear();
                        if ((jsonData != null) && (jsonData.length() > 0)) {
                            for (int i = 0; i < jsonData.length(); i++) {
                                final JSONObject friendObj = jsonData.optJSONObject(i);
                                // Permission and IsPaid are accepted either as the number 1 or as
                                // boolean true.
                                final boolean perm = ((friendObj.optInt("Permission") == 1)
                                        || friendObj.optBoolean("Permission"));
                                final boolean pay = ((friendObj.optInt("IsPaid") == 1)
                                        || friendObj.optBoolean("IsPaid"));

                                // A friend entry without UserId or UserName throws. Entries added
                                // before it stay in the list, and the connection-error toast is
                                // shown.
                                FrameFriend friend = new FrameFriend(friendObj.getString("UserId"),
                                        friendObj.getString("UserName"),
                                        pay,
                                        perm);
                                mFriends.add(friend);
                                adapter.add(friend.mName);
                            }
                        }
                        adapter.notifyDataSetChanged();
                    } else if (mMsg == 30) {
                        getShareList();
                    } else if ((mMsg == 40)) {
                        // After a reset, the global device map is refreshed before this screen
                        // closes.
                        Devices.updateFromJSONObject(jsonObject);
                        Log.d(TAG, "updateFromJSONObject no exception");
                        finish();
                    } else if ((mMsg == 50)) {
                        requestUpdateFavorite();
                    } else if ((mMsg == 60)) {
                        requestAllStatus();
                    } else if ((mMsg == 70)) {
                        Devices.updateFromJSONObject(jsonObject);
                        // The map has been refreshed, so mDevice is replaced. Later name and
                        // favorite comparisons then use the saved values.
                        mDevice = Devices.mDevices.get(myMacAddress);
                    }
                } else if (((Code == 400) && (mMsg == 20))) { // empty list
                    mFriends.clear();
                    adapter.clear();
                    adapter.notifyDataSetChanged();
                } else {
                    // Any other non-200 code is shown in a toast together with the server's
                    // message.
                    DialogUtil.showToast(FrameInfoActivity.this, R.string.general_request_error,
                            Code, Message);
                }
            } catch (Exception e) {
                DialogUtil.showToast(FrameInfoActivity.this, R.string.connection_error);
                Log.d(TAG, "exception", e);
            }
        }
    }

    @Override
    public void onIconSelected(final PixerIconDialog.PixerIconId newIconId, final int resId,
            Bitmap newCustomIcon) {
        // A CUSTOM pick with a null bitmap keeps the old head image, but mNewIcon is still set, so
        // it counts as an unsaved change. A preset shows its resource and drops any pending custom
        // bitmap.
        mNewIcon = newIconId;
        if (mNewIcon == PixerIconDialog.PixerIconId.CUSTOM) {
            if (newCustomIcon != null) {
                mHead.setImageBitmap(newCustomIcon);
                mHeadBmp = newCustomIcon;
            }
        } else {
            mHead.setImageResource(resId);
            mHeadBmp = null;
        }
    }

    @Override
    public Bitmap getCustomBmp() {
        // Returns the pending custom bitmap, or null if none is waiting to be saved.
        return mHeadBmp;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

    }

    @Override
    public void onTextChanged(CharSequence s, int i, int i2, int i3) {
        // A whitespace-only name such as "  " has a trimmed length of 0. The toggle is then
        // disabled, so edit mode cannot be left with a blank name.
        mEditBtn.setEnabled(TextUtils.getTrimmedLength(mName.getText()) > 0);
    }

    @Override
    public void afterTextChanged(Editable editable) {

    }

}
