/*
 * Shows the bitmap handed over in sharebitmap, lets the user pick share targets with toggle
 * buttons, and starts an UploadImageTask when Done is pressed or the image is dragged far enough.
 * The task either sends the image straight to each selected device (UDP wake-up, then a TCP
 * transfer) or posts it, with the device list, to the server as a multipart form. Meanwhile a
 * thread started in onCreate writes the PNG temp file that the HTTP post and the album copy both
 * read, signalled through mFileSaved. On success the image is copied to the public album and the
 * checked toggles become a bitmask that SharePictureInCommunity walks one share at a time through
 * activity results. uploadDone then keeps the temp file and returns to MainActivity, while failure
 * shows a retry panel built from mFailedMacAddressList and back presses pause or cancel the task
 * through the shared mPauseLock.
 */
package com.pelvaro.main.pixer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.messenger.MessengerThreadParams;
import com.facebook.share.ShareApi;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.zip.CRC32;

import org.json.JSONObject;

public class ShareActivity extends Activity {
    /**
     * Lives in getFilesDir(). The save thread in onCreate writes it, the HTTP upload and fileCopy
     * read it, uploadDone renames it to one of the rotating image files, and uploadCancelled and
     * onFailDelClick delete it.
     */
    private final String TEMP_IMAGE_FILE_NAME = "temp_image.png";

    private static String TAG = "ShareActivity";
    /**
     * Static, so it keeps counting across instances. wakeupPixer appends mDigit % 10 to each wake
     * command and then increments it, giving trailing digits 1, 2, ... 9, 0, 1 and so on.
     */
    private static int mDigit = 1;
    /**
     * Static path of the album copy written by saveImageToAlbum. Every ShareTo* method reads it,
     * so sharing must only start after a successful upload has set it. It is reset to "" at the
     * start of each save and when the copy fails.
     */
    private static String ImageStoreTarget="";

    private boolean mStarted;
    private UploadImageTask mUploadTask;

    private TouchImageView shareimage;

    private RelativeLayout mSlid;
    private ProgressBar mProgressBar;
    private RelativeLayout mUpload;
    private TextView mUploadTargetName;
    private RelativeLayout mUploadFail;

    private ToggleButton fbToggle;
    private ToggleButton lineToggle;
    private ToggleButton weiboToggle;
    private ToggleButton wechatToggle;
    private ToggleButton QQToggle;
    private LoginManager manager;
    private boolean LineInstall;
    private List<ApplicationInfo> m_appList;

    /**
     * Read by onCreate and doInBackground. uploadDone and uploadCancelled recycle it and set it to
     * null, so after either of them it holds null until assigned again.
     */
    public static Bitmap sharebitmap;

    private ListView mFailedList;
    /**
     * Taken from the "frameList" intent extra; each entry is a key into Devices.mDevices. On a
     * retry, doInBackground swaps in the failed entries, so after a partial failure it holds only
     * the devices that failed last time. startUpload reads element 0, so it needs at least one
     * entry.
     */
    private String[] mSelectedMacAddressList;
    /**
     * Filled by doInBackground with each device whose direct transfer did not return 200, or with
     * every selected device when encoding or the server upload fails. uploadFailed lists their
     * names and sendPictureSharing leaves them out of its report.
     */
    private ArrayList<String> mFailedMacAddressList = new ArrayList<String>();

    CallbackManager callbackManager;
    private Context context;
    /**
     * Share intents use req_base plus the bitmask of shares still pending, so onActivityResult
     * recovers the remainder by subtracting it; for example 0x100 + 24 means the 0x8 and 0x10
     * shares are still to do.
     */
    public static final int req_base = 0x100;
    public static final String Line_PACKAGE_NAME  = "jp.naver.line.android";
    public static final String Line_CLASS_NAME    = "jp.naver.line.android.activity.selectchat.SelectChatActivity";
    public static final String Weibo_PACKAGE_NAME = "com.sina.weibo";
    public static final String Weibo_CLASS_NAME   = "com.sina.weibo.EditActivity";
    public static final String Wechat_PACKAGE_NAME = "com.tencent.mm";
    public static final String Wechat_CLASS_NAME   = "com.tencent.mm.ui.tools.ShareToTimeLineUI";
    public static final String QQ_PACKAGE_NAME = "com.tencent.mobileqq";
    public static final String QQ_CLASS_NAME   = "com.tencent.mobileqq.activity.JumpActivity";
    public static final String QQ_URL          = "http://www.qq.com";
    private MessengerThreadParams mThreadParams;
    /**
     * Static and created only when still null, so later instances reuse it for shareToQzone.
     */
    public static Tencent mTencent = null;
    public static String TencentAPPID = "YOUR_TENCENT_APP_ID";

    /**
     * Message code for the guest-session timer armed in onResume.
     */
    private static final int EVENT_GUEST_TIMEOUT = 104;
    private PixerDataTracker mPixer;
    private AlertDialog mCancelDialog;
    private Preferences mPref;
    /**
     * Mode chosen by startUpload, true for direct transfer. onBackPressed and uploadFailed use it
     * to decide what the user may do; the retry handlers can start a task whose mode differs from
     * this field.
     */
    private Boolean p2p = false;
    /**
     * Set before the save thread starts, so onCreate launches at most one writer per instance.
     */
    private boolean mTempImageFileSaved = false;
    /**
     * When false, startUpload always takes the server path.
     */
    private boolean mEnableP2PTransmission = true;
    private Dialog mWaitDialog;
    /**
     * volatile because the save thread writes it and the upload worker thread reads it.
     */
    volatile boolean mFileSaved = false;

    /**
     * Bound to the main looper, so finish() runs on the UI thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case EVENT_GUEST_TIMEOUT:
                    // A guest timeout closes the screen only when no upload is running or the task
                    // has finished. mStarted is tested first, so mUploadTask is read only once a
                    // task exists.
                    if(!mStarted || mUploadTask.done) {
                        ShareActivity.this.finish();
                    }
                    break;
            }
        }
    };

    /** 
     *  * Called when the activity is first created. 
     *   */  
    @Override
	protected void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share); 

        shareimage = (TouchImageView) findViewById(R.id.shareimage);
        shareimage.setImageBitmap(sharebitmap);
        // TouchImage moves the image with the finger and calls startUpload once a drag passes its
        // threshold.
        shareimage.setOnTouchListener(new TouchImage());

        mSlid = (RelativeLayout) findViewById(R.id.slid);
        mUploadFail = (RelativeLayout)findViewById(R.id.uploadfail);
        mFailedList = (ListView)findViewById(R.id.failed_target_list);

        mUpload = (RelativeLayout)findViewById(R.id.upload);
        mUploadTargetName = (TextView)findViewById(R.id.upload_target_name);
        mProgressBar = (ProgressBar)findViewById(R.id.proccessbar);
        mProgressBar.setVisibility(View.GONE);
        // Holds the failed device names that uploadFailed fills in direct mode.
        mFailedListAdapter = new ArrayAdapter<String>(this, R.layout.fail_to_upload_list, R.id.device_name);
        mFailedList.setAdapter(mFailedListAdapter);

        mPref = Preferences.getInstance();
        mPixer = PixerDataTracker.getInstance(this);

        // The SDK is initialised here, before any toggle can reach onFBClick.
        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(getApplication());

        fbToggle = (ToggleButton) findViewById(R.id.fb);
        fbToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFBClick(v);
            }
        });
        lineToggle = (ToggleButton) findViewById(R.id.line);
        lineToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLineClick(v);
            }
        });
        weiboToggle = (ToggleButton) findViewById(R.id.weibo);
        weiboToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onWeiboClick(v);
            }
        });
        wechatToggle = (ToggleButton) findViewById(R.id.wechat);
        wechatToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onWechatClick(v);
            }
        });
        QQToggle = (ToggleButton) findViewById(R.id.qq);
        QQToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onQQClick(v);
            }
        });
        context = this.getApplicationContext();
        if (mTencent == null) {
            Log.d(TAG, "CreateInstance");
            mTencent = Tencent.createInstance(TencentAPPID, this.getApplicationContext());
        }
        // Each entry of the "frameList" extra is a key into Devices.mDevices.
        mSelectedMacAddressList = getIntent().getStringArrayExtra("frameList");
        if(!mTempImageFileSaved) {
            mTempImageFileSaved = true;
            new Thread("saveBitmap") {
                @Override
                public void run() {
                    try {
                        // The native savePNG is tried first; only when it returns false is the
                        // Java encoder used, writing to the same private file name.
                        boolean result = savePNG(sharebitmap, new File(getFilesDir(), TEMP_IMAGE_FILE_NAME).toString());
                        Log.d(TAG, "png-jni: result="+result);
                        if(!result) {
                            EditActivity.saveBitmap(sharebitmap, openFileOutput(TEMP_IMAGE_FILE_NAME, MODE_PRIVATE));
                        }
                        // Set only after a write succeeds. The upload task polls this flag for up
                        // to 10 seconds.
                        mFileSaved = true;
                        Log.d(TAG, "saveBitmap done");
                    } catch (FileNotFoundException ex) {
                        Log.d(TAG, "exception", ex);
                    }
                }
            }.start();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The tutorial overlay shows until startUpload has set the skip flag, and always for user
        // type 2.
        if(!mPref.getSkipTutor() || mPref.getUserType() == 2) {
            showTutorial();
        }
        if(mPref.getUserType() == 2) {
            long remain = mPixer.getGuestLoginRemainingTimeMs();
            // With no guest time left the screen closes at once; otherwise the timeout fires after
            // the remaining milliseconds.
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
        // Dropping the pending timeout here and re-arming it in onResume with a freshly read
        // remaining time keeps the timer from firing while the screen is in the background.
        mHandler.removeMessages(EVENT_GUEST_TIMEOUT);
    }

    @Override
    public void onBackPressed() {
        // Before an upload starts, back simply closes. During a direct transfer that is still
        // running, back does nothing. Otherwise the task is asked to pause: if it cannot pause
        // (canCancel already false), only a wait dialog is shown; if it paused or has finished, a
        // confirmation decides between resuming and cancelling.
        if(mStarted) {
            if(!p2p || mUploadTask.done) {
                if (!mUploadTask.done && !mUploadTask.pause()) {
                    mWaitDialog = DialogUtil.waitingDialog(this, false);
                    mWaitDialog.show();
                } else {
                    mCancelDialog = new AlertDialog.Builder(this)
                            .setTitle(R.string.title_cancel_upload)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setMessage(R.string.msg_stop_uploading)
                            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Cancel in the dialog resumes the worker that pause() left
                                    // blocked in checkIsCancelled.
                                    if (!mUploadTask.done) {
                                        mUploadTask.resume();
                                    }
                                }
                            })
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // cancel(true) interrupts the worker, which breaks it out of
                                    // the pause wait, and onCancelled then tidies up. If the task
                                    // had already finished, OK discards the temp file and returns
                                    // to MainActivity.
                                    if (!mUploadTask.done) {
                                        mUploadTask.cancel(true);
                                        if (mWaitDialog == null) {
                                            mWaitDialog = DialogUtil.waitingDialog(ShareActivity.this, false);
                                            mWaitDialog.show();
                                        }
                                    } else {
                                        onFailDelClick(null);
                                    }
                                }
                            })
                            .setCancelable(false).show();
                }
            }
        }
        else {
            finish();
        }
    }

    public void onBackClick(View v) {
        onBackPressed();
    }

    public void onDoneClick(View v) {
        startUpload();
    }
    //=============================Facebook=====================================================================
    public void onFBClick(View view) {
        Log.d(TAG,"onFBClick");
        // Requests a read-permission login, then a publish-permission login, and registers the
        // callback on a new CallbackManager. onActivityResult hands request code 64206 to the
        // manager created here.
        LoginManager.getInstance().logInWithReadPermissions(ShareActivity.this, Arrays.asList("public_profile", "user_friends"));
        callbackManager = CallbackManager.Factory.create();

        List<String> permissionNeeds = Arrays.asList("publish_actions");
        manager = LoginManager.getInstance();
        manager.logInWithPublishPermissions(this, permissionNeeds);
        manager.registerCallback(callbackManager,new FacebookCallback<LoginResult>(){
            @Override
            public void onSuccess(LoginResult loginResult) {
                Log.d(TAG, "onFBClick");
            }

            @Override
            public void onCancel() {
                System.out.println("onCancel");
            }
            @Override
            public void onError(FacebookException exception) {
                System.out.println("onError"+ exception);
                if(exception instanceof FacebookAuthorizationException){
                    // On an authorization error a current token is logged out; with no token only
                    // a log line is written.
                    if (AccessToken.getCurrentAccessToken() != null) {
                        LoginManager.getInstance().logOut();
                    }
                    else
                        Log.d(TAG,"onErr again");
                }
            }
        });
    }
//======================LINE===========================================================================================

    public void onLineClick(final View view) {
        // Only logs. onPostExecute and uploadDone read the toggle's own checked state, so nothing
        // else happens here.
        Log.d(TAG,"onLineClick");
    }

    public void onInstagramClick(final View view) {
        Log.d(TAG,"onInstagramClick");
    }
    public void onWeiboClick(final View view) {
        Log.d(TAG,"onWeiboClick");
    }

    public void onWechatClick(final View view) {
        Log.d(TAG,"onWechatClick");
    }

    public void onQQClick(View view) {
        Log.d(TAG,"onQQClick"+QQToggle.isChecked());
    }

    /**
     * Always starts a direct-transfer task, whatever mode failed. doInBackground then sends only
     * to the devices left in mFailedMacAddressList.
     */
    public void onFailRetryWiFiClick(View view) {
        mUpload.setVisibility(View.VISIBLE);
        mUploadFail.setVisibility(View.INVISIBLE);
        mProgressBar.setVisibility(View.VISIBLE);
        mProgressBar.setIndeterminate(true);
        mUploadTargetName.setText("");
        mUploadTask = new UploadImageTask(true);
        mStarted = true;
        mUploadTask.execute();
    }

    public void onFailRetryCloudClick(View view) {
        // After a failed direct transfer, this retries the same failed devices through the server
        // without rechecking reachability. After a failed server upload it clears mStarted so
        // startUpload runs its full setup again and re-picks the mode from the first listed
        // device.
        if(p2p) {
            mUpload.setVisibility(View.VISIBLE);
            mUploadFail.setVisibility(View.INVISIBLE);
            mProgressBar.setVisibility(View.VISIBLE);
            mProgressBar.setIndeterminate(true);
            mUploadTargetName.setText("");
            mUploadTask = new UploadImageTask(false);
            mStarted = true;
            mUploadTask.execute();

        }
        else {
            mStarted = false;
            startUpload();
        }
    }

    public void onFailDelClick(View view) {
        try {
            // Any delete error is swallowed, so leaving for MainActivity always goes ahead.
            new File(getFilesDir(), TEMP_IMAGE_FILE_NAME).delete();
        }
        catch (Exception ex) { }
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    private void startUpload() {
        // mStarted turns repeated calls into no-ops, which matters because TouchImage calls this
        // on every qualifying move event.
        if(!mStarted) {
            p2p = false;
            mSlid.setVisibility(View.INVISIBLE);
            mUpload.setVisibility(View.VISIBLE);
            mUploadFail.setVisibility(View.INVISIBLE);
            mProgressBar.setVisibility(View.VISIBLE);
            mUploadTargetName.setText("");
            dismissTutorial();
            mPref.setSkipTutor(true);

            // Only the first selected device decides the mode: it goes direct when that device has
            // service-discovery info, or when it is online and isInSameSsid() holds. All other
            // devices follow that choice.
            if(mEnableP2PTransmission &&
                (
                    Devices.mDevices.get(mSelectedMacAddressList[0]).mNsdServiceInfo != null
                    || (Devices.mDevices.get(mSelectedMacAddressList[0]).isOnline && Devices.mDevices.get(mSelectedMacAddressList[0]).isInSameSsid())
                )
            ) {
                p2p = true;
            }

            mProgressBar.setIndeterminate(true);

            mUploadTask = new UploadImageTask(p2p);
            mStarted = true;

            mUploadTask.execute();
        }
    }

    private ArrayAdapter<String>        mFailedListAdapter;
    /**
     * Swaps the progress panel for the failure panel. In direct mode it shows the Wi-Fi retry
     * button and the failed device names; in server mode it hides that button and moves the text
     * up and the delete button inward. Any open dialog is closed because the task is over.
     */
    private void uploadFailed() {
        mUpload.setVisibility(View.INVISIBLE);
        mUploadFail.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.INVISIBLE);

        TextView tv = (TextView) findViewById(R.id.image_fail);
        ViewGroup.MarginLayoutParams lpTv = (ViewGroup.MarginLayoutParams) tv.getLayoutParams();

        ImageButton del = (ImageButton) findViewById(R.id.deletedata);
        ViewGroup.MarginLayoutParams lpDel = (ViewGroup.MarginLayoutParams) del.getLayoutParams();

        ImageButton wifi = (ImageButton) findViewById(R.id.retry_wifi);

        final float density = getResources().getDisplayMetrics().density;

        if(p2p) {
            wifi.setVisibility(View.VISIBLE);
            // Margins are in dp scaled by density; at density 2.0 the text sits 604 px down in
            // direct mode and 416 px in server mode.
            lpTv.setMargins(0, (int)(302*density), 0, 0);
            lpDel.setMargins(10, 0, 0, 0);

            mFailedListAdapter.clear();
            for(String mac : mFailedMacAddressList) {
                // Each failed MAC is looked up in Devices.mDevices to show its name.
                String n = Devices.mDevices.get(mac).name;
                mFailedListAdapter.add(n);
            }
            mFailedListAdapter.notifyDataSetChanged();
        }
        else {
            wifi.setVisibility(View.GONE);
            lpTv.setMargins(0, (int)(208*density), 0, 0);
            lpDel.setMargins((int)(30*density), 0, 0, 0);
        }

        tv.setLayoutParams(lpTv);
        del.setLayoutParams(lpDel);
        if(mWaitDialog != null) {
            mWaitDialog.dismiss();
            mWaitDialog = null;
        }
        if(mCancelDialog != null) {
            mCancelDialog.dismiss();
            mCancelDialog = null;
        }
    }

    private void uploadDone() {
        File tempImage = new File(getFilesDir(), TEMP_IMAGE_FILE_NAME);
        // The temp file becomes image0.png, image1.png or image2.png in turn: with position 2 it
        // is stored as image2.png and the position wraps to 0. An existing file in that slot is
        // deleted first, and the position advances only when the rename succeeds.
        int pos = mPref.getImagePagePosition();
        File image = new File(getFilesDir(), String.format(Locale.US, "image%d.png", pos));
        if(!image.exists() || image.delete()) {
            if(tempImage.renameTo(image)) {
                pos = (pos+1)%3;
                mPref.setImagePagePosition(pos);
            }
        }
        // The in-memory bitmap is not needed once the file is kept.
        recycleShareBitmap();
        if(mWaitDialog != null) {
            mWaitDialog.dismiss();
            mWaitDialog = null;
        }
        if(mCancelDialog != null) {
            mCancelDialog.dismiss();
            mCancelDialog = null;
        }
        // Reports the toggle states to PixerDataTracker before leaving.
        mPixer.sendSocialSharing(null, fbToggle.isChecked(), lineToggle.isChecked(), weiboToggle.isChecked(), wechatToggle.isChecked(),QQToggle.isChecked());
        // The action string gives MainActivity a different intent from the plain one
        // uploadCancelled sends.
        Intent intent = new Intent("com.pelvaro.main.pixer.UPLOADED");
        intent.setClass(this, MainActivity.class);
        startActivity(intent);
        this.finish();
    }


    private void uploadCancelled() {
        File tempImage = new File(getFilesDir(), TEMP_IMAGE_FILE_NAME);
        // The delete result is ignored.
        if(tempImage.delete()) {}
        recycleShareBitmap();
        if(mWaitDialog != null) {
            mWaitDialog.dismiss();
            mWaitDialog = null;
        }
        if(mCancelDialog != null) {
            mCancelDialog.dismiss();
            mCancelDialog = null;
        }
        Intent intent = new Intent();
        intent.setClass(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    private void recycleShareBitmap() {
        // Guards against recycling twice; afterwards sharebitmap is null.
        if (sharebitmap != null && !sharebitmap.isRecycled()) {
             sharebitmap.recycle();
             sharebitmap = null;
        }
    }

    private void showTutorial() {
        findViewById(R.id.tutorial_05).setVisibility(View.VISIBLE);
    }

    private void dismissTutorial() {
        findViewById(R.id.tutorial_05).setVisibility(View.INVISIBLE);
    }

    public void ShareToFB() {
        // Decodes the album copy at ImageStoreTarget into a new bitmap for the photo content.
        Bitmap image = BitmapFactory.decodeFile(ImageStoreTarget);
        SharePhoto photo = new SharePhoto.Builder()
                .setBitmap(image)
                .build();
        SharePhotoContent content = new SharePhotoContent.Builder()
                .addPhoto(photo)
                .build();

        // Share the photo
        ShareApi.share(content, null);
    }

    public void ShareToLine(int idx){
        // A file: URI to the album copy on external storage, passed as EXTRA_STREAM.
        Uri uri = Uri.fromFile(new File(ImageStoreTarget));
        Intent lineIntent = new Intent(Intent.ACTION_SEND);
        lineIntent.setType("image/*");
        lineIntent.putExtra(Intent.EXTRA_TEXT, "Pixer!");
        // An explicit component, so startActivityForResult throws if that activity is not
        // installed.
        lineIntent.setComponent(new ComponentName(Line_PACKAGE_NAME, Line_CLASS_NAME));
        lineIntent.putExtra(Intent.EXTRA_STREAM, uri);
        // idx already has this share's bit removed, so the request code carries only what is still
        // pending.
        startActivityForResult(lineIntent, req_base+idx);
    }

    public void ShareToWeibo(int idx){
        Uri uri = Uri.fromFile(new File(ImageStoreTarget));
        Intent weiboIntent = new Intent(Intent.ACTION_SEND);
        // Only the package is fixed, leaving the system to pick a matching activity inside it.
        weiboIntent.setPackage(Weibo_PACKAGE_NAME );
        weiboIntent.setType("image/*");
        weiboIntent.putExtra(Intent.EXTRA_TEXT, "Pixer!");
        weiboIntent.putExtra(Intent.EXTRA_STREAM, uri);
        startActivityForResult(weiboIntent, req_base+idx);
    }

    public void ShareToWechat(int idx){
        Uri uri = Uri.fromFile(new File(ImageStoreTarget));
        Intent weiboIntent = new Intent(Intent.ACTION_SEND);
        weiboIntent.setType("image/*");
        // The text goes in a custom "Kdescription" extra instead of EXTRA_TEXT.
        weiboIntent.putExtra("Kdescription","Pixer!");
        weiboIntent.putExtra(Intent.EXTRA_STREAM,uri);
        weiboIntent.setComponent(new ComponentName(Wechat_PACKAGE_NAME, Wechat_CLASS_NAME));
        startActivityForResult(weiboIntent, req_base+idx);
    }

    public void ShareToQQ() {
        ArrayList<String> imageUrls = new ArrayList<String>();
        // Unlike the other shares, this passes the local path in a list under "imageUrl", with a
        // fixed target URL.
        imageUrls.add(ImageStoreTarget);
        final Bundle params = new Bundle();
        params.putString("title", "Pixer!");
        params.putString("targetUrl", QQ_URL);
        params.putStringArrayList("imageUrl", imageUrls);
        // The chain continues only through qqShareListener, not through a request code of this
        // class.
        mTencent.shareToQzone(ShareActivity.this, params, qqShareListener);
    }

    /**
     * Cancel and complete both end the chain by calling SharePictureInCommunity(0), which reaches
     * uploadDone; an error only logs, so the screen stays open.
     */
    IUiListener qqShareListener = new IUiListener() {
        @Override
        public void onCancel() {
            Log.e(TAG, "SHARE TO QQ   CANCLE!!");
            SharePictureInCommunity(0);
        }
        @Override
        public void onComplete(Object response) {
            Log.e(TAG, "SHARE TO QQ   COMPLETE!! "+ response.toString());
            SharePictureInCommunity(0);
        }
        @Override
        public void onError(UiError e) {
            Log.e(TAG, "SHARE TO QQ   ERROR!!");
        }
    };

    public void SharePictureInCommunity(int idx) {
        Log.d(TAG, "SharePictureInCommunity idx= "+idx);
        int i;
        // Finds the lowest set bit among the five share flags and runs that share. For idx 26 (0x2
        // + 0x8 + 0x10), bit 0x2 runs ShareToLine(24); its result calls back with 24, which runs
        // ShareToWechat(16); that result runs ShareToQQ, whose listener calls back with 0. With no
        // bit set, the loop ends with i at 5 and uploadDone runs.
        for(i=0;i<5;i++){
            switch((1<<i)&idx){
                // This share returns no activity result, so its bit is removed and the rest is
                // handled at once by recursion.
                case 1:ShareToFB();
                    idx-=0x1;
                    SharePictureInCommunity(idx);
                    return;
                // Each intent share returns here; the chain resumes in onActivityResult with the
                // remaining bits.
                case 2:ShareToLine(idx-2);return;
                case 4:ShareToWeibo(idx-4);return;
                case 8:ShareToWechat(idx-8);return;
                // 0x10 is the highest bit, so nothing remains; the listener resumes the chain.
                case 16:ShareToQQ();int x=idx-16;return;
            }
        }

        // Reached only when idx has none of the five bits, including a first call with 0.
        if(i==5)
            uploadDone();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e(TAG, "onActivityResult req="+requestCode+"  res="+resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        // Any code from req_base to req_base + 32 is a share result whose offset is the remaining
        // bitmask. resultCode is not checked, so backing out of a share app still moves on to the
        // next share.
        if (requestCode >= req_base && requestCode <= req_base + 32) {
            SharePictureInCommunity(requestCode - req_base);
            return;
        } else if (requestCode == 64206) {
            // callbackManager exists only after onFBClick has run.
            callbackManager.onActivityResult(requestCode, resultCode, data);
            return;
        }
        else if(requestCode == 10104) {
            // Hands the result and qqShareListener to the Tencent SDK.
            Tencent.onActivityResultData(requestCode, resultCode, data, qqShareListener);
        }
    }

    /**
     * Implemented in the png-jni library loaded below; onCreate treats false as failure and falls
     * back to the Java encoder.
     */
    public native boolean savePNG(Bitmap bmp, String str_file_png);
    static
    {
        // Runs when the class is initialised, before any instance can call savePNG.
        System.loadLibrary("png-jni");
    }

    /**
     * Shared by the UI thread (pause, resume, onCancelled) and the worker thread
     * (checkIsCancelled) to guard mPauseWork and to wake a paused worker.
     */
    private final Object mPauseLock = new Object();

    public class UploadImageTask extends AsyncTask<Void, Integer, Integer> {
        /**
         * Cleared once all payload has been sent; after that pause() no longer sets mPauseWork, so
         * back shows only a wait dialog.
         */
        public boolean canCancel = true;
        /**
         * Set on the UI thread by onPostExecute and onCancelled; onBackPressed, the cancel dialog
         * and the guest timer read it.
         */
        public boolean done = false;
        public boolean mPauseWork = false;

        public boolean mIsP2P;

        public UploadImageTask(boolean p2p) {
            mIsP2P = p2p;
        }

        @Override
        protected void onCancelled() {
            // uploadCancelled finishes the activity; notifyAll wakes any thread still waiting on
            // the lock.
            done = true;
            uploadCancelled();

            synchronized (mPauseLock) {
                mPauseLock.notifyAll();
            }
        }

        public boolean pause() {
            synchronized (mPauseLock) {
                // Returns true if the worker is now, or already was, paused. The worker blocks
                // only at its next checkIsCancelled call, so a write already in progress completes
                // first.
                if (canCancel) {
                    mPauseWork = true;
                }
                return mPauseWork;
            }
        }

        public void resume() {
            synchronized (mPauseLock) {
                // Clears the pause and wakes the worker blocked in checkIsCancelled.
                if (mPauseWork) {
                    mPauseWork = false;
                    mPauseLock.notifyAll();
                }
            }
        }

        // Blocks while paused, then reports whether the task was cancelled
        private boolean checkIsCancelled() {
            synchronized (mPauseLock) {
                // cancel(true) interrupts the worker; the caught InterruptedException makes the
                // loop re-test isCancelled and exit.
                while (mPauseWork && !isCancelled()) {
                    try {
                        mPauseLock.wait();
                    } catch (InterruptedException e) {
                    }
                }
            }
            return isCancelled();
        }

        /**
         * Runs on the UI thread. The save flag has already been polled in doInBackground before
         * reporting.
         */
        @Override
        protected void onPostExecute(Integer result) {
            done = true;
            mProgressBar.setIndeterminate(false);

            // Reports the devices that received the image before branching, whatever the result
            // code, as long as some selected device is not on the failed list.
            sendPictureSharing(mIsP2P);

            if (result.intValue() == 200) {
                if(!fbToggle.isChecked()&&!lineToggle.isChecked()&&!weiboToggle.isChecked()&&!wechatToggle.isChecked()&&!QQToggle.isChecked())
                    uploadDone();
                else {
                    // Each checked toggle sets one bit, from 0x1 for fbToggle up to 0x10 for
                    // QQToggle; with lineToggle and wechatToggle checked the flag is 0x2 + 0x8 =
                    // 10.
                    int tmpflag = 0;
                    if (fbToggle.isChecked())
                        tmpflag += 0x1;
                    if (lineToggle.isChecked())
                        tmpflag += 0x2;
                    if (weiboToggle.isChecked())
                        tmpflag += 0x4;
                    if (wechatToggle.isChecked())
                        tmpflag += 0x8;
                    if (QQToggle.isChecked())
                        tmpflag += 0x10;
                    Log.d(TAG, " Picture Sharing is " + tmpflag);
                    SharePictureInCommunity(tmpflag);
                }
            } else
                uploadFailed();
        }

        @Override
        protected  Integer doInBackground(Void... params) {
            // Encodes the bitmap into the bytes both transports send. A null result fails the
            // whole run: the failed list gets every selected device unless it already holds a
            // retry set, which is then kept for the next retry.
            byte[] binArray = EditActivity.eternityImage(sharebitmap);
            if(binArray == null) {
                if(mFailedMacAddressList.isEmpty()) {
                    mFailedMacAddressList.addAll(Arrays.asList(mSelectedMacAddressList));
                }
                return -1;
            }

            int rc = 0;

            if(checkIsCancelled()) {
                return 0;
            }

            // A non-empty failed list means this run is a retry: only those devices are targeted,
            // and the list is emptied so this run can refill it.
            if(mFailedMacAddressList.size() > 0) {
                mSelectedMacAddressList = mFailedMacAddressList.toArray(new String[mFailedMacAddressList.size()]);
                mFailedMacAddressList.clear();
            }


            if(mIsP2P) {
                int n = mSelectedMacAddressList.length;
                // i starts at 1 so it can go straight into publishProgress as a 1-based device
                // number; onProgressUpdate subtracts 1.
                for (int i=1; i<=n; ++i) {
                    Devices.Device dev = Devices.mDevices.get(mSelectedMacAddressList[i-1]);
                    int r = 0;
                    if(dev.mNsdServiceInfo != null) {
                        InetAddress address = dev.mNsdServiceInfo.getHost();
                        // Each device is reached on port 6000, at the service-discovery host if
                        // known, otherwise at its local IP.
                        r = uploadFile(binArray, address, 6000, i, n);
                    } else {
                        try {
                            InetAddress address = InetAddress.getByName(dev.getLocalIp());
                            r = uploadFile(binArray, address, 6000, i, n);
                        } catch (UnknownHostException e) {
                            Log.e(TAG, "getLocalIp fail", e);
                        }
                    }
                    // An unresolved address leaves r at 0, so that device counts as failed too.
                    if (r != 200) {
                        mFailedMacAddressList.add(mSelectedMacAddressList[i-1]);
                    }
                }
                // The run succeeds only if every device succeeded.
                if(mFailedMacAddressList.size() == 0) {
                    rc = 200;
                }
            }
            else {
                // One server request carries every selected MAC, so a failure marks all of them.
                rc = uploadFile(binArray);
                if(rc != 200) {
                    for(String name : mSelectedMacAddressList) {
                        mFailedMacAddressList.add(name);
                    }
                }
            }

            // Check file saved
            int wait = 0;
            // Allows up to ten one-second sleeps for the temp PNG before the album copy; the
            // server path of uploadFile also waits on this flag.
            while (!mFileSaved && !isCancelled() && wait++ < 10) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
            }

            // The album copy is made on this worker thread, before onPostExecute starts the share
            // chain that reads ImageStoreTarget.
            if(rc == 200) {
                // save image to album
                saveImageToAlbum();
            }

            return rc;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // A value of 0 ends the indeterminate spinner, values below 100 set the bar, and 100
            // or more leave it unchanged. A second value is a 1-based device number whose name is
            // shown.
            if(values[0] == 0) {
                mProgressBar.setIndeterminate(false);
            }
            else if(values[0] < 100) {
                mProgressBar.setProgress(values[0]);
            }
            if(values.length == 2) {
                // Indexes mSelectedMacAddressList, which doInBackground may have replaced, so the
                // name matches the list being sent.
                String n = Devices.mDevices.get(mSelectedMacAddressList[values[1]-1]).name;
                mUploadTargetName.setText(n);
            }
        }

        public int uploadFile(byte[] binArray) {
            int rc = 0;
            // Builds a multipart/form-data POST by hand: text fields, the encoded image as "File",
            // the temp PNG as "Image", then Direction and CheckSum, then the closing boundary.
            // Returns the JSON "Code" of the reply, or 0 when cancelled, on a non-200 status or on
            // any exception.
            String UploadImageUrl = PixerApi.UploadMultiImageUrl();
            String AccessToken = mPref.getAccessToken();
            String UserId = mPref.getUserId();
            String BOUNDARY = UUID.randomUUID().toString();  //邊界標識　隨機生產
            String PREFIX = "--";
            String LINEND = "\r\n";
            String MULTIPART_FROM_DATA = "multipart/form-data"; //表明上傳是表單項

            HttpURLConnection conn = null;
            DataOutputStream dos = null;
            InputStream image = null;
            try {
                CRC32 crc32 = new CRC32();
                crc32.update(binArray);
                // CRC32 of the encoded bytes as an unsigned decimal string, sent last as the
                // CheckSum field.
                String crcString = String.valueOf(crc32.getValue());

                InputStream file = new ByteArrayInputStream(binArray);

                // Progress 0 switches the bar from spinner to determinate before sending.
                publishProgress(0);

                URL url = new URL(UploadImageUrl);
                conn = (HttpURLConnection) url.openConnection();
                // Both timeouts are 100,000,000 ms, about 27.8 hours.
                conn.setReadTimeout(100000000);
                conn.setConnectTimeout(100000000);
                conn.setDoOutput(true);// 允許輸出
                conn.setUseCaches(false);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Charset", "utf-8");
                conn.setRequestProperty("connection", "keep-alive");
                conn.setRequestProperty(
                        "Content-Type",
                        MULTIPART_FROM_DATA + "; boundary=" + BOUNDARY);  //邊界識別符
                // 上傳第一個檔案
                OutputStream outputSteam = conn.getOutputStream();
                dos = new DataOutputStream(outputSteam);
                StringBuffer sb = new StringBuffer();
                sb.append(PREFIX).append(BOUNDARY).append(LINEND);

                sb.append("Content-Disposition: form-data; name=\"AccessToken\"" + LINEND + LINEND); //上傳參數資料
                sb.append(AccessToken).append(LINEND);
                sb.append(PREFIX).append(BOUNDARY).append(LINEND);

                sb.append("Content-Disposition: form-data; name=\"LoginType\"" + LINEND + LINEND);
                sb.append("Login_Email" + LINEND);
                sb.append(PREFIX).append(BOUNDARY).append(LINEND);

                sb.append("Content-Disposition: form-data; name=\"UserId\"" + LINEND + LINEND);
                sb.append(UserId + LINEND);
                sb.append(PREFIX).append(BOUNDARY).append(LINEND);

                sb.append("Content-Disposition: form-data; name=\"MacAddress\"" + LINEND + LINEND);
                sb.append("[");
                // The MAC list is sent as a JSON-style array of quoted strings; two entries A and
                // B give ["A","B"].
                for(int i=0; i<mSelectedMacAddressList.length; ++i) {
                    if(i>0) {
                        sb.append(",");
                    }
                    sb.append("\"" + mSelectedMacAddressList[i] + "\"");
                }
                sb.append("]" + LINEND);
                sb.append(PREFIX).append(BOUNDARY).append(LINEND);

                sb.append("Content-Disposition: form-data; name=\"File\"; filename=\"image.bin\"" + LINEND);
                sb.append("Content-Type: image/jpg" + LINEND + LINEND); //請求部分　定義數據類型的
                dos.write(sb.toString().getBytes()); //發送上傳首部資料        sb 上傳參數及檔名

                //開始上傳第一個檔案(binArray)
                int len = 0;
                byte[] bytes = new byte[1024];
                int total = 0;
                // For a ByteArrayInputStream, available() is the full remaining length, so this is
                // the total size.
                int size = file.available();
                while (!checkIsCancelled() && (len = file.read(bytes)) != -1) {
                    dos.write(bytes, 0, len);
                    total += len;
                    // The first part fills 0 to 50. With a 10,240-byte array each 1,024-byte chunk
                    // adds 5, so every chunk is published; other sizes publish only when the
                    // integer result lands on a multiple of 5.
                    int progress = total * 50 / size;
                    if (progress % 5 == 0) {
                        publishProgress(progress);
                        Thread.sleep(1);
                    }
                }
                file.close();

                // waiting image file saved
                for(int wait=0; !mFileSaved && wait<10;) {
                    ++wait;
                    Log.d(TAG, "wait " + wait);
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }
                    if (checkIsCancelled()) {
                        conn.disconnect();
                        return 0;
                    }
                }

                image = openFileInput(TEMP_IMAGE_FILE_NAME);
                if (image == null || binArray == null) {
                    conn.disconnect();
                    return -1;
                }
                dos.write(LINEND.getBytes());
                sb = new StringBuffer();
                sb.append(PREFIX).append(BOUNDARY).append(LINEND);

                sb.append("Content-Disposition: form-data; name=\"Image\"; filename=\"image.png\"" + LINEND);
                sb.append("Content-Type: image/png" + LINEND + LINEND); //請求部分　定義數據類型的
                dos.write(sb.toString().getBytes()); //發送上傳首部資料        sb 上傳參數及檔名

                total = 0;
                size = image.available();
                // The second part fills 50 to 100, sized by available() on the opened file.
                while (!checkIsCancelled() && (len = image.read(bytes)) != -1) {
                    dos.write(bytes, 0, len);
                    total += len;
                    int progress = total*50/size + 50;
                    if (progress % 5 == 0) {
                        publishProgress(progress);
                        Thread.sleep(1);
                    }
                }
                image.close();

                if(checkIsCancelled()) {
                    conn.disconnect();
                    return 0;
                }

                // All payload has been sent, so from here pause() refuses and back can no longer
                // interrupt the upload.
                canCancel = false;

                dos.write(LINEND.getBytes());

                sb = new StringBuffer();
                sb.append(PREFIX).append(BOUNDARY).append(LINEND);
                sb.append("Content-Disposition: form-data; name=\"Direction\"" + LINEND + LINEND);
                sb.append("d" + LINEND);
                dos.write(sb.toString().getBytes()); //發送上傳首部資料        sb 上傳參數及檔名


                sb = new StringBuffer();
                sb.append(PREFIX).append(BOUNDARY).append(LINEND);
                sb.append("Content-Disposition: form-data; name=\"CheckSum\"" + LINEND + LINEND);
                sb.append(crcString + LINEND);
                dos.write(sb.toString().getBytes()); //發送上傳首部資料        sb 上傳參數及檔名

                // The final boundary carries two trailing dashes to end the multipart body.
                byte[] end_data = (PREFIX + BOUNDARY + PREFIX + LINEND).getBytes();
                dos.write(end_data);
                dos.flush();

                // Reading the status code sends the request and waits for the reply.
                int res = conn.getResponseCode();
                if (res == 200) {
                    try {
                        String json = NetUtils.readString(conn.getInputStream());
                        JSONObject jsonObject = new JSONObject(json);
                        // rc becomes the server's Code field, so success needs both HTTP 200 and a
                        // Code of 200.
                        rc = jsonObject.getInt("Code");
                    }catch (Exception e) {
                        Log.d(TAG, "read response exception", e);
                    }
                }
                else {
                    Log.e(TAG, "get_Server_Response_Code :" + res);
                }

            } catch (Exception e) {
                Log.d(TAG, "upload exception", e);
            } finally {
                if (image != null) {
                    try {
                        image.close();
                    } catch (IOException e) {
                    }
                }
                if (dos != null) {
                    try {
                        dos.close();
                    } catch (IOException e) {
                    }
                }
                if (conn != null) {
                    conn.disconnect();
                }
            }
            return rc;
        }

        /**
         * Sends the array to one device: wakes it over UDP, sends a file header, streams the
         * bytes, sends the move command and waits for a six-byte acknowledgement. Returns 200 on
         * acknowledgement, -1 if the device never woke, and 0 on cancellation, timeout or error.
         */
        public int uploadFile(byte[] binArray, InetAddress address, int port, int index, int total) {
            Socket socket = null;
            int rc = 0;
            byte[] buf = new byte[8];

            // Starting position for device index of total; device 2 of 4 starts at 25. Passing the
            // index also makes onProgressUpdate show that device's name.
            int progress = (index-1) * 100 / total;
            publishProgress(progress, index);

            // WAKEUP
            boolean pwake = wakeupPixer(address, port);

            if(!pwake) {
                return -1; // error
            }

            if(checkIsCancelled()) {
                return 0;
            }

            String MOVE_CMD = "#MOVE#d";
            // The header embeds the payload length as eight zero-padded digits; 12,345 bytes give
            // #file#000800012345imagebin.
            String WFILE_CMD = String.format(Locale.US, "#file#0008%08dimagebin", binArray.length);

            try {
                socket = new Socket();
                socket.connect(new InetSocketAddress(address, port), 10000);
                // A 100 ms read timeout lets the acknowledgement loop poll for cancellation
                // between reads.
                socket.setSoTimeout(100);
                InputStream input = socket.getInputStream();
                OutputStream output = socket.getOutputStream();

                output.write(WFILE_CMD.getBytes(), 0, WFILE_CMD.getBytes().length); //send wfile command
                // Writes in slices the size of the socket send buffer, shrinking the last slice to
                // the bytes left, and checks for pause or cancel between slices.
                int sendBulk = socket.getSendBufferSize();
                for(int off=0; !checkIsCancelled() && off<binArray.length;) {
                    if(sendBulk > binArray.length-off) {
                        sendBulk = binArray.length-off;
                    }
                    output.write(binArray, off, sendBulk);
                    off += sendBulk;
                    // Within one device the value runs 0 to 90 and is then scaled by index/total;
                    // the last slice of device 1 of 2 gives 90 * 1 / 2 = 45.
                    progress = off * 900 / (binArray.length*10) * index / total;
                    publishProgress(progress);
                }

                if(checkIsCancelled()) {
                    socket.close();
                    return 0;
                }

                // #MOVE#d follows the payload on the same connection.
                output.write(MOVE_CMD.getBytes(), 0, MOVE_CMD.getBytes().length); //send move command

                canCancel = false;

                // Wait for the 6-byte acknowledgement from the device
                boolean loop = true;
                // Reads in 100 ms slices until six bytes have arrived. Any six bytes count as the
                // acknowledgement. This loop ends on those bytes, on cancellation, or after 100
                // slices (10 s, as long as connecting may take) without them, which fails.
                for(int i=0, n=0, wait=0; loop && !checkIsCancelled() && wait++ < 100; ) {
                    // Publishes a slowly rising value while waiting, one step per 100 ms slice.
                    publishProgress(progress*index/total);
                    ++progress;
                    n = 0;
                    try {
                        n = input.read(buf, i, 6-i);
                    } catch(SocketTimeoutException e) {
                    }

                    // Bytes accumulate at offset i across reads, so the six bytes may arrive in
                    // pieces; a timed-out read adds 0.
                    i += n;
                    if(i == 6) {
                        String str = new String(buf, 0, 6);
                        publishProgress(100*index/total);
                        loop = false;
                        rc = 200;
                    }
                }

                try {
                    // A final read drains anything more the device sent; a timeout here is
                    // expected and ignored.
                    input.read(buf);
                } catch(SocketTimeoutException e) {
                }
            } catch (Exception e) {
                Log.d(TAG, "Exception", e);
            }
            try {
                // Reached after success, timeout or an exception; the cancel paths return earlier.
                socket.close();
            } catch (Exception e) {
                Log.d(TAG, "Socket close exception", e);
            }
            return rc;
        }

        /**
         * Sends a #WAKE# datagram up to five times and waits up to 5 s for each reply. It succeeds
         * only when the reply text is exactly #WKED#. After the third unanswered try the command
         * is rebuilt with the next digit.
         */
        private boolean wakeupPixer(InetAddress address, int port) {
            byte[] buf = new byte[8];
            boolean waked = false;
            DatagramSocket udpSocket = null;

            try {
                // The digit cycles through mDigit: with mDigit at 9 this sends #WAKE#9 and leaves
                // 10, so the next command is #WAKE#0.
                String WAKE_CMD = "#WAKE#" + mDigit++%10;
                DatagramPacket wakePkt = new DatagramPacket(WAKE_CMD.getBytes(), WAKE_CMD.length(), address, port);
                DatagramPacket respPkt = new DatagramPacket(buf, buf.length);
                udpSocket = new DatagramSocket();

                for(int i=0; !checkIsCancelled() && !waked && i<5; ++i) {
                    Log.d(TAG, "wakeup retry=" + (i+1));
                    udpSocket.send(wakePkt);
                    udpSocket.setSoTimeout(5000);
                    try {
                        udpSocket.receive(respPkt);
                    } catch(SocketTimeoutException e) {
                    }
                    if(respPkt.getLength()>0) {
                        String response = new String(buf, 0, respPkt.getLength());
                        // Any other reply text, including one with extra bytes, counts as not
                        // woken.
                        waked = response.equals("#WKED#");
                    }
                    // i == 2 is the third try.
                    if(!waked && i==2) {
                        wakePkt.setData(("#WAKE#" + mDigit++%10).getBytes());
                    }
                }
                udpSocket.close();
            }
            catch(Exception e) {
                Log.d(TAG, "exception", e);
            }
            finally {
                if (udpSocket != null) {
                    udpSocket.close();
                }
            }
            return waked;
        }
    }

    /**
     * Drags the image along whichever axis moved more, re-applying the offset to the saved matrix
     * on each move event, and starts the upload once the drag passes a threshold based on the
     * view's size.
     */
    public class TouchImage implements View.OnTouchListener {
        private static final String TAG = "Touch";
        Matrix matrix = new Matrix();
        Matrix savedMatrix = new Matrix();
        PointF start = new PointF();
        PointF mid = new PointF();
        private float mPosX = 0;
        private float mPosY = 0;
        private float mCurrentPosX = 0;
        private float mCurrentPosY = 0;
        private float mPicW = 0;
        private float mPicH = 0;
        private float mPicX = 0;
        private float mPicY = 0;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            ImageView view = (ImageView) v;
            // The view's width and height, not the bitmap's, set the thresholds.
            mPicW = v.getWidth();
            mPicH = v.getHeight();
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    mPosX = event.getX();
                    mPosY = event.getY();
                    // The current image matrix is the base for this drag, so every move replaces
                    // the previous offset instead of adding to it.
                    matrix.set(view.getImageMatrix());
                    savedMatrix.set(matrix);
                    start.set(event.getX(), event.getY());
                    break;
                case MotionEvent.ACTION_MOVE:
                    mCurrentPosX = event.getX();
                    mCurrentPosY = event.getY();
                    matrix.set(savedMatrix);
                    // Dragging the image far enough along its main direction starts the upload
                    if (Math.abs(mCurrentPosX - mPosX) < Math.abs(mCurrentPosY - mPosY)) {
                        matrix.postTranslate(0, event.getY() - start.y);
                        if (mCurrentPosY - mPosY < 0) {
                            // Thresholds count in steps of 100 px: the drag distance / 100 must
                            // reach height / 300, each taken mod 10. A 900 px high view needs 3
                            // steps, so a 300 px drag up or down starts the upload; a view under
                            // 300 px high gives 0, so any vertical move does.
                            if ((int) Math.abs(mCurrentPosY - mPosY) / 100 % 10 >= (int) mPicH / 300 % 10) {
                                startUpload();
                            }
                        } else if (mCurrentPosY - mPosY > 0
                                && (int) Math.abs(mCurrentPosY - mPosY) / 100 % 10 >= (int) mPicH / 300 % 10) {
                            startUpload();
                        }
                    } else if (Math.abs(mCurrentPosX - mPosX) > Math.abs(mCurrentPosY - mPosY)) {
                        // The same rule applies horizontally with width / 200; a 600 px wide view
                        // needs a 300 px drag.
                        matrix.postTranslate(event.getX() - start.x, 0);
                        if (mCurrentPosX - mPosX < 0) {
                            if ((int) Math.abs(mCurrentPosX - mPosX) / 100 % 10 >= (int) mPicW / 200 % 10) {
                                startUpload();
                            }
                        } else if (mCurrentPosX - mPosX > 0
                                && (int) Math.abs(mCurrentPosX - mPosX) / 100 % 10 >= (int) mPicW / 200 % 10) {
                            startUpload();
                        }
                    }
                    break;
                default:
                    break;
            }
            // The matrix is applied and the event consumed for every action, so up and cancel keep
            // the last position.
            view.setImageMatrix(matrix);
            return true;
        }
    }

    //保存圖片到相簿功能方法  
    private void saveImageToAlbum(){
        // Cleared first, so a failed save leaves no path from an earlier run. This runs on the
        // upload worker thread.
        ImageStoreTarget = "";
        if (isExternalStorageWritable()) {
            // Pictures/pixer! in public external storage, created if missing.
            File  folder = getExternalStoragePublicDir("pixer!");
            if (fileExists(folder.getPath().toString())) {
                try {
                    // Timestamp to the second; two saves in the same second get the same name, and
                    // the later copy overwrites the earlier one.
                    String FileName = TimestampforName()+".png";
                    ImageStoreTarget = folder.getPath() + "/" + FileName;
                    fileCopy(ImageStoreTarget);
                    updateMediaStore(ImageStoreTarget);  // 掃描瀏覽媒體庫
                } catch (IOException e) {
                    Log.d(TAG, "exception", e);
                }
            }
        }

    }

    private boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private File getExternalStoragePublicDir(String albumName) {
        File file = new File(Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_PICTURES), albumName);
        if (!fileExists(file.getAbsolutePath())) {
            // A mkdirs failure is not reported here; the existence check in saveImageToAlbum then
            // skips the copy.
            file.mkdirs();
        }
        return file;
    }

    /**
     * Copies the temp file in 1 KB blocks. On an open failure or a copy error it sets
     * ImageStoreTarget to "" instead of throwing, and a failed copy also deletes the partial file.
     */
    private void fileCopy(String newFilePath) throws IOException {//檔案拷貝功能方法

        FileInputStream oldFile;
        try {
            // If there is no temp file, nothing is copied, no error is raised and there is nothing
            // to share.
            oldFile = openFileInput(TEMP_IMAGE_FILE_NAME);
        } catch(FileNotFoundException e) {
            ImageStoreTarget = "";
            return;
        }
        byte[] data = new byte[1024];
        FileOutputStream newFile = null;
        try {
            newFile = new FileOutputStream(new File(newFilePath));
            int len;
            while((len = oldFile.read(data))!= -1){//讀取原檔案
                newFile.write(data, 0, len);                //寫入新檔
            }
            oldFile.close();
            newFile.close();
        } catch (Exception e) {
            Log.e(TAG, "exception", e);
            new File(newFilePath).delete();
            ImageStoreTarget = "";
        } finally {
            try {
                oldFile.close();
            } catch (IOException e) {
            }
            if (newFile != null) {
                try {
                    newFile.close();
                } catch (IOException e) {
                }
            }
        }
    }


    private boolean fileExists(String filePath) {//判斷檔案是否存在
        File file = new File(filePath);
        return file.exists();
    }

    private String TimestampforName() {   //時間截記
        // HH is the 24-hour field, so 14:05:09 formats its time part as 140509.
        final SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        String date = sDateFormat.format(new Date());
        return date;
    }

    private void updateMediaStore(String path) {
        // A media-scanner broadcast with a file: URI, so the copy is indexed with other pictures.
        Intent i = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + path));
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        sendBroadcast(i);
    }

    private void sendPictureSharing(boolean p2p) {
        ArrayList<String> uploadedMacList = new ArrayList<String>();
        // Only devices not on the failed list are reported, and nothing is sent when every device
        // failed.
        for(String mac : mSelectedMacAddressList) {
            if(!mFailedMacAddressList.contains(mac)) {
                uploadedMacList.add(mac);
            }
        }
        if(uploadedMacList.size() > 0) {
            mPixer.sendPictureSharing(null, uploadedMacList, p2p);
        }
    }
}
