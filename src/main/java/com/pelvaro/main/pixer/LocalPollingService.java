/*
 * Keeps a registration id for a push server and turns the server's pending messages into local
 * notifications. Each network call is a JsonTask. A static builder makes the request body,
 * doInBackground posts it to a server path, and onPostExecute reads the reply on the main thread
 * according to the task's mode. Registration has to succeed before any polling, because the poll
 * request carries the RegisterId that a successful register reply stores. The registration id and
 * the last message fields are static, so all service instances in the process share them.
 */
package com.pelvaro.main.pixer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers with the push server when created, and again on a start command if that failed, then
 * on every start command polls for pending messages and shows each one as a notification.
 */
public class LocalPollingService extends Service {

	public static final String TAG = "LocalNotification";
	public static final String ACTION = "com.pelvaro.serivce.LocalPollingService";
	private NotificationManager mManager;
	private Notification mNotification;
	private Preferences mPref;
	/**
	 * Kept so that onStartCommand can tell whether a registration request is still running before
	 * it starts another one.
	 */
	private AsyncTask<String, String, JSONObject> mRegisterTask;
	/**
	 * Supplies notification ids. It starts at 0 in each service instance and grows by one for each
	 * notification shown.
	 */
	int count = 0;


	/**
	 * Server paths. Each is appended to PixerApi.NOTIFICATION_SERVER when a JsonTask runs.
	 */
	public static String CHINAPUSH_REGISTER 		= "/ChinaPush/Register";
	public static String SELECTPUSHMESSAGES 		= "/ChinaPush/SelectPushMessages";
	public static String SENDPUSHMESSAGE 			= "/ChinaPush/SendPushMessage";

	/**
	 * Static, so these values are shared by every service instance in the process. RegisterId is
	 * set only by a register reply whose Code is 200.
	 */
	private static String mUserID									= null; 
	private static String RegisterId								= null;	
	private static String PushMessage								= null;
	private static String PushTitle									= null;	
	private static String PushBadgeNumber							= null;
	private static String PushSound									= null;

	private static final String FIELD_BADGENUMBER 		="BadgeNumber";
	private static final String FIELD_SOUND 			="Sound";
	private static final String FIELD_ALERTTITLE 		="AlertTitle";
	private static final String FIELD_MESSAGEBODY 		="MessageBody";

	private static final String FIELD_SENDER_ID 		="SenderId";
   	private static final String FIELD_REGISTER_ID 		="RegisterId";
   	private static final String FIELD_DEVICEID          ="DeviceId";
   	private static final String FIELD_MESSAGE			 ="Message";

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onCreate() {

        Log.d(TAG, "onCreate");

        // Cleared because the static value outlives a destroyed service instance, so a new
        // instance must register again before it polls.
        RegisterId = null;
		
		mPref = Preferences.getInstance();
		mUserID = mPref.getUserId();
		// Mode 10 makes onPostExecute read the reply as a registration result.
		mRegisterTask = new JsonTask(requestChinaPushRegister(mUserID), 10).execute(CHINAPUSH_REGISTER);

    }

    //서비스가 종료될 때 실행
    @Override
    public void onDestroy() {
        super.onDestroy();
        System.out.println("Service:onDestroy");
    }

    //서비스가 호출될 때마다 실행
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Start commands that arrive while registration is pending do nothing and are not queued
        // for later. One that finds the registration finished without a RegisterId registers again.
        if(RegisterId != null){

			// Mode 30 makes onPostExecute read the reply as a list of pending messages.
			new JsonTask(requestSelectPushMessages(mUserID, RegisterId), 30).execute(SELECTPUSHMESSAGES);
        }
        else if(mRegisterTask.getStatus() == AsyncTask.Status.FINISHED){

			mRegisterTask = new JsonTask(requestChinaPushRegister(mUserID), 10).execute(CHINAPUSH_REGISTER);
        }
		return super.onStartCommand(intent, flags, startId);
    }

    /* Public Method */
    public static JSONObject requestChinaPushRegister(String SenderId) {

		// Builds the register body. For user id u1 it gives
		// {"SenderId":"u1","DeviceId":<Build.SERIAL>}.
		JSONObject reqObj = null;

		try {
			reqObj = new JSONObject()
					.put(FIELD_SENDER_ID, SenderId)
					.put(FIELD_DEVICEID, Build.SERIAL);
		} catch (JSONException e) {
			// TODO: handle exception
		}

		return reqObj;
	}

    /**
     * Uses the same two fields as the register body, plus the RegisterId the server returned when
     * registration succeeded.
     */
    public static JSONObject requestSelectPushMessages(String SenderId, String RegId) {

    	JSONObject reqObj = null;

		try {
			reqObj = new JSONObject()
					.put(FIELD_SENDER_ID, SenderId)
					.put(FIELD_DEVICEID, Build.SERIAL)
					.put(FIELD_REGISTER_ID, RegId);
		} catch (JSONException e) {
			// TODO: handle exception
		}

		return reqObj;
	}
    
    /**
     * Nests the alert fields under Message and turns the id list into a JSON array. For example,
     * RegId ["a","b"] gives
     * {"SenderId":s,"RegisterId":["a","b"],"Message":{"BadgeNumber":..,"Sound":..,"AlertTitle":..,"MessageBody":..}}.
     */
    public static JSONObject requestSendPushMessage(String SenderId, ArrayList<String> RegId, String badgeNum, String sound, String title, String MsgBody) {

    	JSONObject reqObj = null;

		try {
			JSONObject Obj = new JSONObject()
			.put(FIELD_BADGENUMBER, badgeNum)
			.put(FIELD_SOUND, sound)
			.put(FIELD_ALERTTITLE, title)
			.put(FIELD_MESSAGEBODY, MsgBody);
			
			reqObj = new JSONObject()
			.put(FIELD_SENDER_ID, SenderId)
			.put(FIELD_REGISTER_ID, new JSONArray(RegId))
			.put(FIELD_MESSAGE, Obj);
		} catch (JSONException e) {
			// TODO: handle exception
		}

		return reqObj;
	}

	/**
	 * Sends one POST with a JSON body to a server path off the main thread, then handles the
	 * parsed reply in onPostExecute according to its mode.
	 */
	public class JsonTask extends AsyncTask<String, String, JSONObject> {

		JSONObject mJsonParam;
		/**
		 * Chooses how onPostExecute reads the reply: 10 for a registration reply, 20 for a reply
		 * with Message and Code, 30 for a message list.
		 */
		int mMsg = 0;

		public JsonTask(JSONObject json, int msg) {
			mJsonParam = json;
			mMsg = msg;
		}

		@Override
		protected JSONObject doInBackground(String... params) {

			JSONObject inObj = null;
			HttpURLConnection conn = null;

			try {
				// The request fields are wrapped under a JsonObject key, so the body sent is
				// {"JsonObject":{...request fields...}}.
				JSONObject outObj = new JSONObject().put("JsonObject",
						mJsonParam);

				Log.d(TAG, "request=" + params[0]);
				Log.d(TAG, "mJsonParam=" + mJsonParam);

				// params[0] is one of the path constants, joined to the server base URL.
				conn = (HttpURLConnection) new URL(
						PixerApi.NOTIFICATION_SERVER + params[0]).openConnection();

				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/json");
				// Connecting gives up after 10000 ms. The resulting exception is caught below, and
				// the task returns null.
				conn.setConnectTimeout(10000);

				DataOutputStream out = new DataOutputStream(
						conn.getOutputStream());
				out.write(outObj.toString().getBytes("utf-8"));
				out.flush();
				out.close();

				int res = conn.getResponseCode();
				// Only a 200 response body is parsed. Any other status, a body that is not a JSON
				// object, or any exception leaves inObj null, and each branch of onPostExecute
				// skips a null result.
				if (res == 200) {
					InputStream is = conn.getInputStream();
					String in = NetUtils.readString(is);
					is.close();

					Log.d(TAG, "in=" + in);
					inObj = new JSONObject(in);
				} else {
					Log.e(TAG, "PostTask, res=" + res);
				}
			} catch (Exception e) {
				Log.d(TAG, "PostTask", e);
			} finally {
				if (conn != null) {
					// Runs on both success and failure, so the connection is released either way.
					conn.disconnect();
				}
			}

			return inObj;
		}

		@Override
		protected void onPostExecute(JSONObject jsonObject) {

			// Runs on the main thread, the same thread as onStartCommand, so the static RegisterId
			// is written and read there without overlap.
			if(mMsg == 10)
			{
				if (jsonObject != null) {

					try {

						String Message 	= jsonObject.getString("Message");
						// getString and getInt throw JSONException when a key is missing. A reply
						// without Message or Code then leaves RegisterId unset, the exception is
						// logged, and a later start command registers again.
						int Code 		= jsonObject.getInt("Code");

						// Any other Code leaves RegisterId null, which onStartCommand treats as a
						// finished but unsuccessful registration.
						if(Code == 200) {

							RegisterId = jsonObject.getString("RegisterId");
						}

					} catch (JSONException e) {
						Log.e(TAG, "exception", e);
					}
				}	
			}
			else if(mMsg == 20)
			{
				if (jsonObject != null) {

					try {

						String Message 	= jsonObject.getString("Message");
						int Code 		= jsonObject.getInt("Code");

					}
					catch (JSONException e) {
						Log.e(TAG, "exception", e);
					}
				}	
			}
			else if(mMsg == 30)
			{
				if (jsonObject != null) {

					try {

						JSONArray Messages 			= jsonObject.getJSONArray("Messages");
						int Code 					= jsonObject.getInt("Code");

						if(Code == 200) {

							if (Messages != null && Messages.length() > 0) {

								for (int i = 0; i < Messages.length(); i++)
								{
									// Each entry needs both MessageBody and AlertTitle. getString
									// throws on a missing one, which ends the loop, so the
									// remaining entries of that batch are not shown.
									JSONObject obj = Messages.optJSONObject(i);

									PushMessage = obj.getString("MessageBody");
									PushTitle = obj.getString("AlertTitle");

									sendNotification(PushTitle, PushMessage);
								}
							}
						}

					}
					catch (JSONException e) {
						Log.e(TAG, "exception", e);
					}
				}	
			}

		}
	}

	public void sendNotification(String title, String message) {
		Log.d(TAG, "CHINA PUSH NOTIFICATION IS COME!!");
		// Tapping the notification opens MainActivity. CLEAR_TOP closes activities above an
		// existing MainActivity instead of stacking a new copy on top.
		Intent intent = new Intent(this, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);

		Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.notification_icon)
				.setContentTitle(title)
				.setContentText(message)
				.setAutoCancel(true)
				.setSound(defaultSoundUri)
				.setContentIntent(pendingIntent);

		// From API 21 the notification is tinted with an opaque ARGB color. Older versions show a
		// large bitmap icon instead.
		if (Build.VERSION.SDK_INT >= 21)
			notificationBuilder.setColor(0xFFBED62F);
		else {
			notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.notification_list_icon));
		}

		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Each message gets its own id, so every message of a batch stays visible.
		notificationManager.notify(count++ /* ID of notification */, notificationBuilder.build());
	}
}
