/*
 * Schedules and cancels a repeating alarm that starts a given service with a given action. Both
 * calls build an equal PendingIntent, which is what lets stop find the alarm that start set.
 */
package com.pelvaro.main.pixer;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/**
 * Starts a service again and again through the AlarmManager, every given number of seconds.
 */
public class LocalPollingUtils {

    public static void startPollingService(Context context, int seconds, Class<?> cls, String action) {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = getPendingIntent(context, cls, action);
        // The first start is due at once; ELAPSED_REALTIME counts from boot and does not wake a
        // sleeping device.
        long triggerAtTime = SystemClock.elapsedRealtime();
        // The long multiply keeps large periods from overflowing int: 3,000,000 seconds is 3e9 ms.
        manager.setRepeating(AlarmManager.ELAPSED_REALTIME, triggerAtTime, seconds * 1000L, pendingIntent);
    }

    public static void stopPollingService(Context context, Class<?> cls, String action) {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = getPendingIntent(context, cls, action);
        manager.cancel(pendingIntent);
    }

    private static PendingIntent getPendingIntent(Context context, Class<?> cls, String action) {
        Intent intent = new Intent(context, cls);
        intent.setAction(action);
        // Request code 0 and FLAG_UPDATE_CURRENT give one pending intent per service class and
        // action, so a second start replaces the earlier alarm.
        return PendingIntent.getService(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
