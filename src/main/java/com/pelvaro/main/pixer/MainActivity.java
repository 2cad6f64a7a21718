/*
 * Runs the home screen: a looping pager of up to three locally stored pictures, a navigation
 * drawer, a frame bar, a notification badge and a tutorial overlay. onCreate wires the views and
 * the PixerDataTracker listener. onResume registers the connectivity receiver, asks the server for
 * its zone and then shows either the empty-device suggestions, the tutorial or auto flipping;
 * onPause undoes the receiver, flipping and guest timer. Results from elsewhere come back through
 * mHandler messages, the PixerDataTracker listener, the connectivity BroadcastReceiver, the NSD
 * ServiceConnection and SendRegisterIDTask replies. The camera button inserts a MediaStore row
 * before launching capture, and onActivityResult later renames, reorients and opens that picture
 * for editing.
 */
package com.pelvaro.main.pixer;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.torrodor.tools.FileManagment;
import com.torrodor.tools.Product;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
    private static final String TAG = "Main";
    /**
     * Message codes handled by mHandler; FLIPPING_EVENT is queued only by startFlipping and
     * removed by stopFlipping, so at most one flip is pending at a time.
     */
    private static final int FLIPPING_EVENT = 101;
    private static final int EVENT_GET_NOTIFICATIONS = 102;
    private static final int EVENT_SYNC_ALL = 103;
    private static final int EVENT_GUEST_TIMEOUT = 104;
	/**
	 * Filled from the version-check reply and read later by the upgrade dialog's OK button, so it
	 * is static and outlives the task that set it.
	 */
	private static String DownloadUrl = null;
	
    /**
     * Set when account settings is opened from the head icon, so that onResume reloads the user
     * name once on return.
     */
    private boolean mNeedCheckAccountOnResume = false;
    /**
     * Request code handed to the Google Play services error dialog in checkPlayServices.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	/**
	 * Kept so CheckPushNotification can stop the registration service it started when the country
	 * later becomes CN; null until started.
	 */
	private Intent gcm_Intent = null;

    private DrawerLayout mDrawerLayout;
    private ViewPager mViewPager;
    private TextView mNotificationBadgeText;
    public TextView userName;
    static ImageButton headView;
    private ConnectivityManager mConnMgr;
    private WifiManager mWifiManager;
    private IntentFilter mConnectionActionFilter;
    private NsdService mNsdService;
    private FrameBar mFrameBar;
    /**
     * One cached page view per pager position; five slots cover the largest count getCount
     * returns, three pictures plus two wraparound copies.
     */
    private View[] mImagePages = new View[5];
    private View mSuggestions;
    private View mBlackShadow;
    private PixerDataTracker mPixer;
    /**
     * MediaStore row created by onCameraClick; onActivityResult derives the row id from it, so it
     * is written by onSaveInstanceState and restored in onCreate in case the activity is recreated
     * while the capture app is in front.
     */
    private Uri mImgUri;
    /**
     * Number of stored pictures, 0 to 3; it drives the pager count, the file mapping in
     * updateImage and whether flipping runs at all.
     */
    private int mNumberImages;
    private Preferences mPref;
    private Button mAlbums;
    private Button mCamera;
    private Button mMemo;
    private Button mGplusSelfie;
    /**
     * Last network state seen by updateUI; starting at true means the first call made without a
     * network disables the drawer items.
     */
    private boolean mNetworkConnected = true;
    /**
     * True while the tutorial overlay is visible; guards showTutorial and dismissTutorial against
     * running twice.
     */
    private boolean mTutorial = false;
    /**
     * Set by the START_TUTORIAL intent or restored state; while set, Back closes the tutorial and
     * marks it skipped, and onDestroy also marks it skipped.
     */
    private boolean mIsUserStartTutorial = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mConnMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        headView = (ImageButton) findViewById(R.id.head);
        userName = (TextView) findViewById(R.id.username);
        mAlbums = (Button) findViewById(R.id.albums);
        mCamera = (Button) findViewById(R.id.camera);
        mGplusSelfie = (Button) findViewById(R.id.g_plus_selfie);
        mMemo = (Button) findViewById(R.id.memo);
        mPref = Preferences.getInstance();
		
        userName.setText(mPref.getUserName());
		
        // Chooses the push channel from the stored country before the server zone is known; the
        // check-zone reply calls it again if the country changes.
        CheckPushNotification(mPref.getCountry());
		
        headView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDrawerLayout.closeDrawers();
				// The user name may be edited in account settings, so the flag makes onResume
				// refresh it.
				mNeedCheckAccountOnResume = true;
                Intent intent = new Intent();
                intent.setClass(MainActivity.this, AccountSettingsActivity.class);
                startActivity(intent);
            }

        });
        mFrameBar = (FrameBar) findViewById(R.id.frame_bar);
        mConnectionActionFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        mSuggestions = findViewById(R.id.suggestions);
        mBlackShadow = findViewById(R.id.black_shadow);
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mNumberImages = 0;
        // Only counts which of image0 to image2 exist; updateImage then reads files image0 up to
        // image(n-1), so the count alone decides the mapping.
        for (int i = 0; i < 3; i++){
            if (new File(getFilesDir(), String.format("image%d.png", i)).exists())
                mNumberImages++;
        }
        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.addOnPageChangeListener(mPageChangeListener);
        // Pauses auto flipping while a finger is on the pager and resumes it on release; returning
        // false lets the pager still handle the swipe.
        mViewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
                    stopFlipping();
                else
                if (motionEvent.getAction() == MotionEvent.ACTION_UP)
                    startFlipping();
                return false;
            }
        });
        mNotificationBadgeText = (TextView) findViewById(R.id.notification_badge);
        mPixer = PixerDataTracker.getInstance(this);
        mPixer.registerListener(mPixerListener);
        // The reply arrives as EVENT_GET_NOTIFICATIONS with the request status in arg1.
        mPixer.syncNotifications(mHandler.obtainMessage(EVENT_GET_NOTIFICATIONS));
        mDrawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener(){
            @Override
            public void onDrawerOpened(View drawerView) {
                if (!mNetworkConnected) {
                    DialogUtil.showToast(MainActivity.this, R.string.connection_error);
                }
            }
        });
        // A cached user icon is drawn at once; later changes arrive through onUserIconChanged.
        Bitmap icon = mPixer.getUserIcon();
        if (icon != null){
            headView.setBackground(new BitmapDrawable(getResources(), icon));
        }
        // The full sync runs only while the device list has never been loaded; the connectivity
        // receiver retries it when a network comes up.
        if (!Devices.mEverUpdated && NetUtils.isNetworkAvailable(getApplicationContext())) {
            mPixer.syncAll(mHandler.obtainMessage(EVENT_SYNC_ALL));
        }
        // Reads back the tutorial flag and camera URI stored by onSaveInstanceState under the same
        // keys.
        if (savedInstanceState != null && savedInstanceState.getInt("pixer.START_TUTORIAL", 0) == 1) {
            mIsUserStartTutorial = true;
        }
        if (savedInstanceState != null) {
            mImgUri = savedInstanceState.getParcelable("pixer.IMG_URI");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The flag is stored as 0 or 1 because onCreate reads it with getInt and a default of 0.
        outState.putInt("pixer.START_TUTORIAL", mIsUserStartTutorial ? 1 : 0);
        if (mImgUri != null) {
            outState.putParcelable("pixer.IMG_URI", mImgUri);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        String action = intent.getAction();
        Log.d(TAG, "onNewIntent:" + action);
        if (action != null) {
            // A finished upload adds or replaces a picture; flipping stops so pages are not moved
            // while being redrawn and restarts at the end.
            if (action.equals("com.pelvaro.main.pixer.UPLOADED")) {
                stopFlipping();
                // Below three pictures the count grows and the pager recounts. Example: going from
                // 2 to 3 pictures, updateImage maps both page 0 and page 3 to image2, so both are
                // redrawn.
                if (mNumberImages < 3) {
                    mNumberImages++;
                    updateImage(0, mImagePages[0]);
                    if (mNumberImages > 2) {
                        updateImage(3, mImagePages[3]);
                    }
                    mPagerAdapter.notifyDataSetChanged();
                } else {
                    // With three pictures, pages 0 and 3 show image2, pages 1 and 4 show image0
                    // and page 2 shows image1, so the stored position picks which page or pair to
                    // redraw together.
                    int pos = mPref.getImagePagePosition();
                    switch (pos) {
                        case 0:
                            updateImage(3, mImagePages[3]);
                            updateImage(3, mImagePages[0]);
                            break;
                        case 1:
                            updateImage(1, mImagePages[1]);
                            updateImage(1, mImagePages[4]);
                            break;
                        case 2:
                            updateImage(2, mImagePages[2]);
                            break;
                    }
                }
                startFlipping();
            } else if (action.equals("pixer.START_TUTORIAL")) {
                mIsUserStartTutorial = true;

            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes a tutorial the user asked for and records it as skipped instead of
        // leaving the activity.
        if (mIsUserStartTutorial) {
            mIsUserStartTutorial = false;
            mPref.setSkipTutor(true);
            dismissTutorial();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Makes sure the drawer is shut when returning from an activity opened from it.
        if (mDrawerLayout.isDrawerVisible(Gravity.START)) {
            mDrawerLayout.closeDrawers();
        }
        // Shows or hides the selfie button and swaps the other three buttons to matching icon
        // sets; the visibility checks avoid redoing this on every resume.
        if (mPref.getSelfieStatus()) {
            if (mGplusSelfie.getVisibility() != View.VISIBLE) {
                mGplusSelfie.setVisibility(View.VISIBLE);
                mAlbums.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.btn_album_03, 0, 0);
                mCamera.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.btn_camera_03, 0, 0);
                mMemo.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.btn_memo_02, 0, 0);
            }
        } else {
            if (mGplusSelfie.getVisibility() != View.GONE) {
                mGplusSelfie.setVisibility(View.GONE);
                mAlbums.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.btn_album, 0, 0);
                mCamera.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.btn_camera, 0, 0);
                mMemo.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.btn_memo, 0, 0);
            }
        }
        updateFrameIcons();
        // Registered here and unregistered in onPause, so connectivity changes are only handled
        // while the activity is in front.
        registerReceiver(mBroadcastReceiver, mConnectionActionFilter);

        // ask the server which zone this client belongs to
        mIsNetworkAvailable = NetUtils.isNetworkAvailable(getApplicationContext());
        // Request code 10 routes the reply to the check-zone branch, which may store a new country
        // and sets the server url.
        if (mIsNetworkAvailable) {
            (new SendRegisterIDTask(10)).execute(PixerApi.MEMBER_CHECKZONE, PixerApi.requestCheckZone());
        }

        if (mNeedCheckAccountOnResume) {
            mNeedCheckAccountOnResume = false;
            userName.setText(mPref.getUserName());
        }
        boolean skipTutor = mPref.getSkipTutor();
        // Once the device list has loaded and is empty, the suggestion panel and its shade replace
        // the pager; otherwise guests (user type 2) and users who have not skipped the tutorial
        // see it, and the rest get flipping.
        if (Devices.mEverUpdated && Devices.mDevices.size() == 0) {
            mSuggestions.setVisibility(View.VISIBLE);
            mBlackShadow.setVisibility(View.VISIBLE);
            Button b = (Button) findViewById(R.id.add_friend);
            Log.d(TAG, "suggestion button text size=" + b.getTextSize());
        } else {
            mSuggestions.setVisibility(View.GONE);
            mBlackShadow.setVisibility(View.GONE);
            if (skipTutor && mPref.getUserType() != 2) {
                startFlipping();
            } else {
                showTutorial();
            }
        }

        // Guest sessions are limited: with no time left the logout request goes out at once,
        // otherwise EVENT_GUEST_TIMEOUT is scheduled for the remaining milliseconds; onPause
        // cancels it, so each resume re-arms it with the time then left.
        if (mPref.getUserType() == 2) {
            long remain = mPixer.getGuestLoginRemainingTimeMs();
            if (remain == 0) {
                (new SendRegisterIDTask(20)).execute(PixerApi.MEMBER_LOGOUT, PixerApi.requestLogout());
            } else {
                mHandler.sendEmptyMessageDelayed(EVENT_GUEST_TIMEOUT, remain);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Must mirror registerReceiver in onResume, since unregistering a receiver that is not
        // registered throws.
        unregisterReceiver(mBroadcastReceiver);
        stopFlipping();
        // The tutorial overlay is closed on pause for everyone except guests.
        if (mPref.getUserType() != 2) {
            dismissTutorial();
        }
        // Discovery stops but the service stays bound until onDestroy or a network change unbinds
        // it.
        if (mNsdService != null) {
            mNsdService.stopDiscover();
        }
        mHandler.removeMessages(EVENT_GUEST_TIMEOUT);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A non-null mNsdService means the binding is active; the receiver and
        // onServiceDisconnected clear it.
        if (mNsdService != null) {
            unbindService(mNsdServiceConnection);
        }
        // Stops the polling that CheckPushNotification may have started for CN.
        LocalPollingUtils.stopPollingService(this, LocalPollingService.class, "com.pelvaro.serivce.LocalPollingService");
        if (mPixer != null) {
            mPixer.unregisterListener(mPixerListener);
            mPixer = null;
        }
        // A tutorial the user asked for counts as seen once the activity goes away.
        if (mIsUserStartTutorial) {
            mIsUserStartTutorial = false;
            mPref.setSkipTutor(true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 10 is the camera capture launched by onCameraClick.
        if (requestCode == 10) {
            ContentResolver cr = getContentResolver();
            int targetId;
            String id;
            String targetPath = null;
            {
                String contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString();
                // The row id is what follows the images collection URI and its slash in mImgUri;
                // for example a URI ending in /120 gives 120.
                id = mImgUri.toString().substring(contentUri.length() + 1);
            }
            int targetDegree = 0;
            int targetOrientationExif = ExifInterface.ORIENTATION_NORMAL;
            int fixOrientationDegree = 0;
            int fixOrientationExif = ExifInterface.ORIENTATION_NORMAL;
            {
                // Selects the reserved row and every newer one, so images stored by the capture
                // app next to the requested output can be found.
                Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, "_id>=" + id, null, null);
                if (cursor == null) {
                    return;
                }
                ArrayList<String> deleteIds = new ArrayList<>();
                ArrayList<String> deleteFiles = new ArrayList<>();
                cursor.moveToFirst();
                // lastId starts at the target id, so only rows with a larger id count as extras,
                // and each extra overwrites the fix values. Example: target 120 with rows 120 and
                // 121 takes the path from 120 and the orientation from 121.
                int lastId = targetId = Integer.valueOf(id);
                do {
                    String imgPath;
                    int degree;
                    int idIndex = cursor.getColumnIndex(MediaStore.Images.Media._ID);
                    int _id = cursor.getInt(idIndex);
                    int pathIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    imgPath = cursor.getString(pathIndex);
                    int orientationIndex = cursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION);
                    degree = cursor.getInt(orientationIndex);
                    int orientation = ExifInterface.ORIENTATION_UNDEFINED;
                    // An unreadable file leaves the orientation UNDEFINED instead of aborting the
                    // loop.
                    try {
                        ExifInterface exif = new ExifInterface(imgPath);
                        orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                                ExifInterface.ORIENTATION_NORMAL);
                    } catch (Exception e) {
                        Log.e(TAG, "ExifInterface:" + e);
                    }
                    if (_id > lastId) {
                        // extra image written by the camera app
                        lastId = _id;
                        fixOrientationDegree = degree;
                        fixOrientationExif = orientation;
                        deleteIds.add(String.valueOf(_id));
                        // we remove the files after the cursor has been closed
                        deleteFiles.add(imgPath);
                    } else if (_id == targetId) {
                        targetPath = imgPath;
                        targetDegree = degree;
                        targetOrientationExif = orientation;
                    }
                } while (cursor.moveToNext());
                cursor.close();
                for (String f : deleteFiles) {
                    (new File(f)).delete();
                }
                // Extra rows are deleted by _id one by one, leaving only the reserved row in the
                // media store.
                for (String row : deleteIds) {
                    int i = cr.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            "_id=" + row, null);
                }
            }
            // Only a successful capture whose row was found is kept; anything else deletes the
            // reserved row and any file at its path.
            if (targetPath != null && resultCode == Activity.RESULT_OK) {
                Date date = new Date();
                long timeStamp = date.getTime();
                // The picture gets a time-based name in the same folder; if renameTo fails nothing
                // else in this branch runs, so the row keeps its millisecond name and the editor
                // is not opened.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
                String timeString = sdf.format(date);
                String newName = "IMG_" + timeString + ".jpg";
                File img = new File(targetPath);
                File newImg = new File(img.getParent(), newName);
                if (img.renameTo(newImg)) {
                    targetPath = newImg.getPath();
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.DATA, newImg.getPath());
                    values.put(MediaStore.Images.Media.TITLE, newName.split("\\.")[0]);
                    values.put(MediaStore.Images.Media.DISPLAY_NAME, newName);
                    values.put(MediaStore.Images.Media.DATE_TAKEN, timeStamp);
                    // DATE_TAKEN is in milliseconds while DATE_ADDED and DATE_MODIFIED are in
                    // seconds, hence the division by 1000.
                    values.put(MediaStore.Images.Media.DATE_ADDED, timeStamp / 1000);
                    values.put(MediaStore.Images.Media.DATE_MODIFIED, timeStamp / 1000);
                    // The extra image's orientation replaces the target's when they differ; with
                    // no extra image the fix values stay 0 and NORMAL, so a target with another
                    // value is reset to them.
                    if (targetDegree != fixOrientationDegree) {
                        values.put(MediaStore.Images.Media.ORIENTATION, fixOrientationDegree);
                    }
                    int i = cr.update(mImgUri, values,null,null);
                    if (targetOrientationExif != fixOrientationExif) {
                        try {
                            ExifInterface exif = new ExifInterface(targetPath);
                            exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + fixOrientationExif);
                            exif.saveAttributes();
                        } catch (IOException e) {
                            Log.d(TAG, "update exif ", e);
                        }
                    }
                    // The editor receives the renamed path, and the scan lets the media store pick
                    // up the renamed file.
                    startActivity((new Intent(this, EditActivity.class)).putExtra("selectIma", targetPath));
                    MediaScannerConnection.scanFile(getApplicationContext(),
                            new String[] { newImg.getAbsolutePath() }, null, null);
                }
            } else {
                int i = cr.delete(mImgUri, null, null);
                if (targetPath != null) {
                    (new File(targetPath)).delete();
                }
            }
        }
    }

    public void onFrameClick(View view) {
        // Frame views carry their address as tag: an untagged frame opens pairing, a tagged one
        // opens the frame info for that address.
        String addr = (String) view.getTag();
        Log.d(TAG, " onFrameClick addr " + addr);
        Intent intent = new Intent();
        if (addr == null) {
            intent.setClass(this, PairingActivity.class);
            intent.putExtra("SKIP_COMMUNITY_ACTIVITY", true);
        } else {
            intent.setClass(this, FrameInfoActivity.class);
            intent.putExtra("MAC_ADDRESS", addr);
        }
        startActivity(intent);
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // On Wi-Fi the SSID is stored without the quotes Android wraps it in, then
            // Devices.isInSameSsid decides whether local discovery should run.
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                NetworkInfo info = mConnMgr.getActiveNetworkInfo();
                if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI && info.isAvailable()) {
                    NetUtils.ssid = info.getExtraInfo().replace("\"", "");
                    Log.d(TAG, "check ssid:" + NetUtils.ssid);
                    if (Devices.isInSameSsid()) {
                        // Binding starts the NSD service, and onServiceConnected starts discovery;
                        // an existing binding just discovers again.
                        if (mNsdService == null) {
                            startNsdService();
                        } else {
                            mNsdService.discover();
                        }
                    } else {
                        // On a non-matching network the binding is dropped and the stored SSID
                        // cleared.
                        if (mNsdService != null) {
                            unbindService(mNsdServiceConnection);
                            mNsdService = null;
                        }
                        NetUtils.ssid = null;
                    }
                } else {
                    // Off Wi-Fi the NSD binding is kept unless Wi-Fi is switched off entirely; the
                    // SSID is cleared either way.
                    if (!mWifiManager.isWifiEnabled()) {
                        if (mNsdService != null) {
                            unbindService(mNsdServiceConnection);
                            mNsdService = null;
                        }

                    }
                    NetUtils.ssid = null;
                }
                // updateUI only acts when availability changed since its last call.
                updateUI();
                // Once connected, the full sync is retried if the device list was never loaded;
                // after that, a language in PixerApi that differs from the stored one triggers a
                // language update.
                if(info != null && info.isConnected())
                {
                    if(!Devices.mEverUpdated) {
                        mPixer.syncAll(mHandler.obtainMessage(EVENT_SYNC_ALL));
                    }
                    else
                    {	//check lang is changed
                        String lang = PixerApi.getLang();
                        if(!lang.equals(mPref.getLanguage())){
                            mPixer.updateLanguage(null);
                        }
                    }
                }
            }
        }
    };

    /**
     * Posts to the UI thread because updateImage decodes on a worker thread and views may only be
     * touched from the main thread.
     */
    private void applyImage(final View page, final Bitmap fg, final BitmapDrawable bg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ImageView iv = (ImageView) page.findViewById(R.id.image);
                iv.setImageBitmap(fg);
                iv.setBackground(bg);
            }
        });
    }

    /**
     * Loads and blurs one page's picture off the main thread; a null page means the view is not
     * inflated yet, so nothing happens.
     */
    private void updateImage(final int pos, final View page) {
        if (page == null)
            return;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                String fileName = "image0.png";
                Bitmap bmp = null;
                BitmapFactory.Options options = new BitmapFactory.Options();
                // inSampleSize 2 halves each side, so the decoded bitmap takes about a quarter of
                // the memory.
                options.inSampleSize = 2;
                // Positions are shifted by one so the first and last pages are wraparound copies.
                // With 3 pictures, pages 0 to 4 read image2, image0, image1, image2, image0; with
                // 0 or 1 pictures image0.png is used.
                if (mNumberImages > 1){
                    fileName = "image" + (pos + mNumberImages - 1) % mNumberImages + ".png";
                }
                try{
                    FileInputStream in = openFileInput(fileName);
                    try {
                        bmp = BitmapFactory.decodeStream(in, null, options);
                    } finally {
                        in.close();
                    }
                } catch (Exception e){
                    try{
                        bmp = BitmapFactory.decodeResource(getResources(), R.drawable.pixer_default_pic, options);
                    } catch (Exception e1) {
                        Log.d(TAG, "decodeResource", e);
                    }
                }
                if (bmp != null) {
                    // Image blur start
                    Bitmap blurBmp = Bitmap.createScaledBitmap(bmp, bmp.getWidth() / 4, bmp.getHeight() / 4, false);
                    final RenderScript blurRs = RenderScript.create(MainActivity.this);
                    final Allocation tmpIn = Allocation.createFromBitmap(blurRs, blurBmp);
                    final Allocation tmpOut = Allocation.createFromBitmap(blurRs, blurBmp);
                    ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(blurRs, Element.U8_4(blurRs));
                    // ScriptIntrinsicBlur accepts radii above 0 and up to 25. It runs on a
                    // RenderScript context owned by this thread.
                    theIntrinsic.setRadius(5.f);
                    theIntrinsic.setInput(tmpIn);
                    theIntrinsic.forEach(tmpOut);
                    tmpOut.copyTo(blurBmp);
                    // The result was copied back into blurBmp before the context is released, so
                    // the bitmap stays valid afterwards.
                    blurRs.destroy();
                    applyImage(page, bmp, new BitmapDrawable(getResources(), blurBmp));
                    // Image blur End
                }
            }
        });
        thread.start();
    }

    private void startFlipping() {
        // Runs only with two or more pictures, and the hasMessages check keeps one pending flip so
        // repeated calls do not speed it up; each flip fires after 5000 ms.
        if (mNumberImages > 1 && !mHandler.hasMessages(FLIPPING_EVENT))
            mHandler.sendEmptyMessageDelayed(FLIPPING_EVENT, 5000);
    }

    private void stopFlipping() {
        mHandler.removeMessages(FLIPPING_EVENT);
    }

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // The guest session ran out while the activity was in front, so logout is sent.
                case EVENT_GUEST_TIMEOUT:
                    (new SendRegisterIDTask(20)).execute(PixerApi.MEMBER_LOGOUT, PixerApi.requestLogout());
                    break;
                case FLIPPING_EVENT:
                    // Advances one page with animation and re-queues itself, giving a flip every 5
                    // seconds until stopFlipping; the page change listener turns a move onto a
                    // wraparound page into a jump to its real twin.
                    int next = mViewPager.getCurrentItem() + 1;
                    mViewPager.setCurrentItem(next, true);
                    startFlipping();
                    break;
                case EVENT_SYNC_ALL:
                    updateFrameIcons();
                    break;
                case EVENT_GET_NOTIFICATIONS:
                    int count = 0;
                    // arg1 carries the sync status; only 200 reads the count, so any failure hides
                    // the badge.
                    if (msg.arg1 == 200 && mPixer != null)
                        count = mPixer.getNotificationCount();
                    if (count > 0) {
                        mNotificationBadgeText.setText(String.valueOf(count));
                        mNotificationBadgeText.setVisibility(View.VISIBLE);
                    } else
                        mNotificationBadgeText.setVisibility(View.INVISIBLE);
                    break;
            }
        }
    };

    private ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {
        int lastState;
        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @Override
        public void onPageSelected(int position) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Keeps the loop endless: with n pictures there are n+2 pages, and when scrolling
            // settles on page 0 it jumps without animation to page n, on page n+1 to page 1.
            // Example: n=3 gives 5 pages; settling on 4 jumps to 1, on 0 jumps to 3.
            if (mNumberImages > 1) {
                int pages = mNumberImages + 2;
                int currentPage = mViewPager.getCurrentItem();
                if (currentPage == pages - 1 || currentPage == 0) {
                    if (lastState != ViewPager.SCROLL_STATE_IDLE && state == ViewPager.SCROLL_STATE_IDLE) {
                        mViewPager.setCurrentItem(currentPage == 0 ? pages - 2 : 1, false);
                    }
                    // lastState is recorded only on the edge pages, so a jump needs a non-idle
                    // state seen there followed by idle.
                    lastState = state;
                }
            }
        }
    };

    private PagerAdapter mPagerAdapter = new PagerAdapter() {
        @Override
        public int getCount() {

            // One page for 0 or 1 pictures, otherwise n real pages plus two wraparound pages.
            return mNumberImages < 2 ? 1 : mNumberImages + 2;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return object == view;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Positions beyond the five cached slots get no page.
            if (position > 4 )
                return null;
            View view;
            // Each page is inflated and filled once, then reused; destroyItem only detaches it, so
            // later calls reattach the same view.
            if (mImagePages[position] == null) {
                view = getLayoutInflater().inflate(R.layout.image_page, container, false);
                updateImage(position, view);
                mImagePages[position] = view;
            }
            container.addView(mImagePages[position]);
            return mImagePages[position];

        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    };

    public void onMenuClick(View v) {
        // Toggles the start drawer depending on whether it is open.
        if (!mDrawerLayout.isDrawerOpen(Gravity.START)) {
            mDrawerLayout.openDrawer(Gravity.START);
        } else {
            mDrawerLayout.closeDrawer(Gravity.START);
        }
    }

    public void onNotificationClick(View v) {
        startActivity(new Intent(this, NotificationsActivity.class));
    }

    public void onAlbumsClickTutorial(View v) {
        onAlbumsClick(v);
    }

    public void onAlbumsClick(View v) {
        Intent intent = new Intent(this, AlbumSelectorActivity.class);
        startActivity(intent);
    }

    public void onSelfieClick(View v) {
        Log.d(TAG, "onSelfieClick");
        Intent mIntent = new Intent(this, Connect.class);
        mIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // Passes this product type to Product.saveProduct before opening Connect; REORDER_TO_FRONT
        // reuses an existing Connect task entry and overridePendingTransition(0, 0) removes the
        // animation.
        String type = "Stick-Agan";
        Product.saveProduct(this, type);
        startActivity(mIntent);
        overridePendingTransition(0, 0);
    }

    public void onCameraClick(View v) {
        // The target is DCIM/Camera on external storage named by the current milliseconds; the row
        // is inserted first so its URI can be EXTRA_OUTPUT, and onActivityResult treats that row's
        // id as the lowest of the rows it inspects.
        String dir = Environment.getExternalStorageDirectory().toString() +
                "/DCIM/Camera";
        String exStor = Environment.getExternalStorageDirectory().toString();
        FileManagment.Init_file_path(this, exStor, dir);
        Date date = new Date();
        String imgName = date.getTime() + ".jpg";
        File img = new File(dir, imgName);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, img.getPath());
        mImgUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        i.putExtra(MediaStore.EXTRA_OUTPUT, mImgUri);
        // Request code 10 is what onActivityResult checks.
        startActivityForResult(i, 10);
    }

    public void onMemoClick(View v) {
        startActivity(new Intent(this, MemoActivity.class));
    }

    public void onNewClick(View v) {
        // Pairing needs the network, so without one only a toast is shown.
        if (NetUtils.isNetworkAvailable(this)) {
            startActivity(new Intent(this, PairingActivity.class).putExtra("SKIP_COMMUNITY_ACTIVITY", true));
        } else {
            DialogUtil.showToast(this, R.string.connection_error);
        }
    }

    public void onInviteClick(View v) {
        startActivity(new Intent(this, InviteFriendGroupActivity.class));
    }

    public void Gplusselfie(View view){
        mDrawerLayout.closeDrawers();
        Intent intent = new Intent();
        intent.setClass(this, GplusSelfieActivity.class);
        startActivity(intent);
    }

    public void InviteFriend(View view){
        mDrawerLayout.closeDrawers();
        Intent intent = new Intent();
        intent.setClass(this, InviteFriendActivity.class);
        startActivity(intent);
    }

    public void Settings(View view){
        mDrawerLayout.closeDrawers();
        Intent intent = new Intent();
        intent.setClass(this, SettingsActivity.class);
        startActivity(intent);
    }

    public void Logout(View view){
        // Logout runs only after confirmation; a reply with Code 200 clears the token and opens
        // EntryActivity.
        new AlertDialog.Builder(this)
                .setMessage(R.string.confirm_to_logout)
                .setNegativeButton(android.R.string.no, null)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        Log.d(TAG, "LOGOUT !!");
                        (new SendRegisterIDTask(20)).execute(PixerApi.MEMBER_LOGOUT, PixerApi.requestLogout());
                    }
                }).show();
    }


    /**
     * Callbacks from PixerDataTracker, registered in onCreate and unregistered in onDestroy.
     */
    private PixerDataTracker.OnDataChangeListener mPixerListener = new PixerDataTracker.OnDataChangeListener() {
        @Override
        public void onNotificationChanged(int count) {
            // Zero hides the badge; any other count is shown as text.
            if (count == 0) {
                mNotificationBadgeText.setVisibility(View.INVISIBLE);
            } else {
                mNotificationBadgeText.setText(String.valueOf(count));
                mNotificationBadgeText.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onUserIconChanged(Bitmap icon) {
            headView.setBackground(new BitmapDrawable(getResources(), icon));
        }

        @Override
        public void onPFIconChanged() {
            // Frame icon changes refresh the frame bar through the same network check as onResume.
            updateFrameIcons();
        }
    };

    private ServiceConnection mNsdServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Binding completes asynchronously, so discovery starts only once the service object
            // is available.
            mNsdService = ((NsdService.LocalBinder) service).getService();
            mNsdService.discover();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Log.d(TAG, "onServiceDisconnected");
            mNsdService = null;
        }
    };

    void startNsdService() {
        // BIND_AUTO_CREATE creates the service if needed; mNsdService stays null until
        // onServiceConnected.
        bindService(new Intent(this, NsdService.class), mNsdServiceConnection, BIND_AUTO_CREATE);
    }

    private boolean isServiceRunning(String serv) {
        // Scans every running service for one whose class name equals serv, returning false when
        // none matches.
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);

        for (ActivityManager.RunningServiceInfo service : services) {
            if (serv.equals(service.service.getClassName())){
                return true;
            }

        }

        return false;
    }

    private void showTutorial() {
        // Guarded by mTutorial so repeated onResume calls do nothing; flipping stops and the
        // drawer is locked shut while the overlay shows.
        if (!mTutorial) {
            mTutorial = true;
            stopFlipping();
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

            // The tutorial's album button and extra dummy button mirror the selfie layout chosen
            // in onResume.
            if (mPref.getSelfieStatus()) {
                ((Button) findViewById(R.id.albums_tutorial)).setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.btn_album_03,0,0);
                findViewById(R.id.dummy_btn_2).setVisibility(View.VISIBLE);
                findViewById(R.id.dummy_triangle_2).setVisibility(View.VISIBLE);
            } else {

                ((Button) findViewById(R.id.albums_tutorial)).setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.btn_album,0,0);
                findViewById(R.id.dummy_btn_2).setVisibility(View.GONE);
                findViewById(R.id.dummy_triangle_2).setVisibility(View.GONE);
            }

            findViewById(R.id.tutorial_01_shadow).setVisibility(View.VISIBLE);
            findViewById(R.id.tutorial_01_bottom_buttons).setVisibility(View.VISIBLE);
            findViewById(R.id.tutorial_01_messgae).setVisibility(View.VISIBLE);
            findViewById(R.id.tutorial_triangle).setVisibility(View.VISIBLE);
        }
    }

    private void dismissTutorial() {
        // Undoes showTutorial: hides the overlay, unlocks the drawer and restarts flipping.
        if (mTutorial) {
            mTutorial = false;
            findViewById(R.id.tutorial_01_shadow).setVisibility(View.INVISIBLE);
            findViewById(R.id.tutorial_01_bottom_buttons).setVisibility(View.INVISIBLE);
            findViewById(R.id.tutorial_01_messgae).setVisibility(View.INVISIBLE);
            findViewById(R.id.tutorial_triangle).setVisibility(View.INVISIBLE);
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            startFlipping();
        }
    }

    private void updateFrameIcons() {
        // Without a network the frame bar shows its unavailable state, otherwise it refreshes.
        if (!NetUtils.isNetworkAvailable(this)) {
            Log.d(TAG, "no net");
            mFrameBar.showUnavailable();
        } else {
            mFrameBar.update();
        }
    }

    private void updateUI() {
        boolean networkConnected = NetUtils.isNetworkAvailable(this);
        // Acts only on a change, then refreshes the frame bar and enables or disables the
        // network-dependent drawer items.
        if (mNetworkConnected != networkConnected) {
            mNetworkConnected = networkConnected;
            updateFrameIcons();
            findViewById(R.id.invite_friend).setEnabled(networkConnected);
            findViewById(R.id.settings).setEnabled(networkConnected);
        }
    }

    /**
     * Set in onResume from the current network state just before the zone check.
     */
    boolean mIsNetworkAvailable = false;

    /**
     * Posts a request to the server and handles the reply: 10 = check zone,
     * 15 = check app version, 20 = logout.
     */
    private class SendRegisterIDTask extends PixerApi.PostTask
    {
        /**
         * Selects the reply branch in onPostExecute; the default -1 matches none of them.
         */
        int mMsg				= -1;

        public SendRegisterIDTask(int msg)
        {
            super();
            mMsg				= msg;
        }

        protected void onPostExecute(JSONObject jsonObject) {
            if(mMsg == 10)
            {
                // All fields are read before anything is changed, so a reply missing a key throws
                // JSONException, gets logged and changes nothing.
                if(jsonObject!=null) {
                    try {
                        String Message = jsonObject.getString("Message");
                        int Code = jsonObject.getInt("Code");
                        String ServerUrl = jsonObject.getString("ServerUrl");
                        String Country = jsonObject.getString("Country");
                        String City = jsonObject.getString("City");
                        // A new country is stored and the push channel re-chosen before the server
                        // url, country and city go to PixerApi.
                        if (!Country.equals(mPref.getCountry())) {
                            mPref.setCountry(Country);
                            CheckPushNotification(Country);
                        }
                        PixerApi.setServerUrl(ServerUrl, Country, City);
                    } catch (JSONException e) {
                        Log.e(TAG, "exception", e);
                    }
                }
            }
            if(mMsg == 15)
            {
                if(jsonObject!=null) {
                    try {
                        String Message = jsonObject.getString("Message");
                        String CurrentVersion = jsonObject.getString("CurrentVersion");
                        int Code = jsonObject.getInt("Code");
                        DownloadUrl = jsonObject.getString("AppDownloadUrl");
                        boolean Success = jsonObject.getBoolean("Success");
                        boolean Upgrade = jsonObject.getBoolean("IsNeedUpgrade");
                        boolean IsAppInReview =  jsonObject.getBoolean("IsAppInReview");
                        // Versions are compared as integers after removing the dots. Example:
                        // server version 2.52.0 becomes 2520, above this app's 2511, so with
                        // Success and IsNeedUpgrade true the dialog offers DownloadUrl.
                        String app_version = "2.51.1".replace(".", "");
                        String server_version = CurrentVersion.replace(".", "");
                        int app_Value = Integer.valueOf(app_version);
                        int server_Value = Integer.valueOf(server_version);
                        if(app_Value < server_Value && Success == true && Upgrade == true )
                        {
                            new AlertDialog.Builder(MainActivity.this)
                                    .setTitle(R.string.soft_update_title)
                                    .setMessage(R.string.soft_update_info)
                                    .setCancelable(false)
                                    .setPositiveButton(android.R.string.ok,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(DownloadUrl));
                                                    startActivity(browserIntent);
                                                }
                                            })
                                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            /* User clicked Cancel */
                                        }
                                    })
                                    .show();
                        }
                        else if(app_Value > server_Value && IsAppInReview == true)
                        {
                            // An app newer than the server while in review points PixerApi at a
                            // fixed server chosen by whether the stored country contains CN; when
                            // not in review, a non-cancelable dialog closes the activity on OK.
                            if(mPref.getCountry().contains("CN")){
                                PixerApi.setServerUrl("http://dev-server-cn.example/index.php", "CN", "CN");
                            }
                            else{
                                PixerApi.setServerUrl("http://dev-server.example/index.php", "TW", "TW");
                            }
                        }
                        else if(app_Value > server_Value && IsAppInReview == false)
                        {
                            new AlertDialog.Builder(MainActivity.this)
                                    .setTitle(R.string.server_update_title)
                                    .setMessage(R.string.server_update_info)
                                    .setCancelable(false)
                                    .setPositiveButton(android.R.string.ok,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    finish();
                                                }
                                            })
                                    .show();
                        }
                        else
                        {
                            Log.d(TAG, " APP is newest !!");
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "exception", e);
                    }
                }
            }
            if(mMsg == 20)
            {
                if(jsonObject!=null) {
                    try {
                        String Message = jsonObject.getString("Message");
                        int Code = jsonObject.getInt("Code");
                        // Just logout client device
                        Log.d(TAG, "Message="+Message+"Code="+Code);
                        // Only Code 200 clears the access token and returns to EntryActivity;
                        // other codes are just logged.
                        if( Code == 200){
                            mPref.setAccessToken(null);
                            startActivity(new Intent(getApplicationContext(), EntryActivity.class));
                            finish();
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "exception", e);
                    }
                }
            }
        }
    }

    /**
     * Uses GCM outside China; in China falls back to the local polling service.
     */
    private void CheckPushNotification(String country) {
        // Any country other than exactly CN stops local polling and starts registration only if
        // Play services are usable.
        if(! country.equals("CN")) {
            Log.e(TAG, "GCM SERVICE START ~~");
            LocalPollingUtils.stopPollingService(this, LocalPollingService.class, "com.pelvaro.serivce.LocalPollingService");
            if (checkPlayServices())
            {
                gcm_Intent = new Intent(this, RegistrationIntentService.class);
                startService(gcm_Intent);
            }
        }
        else
        {
            Log.e(TAG, "STOP GCM SERVICE");
            // The intent kept from an earlier start is stopped before polling begins, so the two
            // channels do not run together from this activity.
            if (gcm_Intent != null)
                stopService(gcm_Intent);

            Log.e(TAG, "CHINA PUSH SERVICE START ~~");
            LocalPollingUtils.startPollingService(this, 30, LocalPollingService.class,
                    "com.pelvaro.serivce.LocalPollingService");
        }
    }

    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        // A resolvable problem shows the Play services fix dialog, otherwise the activity
        // finishes; either way false is returned so registration is skipped.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(TAG, "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

}
