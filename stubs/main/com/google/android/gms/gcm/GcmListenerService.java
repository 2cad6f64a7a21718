/* Stand-in for Google Play services (base and GCM), which cannot be had from Maven here; only the members the app calls. */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Receives downstream messages: a start with action com.google.android.c2dm.intent.RECEIVE hands
 * the intent's "from" and its extras to onMessageReceived.
 */
public abstract class GcmListenerService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
            Bundle data = intent.getExtras() != null ? new Bundle(intent.getExtras()) : new Bundle();
            String from = data.getString("from", "");
            data.remove("from");
            onMessageReceived(from, data);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(String from, Bundle data) {
    }
}
