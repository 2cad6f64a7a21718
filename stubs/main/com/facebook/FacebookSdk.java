/* Stand-in for the Facebook Android SDK (4.x API), which cannot be had from Maven here; only the members the app calls. */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static Context sContext;

    public static void sdkInitialize(Context context) {
        sContext = context;
    }

    public static boolean isInitialized() {
        return sContext != null;
    }
}
