/*
 * Lets the user pick one or more frames by MAC address and then an album from the device's media
 * store, and opens GridViewActivity with both. onCreate builds the grid and frame bar, and
 * loadData fills the albums through a PhotoUpAlbumHelper callback. A media-scanner ContentObserver
 * reloads the albums while the activity is resumed. A two-step tutorial overlay, tracked in
 * mTutorial, switches between steps as frames are toggled or back is pressed. Guest users get a
 * delayed message that closes the screen when their session runs out.
 */
package com.pelvaro.main.pixer;

import android.content.Intent;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class AlbumSelectorActivity extends AppCompatActivity {

    private static final String TAG = "AlbumSelectorActivity";

    private static final int EVENT_GUEST_TIMEOUT = 104;

    private GridView mAlbumsGirdView;
    private AlbumsAdapter mAlbumsAdapter;
    PhotoUpAlbumHelper mPhotoUpAlbumHelper;
    private ArrayList<String> mSelectedMacAddressList;

    /**
     * Album buckets from the latest loadData callback; item clicks index into this list by grid
     * position.
     */
    public List<PhotoUpImageBucket> mList;
    private FrameBar mFrameBar;
    private View mShadowLayer;
    /**
     * Tutorial step: 0 before any step is shown, then 1 or 2 as set by
     * setTutorial_1/setTutorial_2, even when those calls hide the step.
     */
    private int mTutorial = 0;
    private PixerDataTracker mPixer;
    private Preferences mPref;

    /**
     * Reloads the albums when the media scanner reports changes; it is only registered between
     * onResume and onPause.
     */
    private ContentObserver mContentObserver = new ContentObserver(new Handler()) {

        @Override
        public void onChange(boolean selfChange) {
            loadData();
        }
    };
    private Handler mHandler = new Handler(Looper.getMainLooper()) {

        public void handleMessage(Message msg) {
            switch (msg.what) {
                case EVENT_GUEST_TIMEOUT:
                    finish();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no known devices the screen closes; the else keeps the rest of setup from running
        // after finish().
        if (Devices.mDevices.size() == 0) {
            finish();
        }
        else {
            setContentView(R.layout.activity_album_selector);

            mPref = Preferences.getInstance();
            mPixer = PixerDataTracker.getInstance(this);
            mAlbumsGirdView = (GridView) findViewById(R.id.albums);
            mShadowLayer = findViewById(R.id.shadow_layer);

            mAlbumsAdapter = new AlbumsAdapter(getApplicationContext());
            mAlbumsGirdView.setAdapter(mAlbumsAdapter);

            mAlbumsGirdView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Albums only open once at least one frame is selected; the chosen bucket and
                    // the selected MACs, as a String array, go to GridViewActivity.
                    if (mSelectedMacAddressList.size() > 0) {
                        Intent intent = new Intent(AlbumSelectorActivity.this, GridViewActivity.class);
                        intent.putExtra("imagelist", mList.get(position));
                        intent.putExtra("frameList", mSelectedMacAddressList.toArray(new String[mSelectedMacAddressList.size()]));
                        startActivity(intent);
                    }
                }
            });

            mSelectedMacAddressList = new ArrayList<>();
            mFrameBar = (FrameBar) findViewById(R.id.frame_bar);

            if (!NetUtils.isNetworkAvailable(this)) {
                mFrameBar.showUnavailable();
            }
            else {
                mFrameBar.update();

                // With exactly one device and the tutorial skipped, that device is preselected so
                // the user can tap an album straight away.
                if (Devices.mDevices.size() == 1 && skipTutor()) {
                    Devices.Device d = Devices.mDevices.values().iterator().next();
                    mSelectedMacAddressList.add(d.mac);
                    mFrameBar.setFrameSelected(d.mac, true);
                    mShadowLayer.setVisibility(View.GONE);
                }
            }

            loadData();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registered here and removed in onPause, so reloads only happen while the activity is in
        // the foreground.
        getContentResolver().registerContentObserver(MediaStore.getMediaScannerUri(), true, mContentObserver);
        updateFrameIcons();

        if (skipTutor()) {
            dismissTutorial();
        }
        else if (mTutorial == 0) {
            setTutorial_1(View.VISIBLE);
        }
        else if (mTutorial == 1) {
            setTutorial_1(View.VISIBLE);
        }
        else if (mTutorial == 2) {
            setTutorial_2(View.VISIBLE);
        }

        // user type 2 is a guest login with a limited session
        if (mPref.getUserType() == 2) {

            long remain = mPixer.getGuestLoginRemainingTimeMs();

            // Zero remaining time means the guest session has expired. Otherwise the close is
            // scheduled: for example, 30000 ms left finishes the activity 30 s later, unless
            // onPause removes the message first.
            if (remain == 0) {
                finish();
            }
            else {
                mHandler.sendEmptyMessageDelayed(EVENT_GUEST_TIMEOUT, remain);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        getContentResolver().unregisterContentObserver(mContentObserver);
        mHandler.removeMessages(EVENT_GUEST_TIMEOUT);
    }

    @Override
    public void onBackPressed() {
        // During tutorial step 2, back clears the frame selection and returns to step 1 instead of
        // leaving the screen.
        if (!skipTutor() && mTutorial == 2) {

            updateFrameIcons();
            Log.d(TAG, "Back to tutor 1");
            for (String mac : mSelectedMacAddressList) {
                mFrameBar.setFrameSelected(mac, false);
            }
            mSelectedMacAddressList.clear();
            mShadowLayer.setVisibility(View.VISIBLE);
            setTutorial_2(View.INVISIBLE);
            setTutorial_1(View.VISIBLE);
        }
        else {
            finish();
        }
    }

    private boolean skipTutor() {
        // Guests (user type 2) always see the tutorial, whatever the skip preference says.
        return mPref.getUserType() != 2 && mPref.getSkipTutor();
    }

    public void onFrameClick(View v) {
        Log.d(TAG, " onFrameClick");
        String addr = (String) v.getTag();
        ImageView button = (ImageView) v.findViewById(R.id.frame_button);

        // The button's selected state is toggled and the MAC list follows it: selecting adds the
        // address once, and deselecting removes it.
        boolean select = !button.isSelected();
        button.setSelected(select);

        if (select && !mSelectedMacAddressList.contains(addr)) {
            mSelectedMacAddressList.add(addr);
        }
        else {
            mSelectedMacAddressList.remove(addr);
        }

        mFrameBar.update(mSelectedMacAddressList, false);

        // The shadow layer covers the albums while no frame is selected, matching the click guard
        // set up in onCreate.
        if (mSelectedMacAddressList.size() > 0) {
            mShadowLayer.setVisibility(View.GONE);
        }
        else {
            mShadowLayer.setVisibility(View.VISIBLE);
        }

        if (!skipTutor()) {
            if (mSelectedMacAddressList.size() > 0) {
                setTutorial_1(View.INVISIBLE);
                setTutorial_2(View.VISIBLE);
            }
            else {
                setTutorial_2(View.INVISIBLE);
                setTutorial_1(View.VISIBLE);
            }
        }
    }

    public void onBackClick(View v) {
        finish();
    }

    /**
     * Gets PhotoUpAlbumHelper and registers a callback that swaps the adapter's list and mList,
     * then starts the load with execute(false). It runs from onCreate and on each media change.
     */
    public void loadData() {
        mPhotoUpAlbumHelper = PhotoUpAlbumHelper.getHelper();
        mPhotoUpAlbumHelper.init(this);
        mPhotoUpAlbumHelper.setGetAlbumList(new PhotoUpAlbumHelper.GetAlbumList() {
            @Override
            public void getAlbumList(List<PhotoUpImageBucket> list) {
                mAlbumsAdapter.setArrayList(list);
                mList = list;
                mAlbumsAdapter.notifyDataSetChanged();
            }
        });
        mPhotoUpAlbumHelper.execute(false);
    }

    private void setTutorial_1(int v) {
        // Records the step even when hiding, so dismissTutorial leaves mTutorial at 2.
        mTutorial = 1;
        findViewById(R.id.tutorial_02_1_messgae).setVisibility(v);
        findViewById(R.id.shadow_layer_3).setVisibility(v);
    }

    private void setTutorial_2(int v) {
        mTutorial = 2;
        findViewById(R.id.tutorial_02_2_messgae).setVisibility(v);
        findViewById(R.id.shadow_layer_2).setVisibility(v);
    }

    private void dismissTutorial() {
        setTutorial_1(View.INVISIBLE);
        setTutorial_2(View.INVISIBLE);
    }

    private void updateFrameIcons() {
        if (!NetUtils.isNetworkAvailable(this)) {
            Log.d(TAG, "no net");
            mFrameBar.showUnavailable();
        }
        else {
            mFrameBar.update(mSelectedMacAddressList, false);
        }
    }
}
