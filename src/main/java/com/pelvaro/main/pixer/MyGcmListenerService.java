/*
 * Turns incoming push messages into one status-bar notification plus a notification sync, and
 * merges bursts of messages. onMessageReceived copies each message's data and posts it to a shared
 * static handler with a one-second delay, first removing any message still pending, so only the
 * last message of a burst is handled. When the delay ends, the handler reads the title and body
 * from that copy, shows them through sendNotification, and asks PixerDataTracker to sync
 * notifications. onCreate must run before messages arrive, because it creates the handler or
 * points it at the current application context.
 */
package com.pelvaro.main.pixer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;

public class MyGcmListenerService extends GcmListenerService {

    private static final String TAG = "MyGcmListenerService";
    private static final int NEW_NOTIFICATION_EVENT = 1;
    /**
     * Static so that a later service instance reuses it instead of creating a new one. It is built
     * in onCreate without a looper argument, so it runs on the thread that created it.
     */
    private static MyHandler mHandler;

    @Override
    public void onCreate() {
        super.onCreate();

        Log.d(TAG, "onCreate");

        if (mHandler == null) {
            mHandler = new MyHandler(getApplication());
        } else {
            // Reusing the handler only swaps the context it uses to build notifications, so any
            // message already queued is kept.
            mHandler.mContext = getApplication();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
    }

    @Override
    public void onMessageReceived(String from, Bundle data) {
        if (from.startsWith("/topics/")) {
            // message received from some topic.
        } else {
            // normal downstream message.
        }

        // 簡單實作 debounce, 避開短時間重複的訊息
        mHandler.removeMessages(NEW_NOTIFICATION_EVENT);
        // The bundle is copied so the delayed message still has the data after this call returns.
        // For example, three messages 300 ms apart give one notification with the third message's
        // data, shown 1000 ms after the third arrives.
        mHandler.sendMessageDelayed(mHandler.obtainMessage(NEW_NOTIFICATION_EVENT, new Bundle(data)), 1000);
    }

    private static class MyHandler extends Handler {

        public Context mContext;

        public MyHandler(Context pContext) {
            mContext = pContext;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case NEW_NOTIFICATION_EVENT :
                    Log.d(TAG, "NEW_NOTIFICATION_EVENT");

                    // A null context or null data drops the event, with no notification and no
                    // sync.
                    if (mContext != null) {
                        Bundle data = (Bundle) msg.obj;
                        if (data != null) {
                            // Bundle.getString returns null for a missing key, so a missing title
                            // or body is passed on as null.
                            String title = data.getString("alertTitle");
                            String messageBody = data.getString("messageBody");
                            sendNotification(mContext, title, messageBody);
                            // 觸發資料同步動作
                            PixerDataTracker.getInstance(mContext).syncNotifications(null);
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Builds a notification that opens MainActivity when tapped and is removed once tapped.
     */
    public static void sendNotification(Context pContext, String title, String message) {
        // 建立用來通知狀態列的 Intent
        Intent intent = new Intent(pContext, MainActivity.class);

        // 清除在 MainActivity 之上的 activity
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent pendingIntent =
                PendingIntent.getActivity(pContext, 0, intent, PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Notification.Builder notificationBuilder = new Notification.Builder(pContext)
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        // Lollipop and later get an accent color; older versions get a large icon bitmap instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // on 5.x+, set color
            notificationBuilder.setColor(0xFFBED62F);
        } else {
            notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(pContext.getResources(), R.drawable.notification_list_icon));
        }

        NotificationManager notificationManager =
                (NotificationManager) pContext.getSystemService(Context.NOTIFICATION_SERVICE);

        // The id is always 0, so each call replaces the previous notification instead of adding
        // another one.
        notificationManager.notify(0, notificationBuilder.build());
    }


}
