/*
 * Runs every server request for notifications, user and frame (PF) info, zone, language and event
 * logs one at a time on a single background HandlerThread, each wrapped in a Request carried by a
 * Message. Each handler calls PixerApi.callApi, reads "Code" and "Message", updates Preferences or
 * the in-memory notification lists, then answers through the caller's reply Message with arg1 set
 * to the code and obj set to the message text. Notification lists are guarded by the instance
 * monitor, and listener callbacks are posted to the main looper. syncAll chains zone check, user
 * info, an optional language update and PF info by using SYNC_ALL messages as each step's reply.
 * Icon uploads and downloads run in AsyncTasks, with icon file writes serialized through
 * userIconFileLock.
 */
package com.pelvaro.main.pixer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;
import android.util.Pair;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PixerDataTracker {
	
	private static String TAG = PixerDataTracker.class.getSimpleName();

	/**
	 * These codes are both Message.what values for the worker handler and Request ids; SYNC_ALL is
	 * the what of syncAll's step replies, whose arg2 holds the code of the step that just
	 * finished.
	 */
	private static final int REQUEST_SYNC_NOTIFICATIONS = 10;
	private static final int REQUEST_REPLY_NOTIFICATION = 11;
	private static final int REQUEST_CLEAR_NOTIFICATION = 12;
	private static final int REQUEST_CLEAN_NOTIFICATION = 13;
	private static final int REQUEST_UPDATE_LANGUAGE = 20;
	private static final int REQUEST_SYNC_USER_INFO = 21;
	private static final int REQUEST_SYNC_PF_INFO = 22;
	private static final int REQUEST_CHECK_ZONE = 23;
	private static final int REQUEST_WRITE_LOG = 24;
	private static final int SYNC_ALL = 30;

	private static PixerDataTracker sInstance;
	
	private final Context mContext;
	/**
	 * Posts listener callbacks onto the main thread, so listeners are only ever invoked there.
	 */
	private final Handler mUIHandler = new Handler(Looper.getMainLooper());
	/**
	 * Bound to the background looper, so all handleXxx methods run serially in the order their
	 * messages were sent; a request queued from inside a handler runs only after that handler
	 * returns.
	 */
	private Handler mHandler;
	private Preferences mPref;

	/**
	 * The three lists are refilled together under the instance lock by handleSyncNotifications;
	 * getters hand out copies.
	 */
	private ArrayList<PixerNotification> mOwnerNotifications = new ArrayList<PixerNotification>();
	private ArrayList<PixerNotification> mFriendNotifications = new ArrayList<PixerNotification>();
	private ArrayList<PixerNotification> mFavoriteNotifications = new ArrayList<PixerNotification>();
	private ArrayList<OnDataChangeListener> mListener = new ArrayList<OnDataChangeListener>();
	/**
	 * Serializes reads and writes of the "_head.png" files for both the user icon and the PF
	 * icons.
	 */
	private final Object userIconFileLock = new Object();
	/**
	 * Guarded by the instance lock; true from syncAll until the chain's final step delivers its
	 * result, which blocks overlapping runs.
	 */
	private boolean syncAllStarted;
	/**
	 * Caller's reply for the running syncAll; sent at most once, then cleared.
	 */
	private Message syncAllResult;

	/**
	 * Synchronized so concurrent first calls create exactly one instance; the context argument
	 * matters only on that first call.
	 */
	public static synchronized PixerDataTracker getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new PixerDataTracker(context);
		}
		return sInstance;
	}

	public PixerDataTracker(Context context) {
		// Keeps the application context, which lives as long as the process, rather than whatever
		// context the caller passed.
		mContext = context.getApplicationContext();
		mPref = Preferences.getInstance();

		HandlerThread hThread = new HandlerThread("Notifications", Process.THREAD_PRIORITY_BACKGROUND);
		hThread.start();

		// Reply, clear and clean share one handler because they differ only in endpoint and
		// parameters; an unknown what is ignored.
		mHandler = new Handler(hThread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case REQUEST_SYNC_NOTIFICATIONS:
					handleSyncNotifications(msg);
					break;
				case REQUEST_REPLY_NOTIFICATION:
				case REQUEST_CLEAR_NOTIFICATION:
				case REQUEST_CLEAN_NOTIFICATION:
					handleReplyNotification(msg);
					break;
				case REQUEST_UPDATE_LANGUAGE:
					handleUpdateLanguage(msg);
					break;
				case REQUEST_SYNC_USER_INFO:
					handleSyncUserInfo(msg);
					break;
				case REQUEST_SYNC_PF_INFO:
					handleSyncPFInfo(msg);
					break;
				case REQUEST_CHECK_ZONE:
					handleCheckZone(msg);
					break;
				case REQUEST_WRITE_LOG:
					handleWriteLog(msg);
					break;
				case SYNC_ALL:
					handleSyncAll(msg);
					break;
				}
			}
		};
	}
	
	public void registerListener(OnDataChangeListener l) {
		// Duplicates are ignored so each listener receives each callback once.
		if (!mListener.contains(l)) {
			mListener.add(l);
		}
	}
	
	public void unregisterListener(OnDataChangeListener l) {
		mListener.remove(l);
	}
	
	/**
	 * A null reply is skipped. The Message must have a target Handler, as messages from
	 * Handler.obtainMessage do, since sendToTarget delivers it there.
	 */
	private void sendResponse(Message r, int code, Object obj) {
		if (r != null) {
			r.arg1 = code;
			r.obj = obj;
			r.sendToTarget();
		}
	}

	/**
	 * 15 * 60 * 1000 = 900000 ms.
	 */
	private static final long GUEST_LOGIN_INTERVAL_MS = 15 * 60 * 1000;
	private long mGuestLoginTimeMs = 0;
	
	public void setGuestLoginTime() {
		mGuestLoginTimeMs = SystemClock.elapsedRealtime();
	}
	
	/**
	 * Example: a login 300000 ms ago leaves 600000 ms; 900000 ms or more leaves 0. Before
	 * setGuestLoginTime is called the start is 0, so the remaining time is 0 once the device has
	 * been up for 15 minutes.
	 */
	public long getGuestLoginRemainingTimeMs() {
		long elapsed = SystemClock.elapsedRealtime() - mGuestLoginTimeMs;
		return elapsed < GUEST_LOGIN_INTERVAL_MS ? GUEST_LOGIN_INTERVAL_MS - elapsed : 0;
	}

	/**
	 * Uses the same reply endpoint as replyNotification, with the reply flag fixed to true.
	 */
	public void clearNotification(Message result, PixerNotification n) {
		Request r = new Request(REQUEST_CLEAR_NOTIFICATION, "/Notification/Reply",
				PixerApi.requestNotificationReply(n.id, true), result,
				n);
		mHandler.sendMessage(mHandler.obtainMessage(REQUEST_CLEAR_NOTIFICATION, r));
	}

	/**
	 * If the response lacks "Code" or "Message", the code stays 0 and the text stays the
	 * connection-error string.
	 */
	private void handleReplyNotification(Message msg) {
		Request r = (Request)msg.obj;
		if (r != null) {
			JSONObject json = PixerApi.callApi(r.mRequest, r.mParam);
			String message = mContext.getString(R.string.connection_error);
			int code = 0;
			try {
				code = json.getInt("Code");
				message = json.getString("Message");
			}
			catch (JSONException e) {
				Log.e(TAG, "handleSyncNotifications", e);
			}
			// Queues a full notification sync with no reply, whatever the outcome, so the lists
			// and listeners catch up once this handler returns.
			syncNotifications(null);
			sendResponse(r.mResult, code, message);
		}
	}

	public void replyNotification(Message result, PixerNotification n, boolean reply) {
		Request r = new Request(REQUEST_REPLY_NOTIFICATION, "/Notification/Reply",
				PixerApi.requestNotificationReply(n.id, reply), result,
				n);
		mHandler.sendMessage(mHandler.obtainMessage(REQUEST_REPLY_NOTIFICATION, r));
	}

	public void cleanNotification(Message result, int cat) {
		Request r = new Request(REQUEST_CLEAN_NOTIFICATION, "/Notification/Clean",
				PixerApi.requestNotificationClean(cat), result);
		mHandler.sendMessage(mHandler.obtainMessage(REQUEST_CLEAN_NOTIFICATION, r));
	}

	/**
	 * Clears the target first, so a null or empty array leaves an empty list. Each item's
	 * CreateTime is parsed as UTC and reformatted as "yyyy-MM-dd HH:mm" in the device's default
	 * zone; for example 12:30 UTC shows as 14:30 in a UTC+2 zone.
	 */
	private void extractNotificationSync(ArrayList<PixerNotification> target, JSONArray json) {
		target.clear();
		SimpleDateFormat dateOriginFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		dateOriginFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		SimpleDateFormat dateReformat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

		if (json != null && json.length() > 0) {
			try {
				// A null item, a missing required field or an unparseable time ends the loop;
				// items already added are kept and the rest are dropped.
				for (int i = 0; i < json.length(); ++i) {
					JSONObject item = json.optJSONObject(i);

					String id = item.getString("NotificationId");
					String title = item.optString("Title");
					String msg = item.optString("Message");
					String time = item.getString("CreateTime");
					int type = item.getInt("NotificationType");
					Date date = dateOriginFormat.parse(time);
					time = dateReformat.format(date);
					target.add(new PixerNotification(title, msg, id, type, time));
				}
			}
			catch (Exception e) {}
		}
	}

	/**
	 * Only code 200 replaces the lists. A missing "Data" object throws inside the try and leaves
	 * the lists unchanged, while the reply still goes out.
	 */
	private void handleSyncNotifications(Message msg) {
		Request r = (Request)msg.obj;
		if (r != null) {
			Log.d(TAG, "handleSyncNotifications");
			JSONObject json = PixerApi.callApi(r.mRequest, r.mParam);
			String message = mContext.getString(R.string.connection_error);
			int code = 0;
			try {
				code = json.getInt("Code");
				message = json.getString("Message");

				if (code == 200) {
					JSONObject jsonData = json.optJSONObject("Data");
					JSONArray owner = jsonData.optJSONArray("Owner");
					JSONArray friend = jsonData.optJSONArray("Friend");
					JSONArray favorite = jsonData.optJSONArray("Favorite");

					// All three lists are replaced under one lock, so readers never see a mix of
					// old and new lists.
					synchronized (this) {
						extractNotificationSync(mOwnerNotifications, owner);
						extractNotificationSync(mFriendNotifications, friend);
						extractNotificationSync(mFavoriteNotifications, favorite);
					}
					// Listeners are notified only after the lock is released.
					notifyNotificaionChanged();
				}
			}
			catch (Exception e) {
				Log.e(TAG, "handleSyncNotifications", e);
			}
			sendResponse(r.mResult, code, message);
			Log.d(TAG, "handleSyncNotifications done");
		}
	}

	/**
	 * The result may be null, as when handleReplyNotification triggers a refresh.
	 */
	public void syncNotifications(Message result) {
		Request r = new Request(REQUEST_SYNC_NOTIFICATIONS, "/Notification/SelectAll",
				PixerApi.requestNotificationAll(), result);
		mHandler.sendMessage(mHandler.obtainMessage(REQUEST_SYNC_NOTIFICATIONS, r));
	}

	public int getNotificationCount() {
		synchronized (this) {
			// Summed under the lock so the total matches a single sync.
			return mOwnerNotifications.size() + mFriendNotifications.size() + mFavoriteNotifications.size();
		}
	}

	public ArrayList<PixerNotification> getOwnerNotifications() {
		synchronized (this) {
			// Returns a copy, so callers may keep or change it without touching the tracker's
			// list.
			return new ArrayList<PixerNotification>(mOwnerNotifications);
		}
	}

	public ArrayList<PixerNotification> getFriendNotifications() {
		synchronized (this) {
			return new ArrayList<PixerNotification>(mFriendNotifications);
		}
	}

	public ArrayList<PixerNotification> getFavoriteNotifications() {
		synchronized (this) {
			return new ArrayList<PixerNotification>(mFavoriteNotifications);
		}
	}

	private void notifyNotificaionChanged() {
		mUIHandler.post(new Runnable() {
			@Override
			public void run() {
				// The count is read when the runnable runs on the main thread, so it reflects the
				// lists at that moment, not at the time of posting.
				int count = getNotificationCount();
				for (OnDataChangeListener l : mListener) {
					l.onNotificationChanged(count);
				}
			}
		});
	}

	private void notifyUserIconChanged(final Bitmap icon) {
		mUIHandler.post(new Runnable() {
			@Override
			public void run() {
				for (OnDataChangeListener l : mListener) {
					l.onUserIconChanged(icon);
				}
			}
		});
	}

	private void notifyPFIconChanged() {
		mUIHandler.post(new Runnable() {
			@Override
			public void run() {
				for (OnDataChangeListener l : mListener) {
					l.onPFIconChanged();
				}
			}
		});
	}

	/**
	 * On code 200 it stores PixerApi.getLang() as the saved language; handleSyncAll compares
	 * against this value to decide whether to run this step.
	 */
	private void handleUpdateLanguage(Message msg) {
		Request r = (Request)msg.obj;
		if (r != null) {
			JSONObject json = PixerApi.callApi(r.mRequest, r.mParam);
			String message = mContext.getString(R.string.connection_error);
			int code = 0;
			try {
				code = json.getInt("Code");
				message = json.getString("Message");
				if (code == 200) {
					mPref.setLanguage(PixerApi.getLang());
				}
			}
			catch (Exception e) {
				Log.e(TAG, "handleUpdateLanguage", e);
			}
			sendResponse(r.mResult, code, message);
		}
	}

	void updateLanguage(Message result) {
		Request r = new Request(REQUEST_UPDATE_LANGUAGE, PixerApi.MEMBER_UPDATE_INFO,
				PixerApi.requestUpdateInfo(mPref.getUserName(), mPref.getBackupStatus()), result);
		mHandler.sendMessage(mHandler.obtainMessage(REQUEST_UPDATE_LANGUAGE, r));
	}

	/**
	 * Reads "<userId>_head.png" under the file lock so a read never overlaps a write from this
	 * class; any failure, including a missing file, returns null.
	 */
	Bitmap getUserIcon() {
		synchronized (userIconFileLock) {
			Bitmap bitmap;
			try {
				InputStream in = mContext.openFileInput(mPref.getUserId() + "_head.png");
				try {
					bitmap = BitmapFactory.decodeStream(in);
				}
				finally {
					in.close();
				}
			}
			catch (Exception e) {
				bitmap = null;
			}
			return bitmap;
		}
	}

	/**
	 * The upload task first writes the bitmap to the same "<userId>_head.png" file it then
	 * uploads; listeners hear of the new icon only on code 200.
	 */
	void setUserIcon(Bitmap icon) {
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("AccessToken", mPref.getAccessToken());
		data.put("LoginType", "Login_Email");
		data.put("UserId", mPref.getUserId());
		MyUploadIconTask task = new MyUploadIconTask(PixerApi.MEMBER_UPLOAD_PERSON_HEAD_IMAGE, data, icon, new File(mContext.getFilesDir(), mPref.getUserId() + "_head.png"));
		task.execute();
	}
	
	/**
	 * Runs on the worker thread from handleSyncUserInfo, so the sync reply waits for the download.
	 * A null or empty url does nothing.
	 */
	private void downloadUserIcon(String url) {
		Bitmap icon = null;
		try {
			if (url != null && !url.isEmpty()) {
				InputStream in = new URL(url).openStream();
				icon = BitmapFactory.decodeStream(in);
				in.close();
			}
			if (icon != null) {
				// The decoded bitmap is passed through AccountSettingsActivity.getCircleBmp before
				// it is saved and broadcast.
				icon = AccountSettingsActivity.getCircleBmp(icon);
				synchronized (userIconFileLock) {
					EditActivity.saveBitmap(icon, mContext.openFileOutput(mPref.getUserId() + "_head.png", Context.MODE_PRIVATE));
				}
			}
		}
		catch (Exception e) {
			Log.d(TAG, "donwload " + url);
			Log.e(TAG, "exception", e);
		}
		// icon is already set when the file write throws, so listeners are still notified even
		// when saving fails.
		if (icon != null) {
			notifyUserIconChanged(icon);
		}
	}
	
	private void handleSyncUserInfo(Message msg) {
		Request r = (Request)msg.obj;
		if (r != null) {
			JSONObject json = PixerApi.callApi(r.mRequest, r.mParam);
			String message = mContext.getString(R.string.connection_error);
			int code = 0;
			try {
				code = json.getInt("Code");
				message = json.getString("Message");
				JSONObject data = json.optJSONObject("Data");
				// All five fields are read before any setter runs, so a missing field throws
				// before Preferences change: either every value is stored or none is.
				if (code == 200) {
					String name = data.getString("UserName");
					Boolean BackupStatus = data.getBoolean("BackupStatus");
					Boolean EnableResumeLock = data.getBoolean("EnableResumeLock");
					String headUrl = data.getString("HeadImageUrl");
					boolean subscriptionStatus = data.getBoolean("IsSubscription");
					mPref.setBackupStatus(BackupStatus);
					mPref.setUserName(name);
					mPref.setSegmentedUploadStatus(EnableResumeLock);
					mPref.setSubscriptionStatus(subscriptionStatus);
					downloadUserIcon(headUrl);
				}
				else if (code == 103) {
					mPref.setAccessToken(null);
				}
			}
			catch (Exception e) {
				Log.e(TAG, "handleSyncUserInfo", e);
			}
			sendResponse(r.mResult, code, message);
		}
	}
	
	void syncUserInfo(Message result) {
		Request r = new Request(REQUEST_SYNC_USER_INFO, PixerApi.MEMBER_SELECT_INFO,
				PixerApi.requestSelectInfo(), result);
		mHandler.sendMessage(mHandler.obtainMessage(REQUEST_SYNC_USER_INFO, r));
	}

	/**
	 * Starts the background download; callers continue at once.
	 */
	void downloadPFIcon() {
		DownloadPFIconTask task = new DownloadPFIconTask();
		task.execute();
	}
	
	/**
	 * Uploads the stored "<mac>_head.png" file for that frame and notifies listeners on code 200.
	 */
	void setPFIcon(Bitmap icon, String mac) {
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("AccessToken", mPref.getAccessToken());
		data.put("LoginType", "Login_Email");
		data.put("UserId", mPref.getUserId());
		data.put("MacAddress", mac);
		MyUploadPFIconTask task = new MyUploadPFIconTask(PixerApi.MEMBER_UPLOAD_PHOTO_FRAME_HEAD_IMAGE, data, new File(mContext.getFilesDir(), mac + "_head.png"));
		task.execute();
	}
	
	private void handleSyncPFInfo(Message msg) {
		Request r = (Request)msg.obj;
		if (r != null) {
			JSONObject json = PixerApi.callApi(r.mRequest, r.mParam);
			String message = mContext.getString(R.string.connection_error);
			int code = 0;
			try {
				code = json.getInt("Code");
				message = json.getString("Message");
				if (code == 200) {
					// The whole response is handed to Devices.updateFromJSONObject. Icon downloads
					// then run in an AsyncTask, so this reply can go out before icons arrive.
					Devices.updateFromJSONObject(json);
					if (Devices.mDevices.size() > 0) {
						downloadPFIcon();
					}
				}
				else if (code == 103) {
					mPref.setAccessToken(null);
				}
			}
			catch (Exception e) {
				Log.e(TAG, "handleSyncPFInfo", e);
			}
			sendResponse(r.mResult, code, message);
		}
	}
	
	void syncPFInfo(Message result) {
		Request r = new Request(REQUEST_SYNC_PF_INFO, PixerApi.DEVICE_ALL_STATUS,
				PixerApi.requestDeviceStatus(), result);
		mHandler.sendMessage(mHandler.obtainMessage(REQUEST_SYNC_PF_INFO, r));
	}
	
	/**
	 * Unlike the other handlers, it reads Country, City and ServerUrl from the top level of the
	 * response, not from "Data".
	 */
	void handleCheckZone(Message msg) {
		Request r = (Request)msg.obj;
		if (r != null) {
			JSONObject json = PixerApi.callApi(r.mRequest, r.mParam);
			String message = mContext.getString(R.string.connection_error);
			int code = 0;
			try {
				code = json.getInt("Code");
				message = json.getString("Message");
				if (code == 200) {
					String country = json.getString("Country");
					String city = json.getString("City");
					String serverUrl = json.getString("ServerUrl");
					mPref.setCountry(country);
					// Because the worker handler is serial, requests queued after this one run
					// after the new server URL has been handed to PixerApi.
					PixerApi.setServerUrl(serverUrl, country, city);
				}
				else if (code == 103) {
					mPref.setAccessToken(null);
				}
			}
			catch (Exception e) {
				Log.e(TAG, "handleCheckZone", e);
			}
			sendResponse(r.mResult, code, message);
		}
	}
	
	void checkZone(Message result) {
		Request r = new Request(REQUEST_CHECK_ZONE, PixerApi.MEMBER_CHECKZONE,
				PixerApi.requestCheckZone(), result);
		mHandler.sendMessage(mHandler.obtainMessage(REQUEST_CHECK_ZONE, r));
	}

	// Steps of syncAll: check zone, user info, language (only if changed), frame info.
	private void handleSyncAll(Message msg) {
		// Set when the chain ends, either after its last step or when no access token remains.
		boolean sendResult = false;
		// arg1 and obj of msg carry the finished step's code and message text, filled in by
		// sendResponse. The chain is zone check, then user info, then language update if needed,
		// then PF info. A failed zone check with a non-103 code still moves on while a token
		// exists.
		switch (msg.arg2) {
		case REQUEST_CHECK_ZONE:
			if (mPref.getAccessToken() != null) {
				syncUserInfo(mHandler.obtainMessage(SYNC_ALL, 0, REQUEST_SYNC_USER_INFO));
			}
			else {
				sendResult = true;
			}
			break;
		case REQUEST_SYNC_USER_INFO:
			if (mPref.getAccessToken() != null) {
				// A mismatch between the current API language and the saved one inserts the
				// language step; otherwise the chain goes straight to PF info.
				if (!PixerApi.getLang().equals(mPref.getLanguage())) {
					updateLanguage(mHandler.obtainMessage(SYNC_ALL, 0, REQUEST_UPDATE_LANGUAGE));
				}
				else {
					syncPFInfo(mHandler.obtainMessage(SYNC_ALL, 0, REQUEST_SYNC_PF_INFO));
				}
			}
			else {
				sendResult = true;
			}
			break;
		case REQUEST_UPDATE_LANGUAGE:
			if (mPref.getAccessToken() != null) {
				syncPFInfo(mHandler.obtainMessage(SYNC_ALL, 0, REQUEST_SYNC_PF_INFO));
			}
			else {
				sendResult = true;
			}
			break;
		case REQUEST_SYNC_PF_INFO:
			sendResult = true;
			break;
		}
		// The final reply carries the last step's code and message, so if user info returns 103
		// the caller receives 103.
		if (sendResult) {
			if (syncAllResult != null) {
				syncAllResult.arg1 = msg.arg1;
				syncAllResult.obj = msg.obj;
				syncAllResult.sendToTarget();
				syncAllResult = null;
			}
			// Cleared even when no result Message was given, so the next syncAll can start.
			synchronized (this) {
				syncAllStarted = false;
			}
		}
	}
	
	/**
	 * A call made while a run is in progress returns without queuing anything, and its result
	 * Message is never sent.
	 */
	public void syncAll(Message result) {
		synchronized (this) {
			if (syncAllStarted) {
				Log.d(TAG, "syncAllStarted");
				return;
			}
			syncAllStarted = true;
		}
		// Stored before the first step is queued, so it is in place by the time any step can
		// finish.
		syncAllResult = result;
		checkZone(mHandler.obtainMessage(SYNC_ALL, 0, REQUEST_CHECK_ZONE));
	}
	
	/**
	 * Changes no local state; it only relays the server's code and message text.
	 */
	public void handleWriteLog(Message msg) {
		Request r = (Request)msg.obj;
		if (r != null) {
			JSONObject json = PixerApi.callApi(r.mRequest, r.mParam);
			String message = mContext.getString(R.string.connection_error);
			int code = 0;
			try {
				code = json.getInt("Code");
				message = json.getString("Message");
			}
			catch (Exception e) {
				Log.e(TAG, "handleWriteLog", e);
			}
			sendResponse(r.mResult, code, message);
		}
	}
	
	public void writeLog(Message result, String eventType, String version, JSONObject eventData) {
		Request r = new Request(REQUEST_WRITE_LOG, "/Other/WriteLog",
				PixerApi.requestWriteLog(eventType, version, eventData), result);
		mHandler.sendMessage(mHandler.obtainMessage(REQUEST_WRITE_LOG, r));
	}
	
	/**
	 * On a JSONException the result is sent with whatever arg1 and obj it already had, and no log
	 * request is queued.
	 */
	public void sendAllowInfo(Message result, boolean value) {
		JSONObject eventData = new JSONObject();
		try {
		eventData.put("Event", "agreement");
		eventData.put("wanted", PixerApi.boolString(value));
		}
		catch (JSONException e) {
			if (result != null)
				result.sendToTarget();
			return;
		}
		writeLog(result, "allowinfo", "2.51.1", eventData);
	}
	
	public void sendTutorial(Message result) {
		JSONObject eventData = new JSONObject();
		try {
		eventData.put("Event", "tutorial");
		}
		catch (JSONException e) {
			if (result != null)
				result.sendToTarget();
			return;
		}
		writeLog(result, "tutorial", "2.51.1", eventData);
	}
	
	/**
	 * register and unregister always hold opposite values from boolString; the current system time
	 * and time zone strings are included.
	 */
	public void sendLifeCycle(Message result, String mac, boolean register) {
		JSONObject eventData = new JSONObject();
		try {
		eventData.put("Event", "lifetime");
		eventData.put("mac", mac);
		eventData.put("register", PixerApi.boolString(register));
		eventData.put("unregister", PixerApi.boolString(!register));
		eventData.put("systemtime", PixerApi.timeString());
		eventData.put("timezone", PixerApi.timeZoneString());
		}
		catch (JSONException e) {
			if (result != null)
				result.sendToTarget();
			return;
		}
		writeLog(result, "pixerlifecycle", "2.51.1", eventData);
	}
	
	/**
	 * Event is "internal" when isP2P is true and "external" otherwise; the mac list is put as
	 * given.
	 */
	public void sendPictureSharing(Message result, ArrayList<String> mac, boolean isP2P) {
		JSONObject eventData = new JSONObject();
		JSONArray array = new JSONArray(mac);
		try {
		eventData.put("Event", isP2P ? "internal" : "external");
		eventData.put("mac", mac);
		eventData.put("systemtime", PixerApi.timeString());
		eventData.put("timezone", PixerApi.timeZoneString());
		}
		catch (JSONException e) {
			if (result != null)
				result.sendToTarget();
			return;
		}
		writeLog(result, "picturesharing", "2.51.1", eventData);
	}
	
	/**
	 * Each platform flag becomes its own boolString field under the event "socialplatform".
	 */
	public void sendSocialSharing(Message result, boolean facebook, boolean line, boolean weibo, boolean wechat, boolean qq) {
		JSONObject eventData = new JSONObject();
		try {
		eventData.put("Event", "socialplatform");
		eventData.put("facebook", PixerApi.boolString(facebook));
		eventData.put("line", PixerApi.boolString(line));
		eventData.put("weibo", PixerApi.boolString(weibo));
		eventData.put("wechat", PixerApi.boolString(wechat));
		eventData.put("qq", PixerApi.boolString(qq));
		}
		catch (JSONException e) {
			if (result != null)
				result.sendToTarget();
			return;
		}
		writeLog(result, "socialsharing", "2.51.1", eventData);
	}
	
	/**
	 * time holds the local "yyyy-MM-dd HH:mm" string built by extractNotificationSync, not the
	 * server's raw value.
	 */
	public static class PixerNotification {
		public String title;
		public String message;
		public String id;
		public String time;
		public int type;

		public PixerNotification(String title, String message, String id, int type, String time) {
			this.title = title;
			this.message = message;
			this.id = id;
			this.type = type;
			this.time = time;
		}
	}
	
	/**
	 * All callbacks have empty defaults, so a subclass overrides only the ones it needs.
	 */
	public static abstract class OnDataChangeListener {
		public void onNotificationChanged(int count) {}
		public void onUserIconChanged(Bitmap icon) {}
		public void onPFIconChanged() {}
	}

	/**
	 * Carries the endpoint path, the request parameters and the caller's reply Message to the
	 * worker handler.
	 */
	private static class Request {
		public int mCmdID;
		public String mRequest;
		public String mParam;
		public Message mResult;
		public Object mObj;

		public Request(int id, String request, String param, Message result) {
			this(id, request, param, result, null);
		}

		public Request(int id, String request, String param, Message result, Object obj) {
			mCmdID = id;
			mRequest = request;
			mParam = param;
			mResult = result;
			mObj = obj;
		}
	}
	
	private class MyUploadIconTask extends PixerApi.UploadIconTask {
		Bitmap mIcon;

		public MyUploadIconTask(String path, HashMap<String, String> data, Bitmap icon, File iconFile) {
			super(path, data, iconFile);
			mIcon = icon;
		}

		/**
		 * Saves the bitmap locally under the file lock before the inherited upload reads the file;
		 * any exception returns 0, so onPostExecute sends no notification.
		 */
		@Override
		protected Integer doInBackground(Pair... params) {
			int result = 0;
			try {
				synchronized (userIconFileLock) {
					EditActivity.saveBitmap(mIcon, mContext.openFileOutput(mPref.getUserId() + "_head.png", Context.MODE_PRIVATE));
				}
				result = super.doInBackground(params);
			}
			catch (Exception e) {}
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (result.intValue() == 200) {
				notifyUserIconChanged(mIcon);
			}
		}
	}
	
	/**
	 * Runs over every device in Devices.mDevices; a failure on one device is logged and the loop
	 * goes on. It returns true if at least one icon was saved, and listeners then get a single
	 * onPFIconChanged.
	 */
	private class DownloadPFIconTask extends AsyncTask<Void, Integer, Boolean> {
		public DownloadPFIconTask() {}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				notifyPFIconChanged();
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean result = false;
			for (Devices.Device dev : Devices.mDevices.values()) {
				try {
					if (dev.iconUrl != null && !dev.iconUrl.isEmpty()) {
						InputStream in = new java.net.URL(dev.iconUrl).openStream();
						String mac = dev.dev.optString("MacAddress");
						Bitmap icon = BitmapFactory.decodeStream(in);				
						in.close();
						if (icon != null) {
							// dev.icon is replaced before the file write, so the in-memory icon
							// changes even if saving fails.
							dev.icon = AccountSettingsActivity.getCircleBmp(icon);
							synchronized (userIconFileLock) {
								EditActivity.saveBitmap(dev.icon, mContext.openFileOutput(mac + "_head.png", Context.MODE_PRIVATE));
								result = true;
							}
						}
					}
				}
				catch (Exception e) {
					Log.d(TAG, "donwload " + dev.iconUrl);
					Log.d(TAG, "exception", e);
				}
			}
			return result;
		}
	}
	
	/**
	 * Relies on the inherited upload of the stored file and only adds the listener notification on
	 * code 200.
	 */
	private class MyUploadPFIconTask extends PixerApi.UploadIconTask {
		public MyUploadPFIconTask(String path, HashMap<String, String> data, File iconFile) {
			super(path, data, iconFile);
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (result.intValue() == 200) {
				notifyPFIconChanged();
			}
		}
	}
}
