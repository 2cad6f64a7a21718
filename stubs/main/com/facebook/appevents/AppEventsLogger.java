/* Stand-in for the Facebook Android SDK (4.x API), which cannot be had from Maven here; only the members the app calls. */
package com.facebook.appevents;

import android.app.Application;

/** App events go nowhere. */
public class AppEventsLogger {
    public static void activateApp(Application application) {
    }
}
