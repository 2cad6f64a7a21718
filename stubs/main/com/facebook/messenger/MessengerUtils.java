/* Stand-in for the Facebook Android SDK (4.x API), which cannot be had from Maven here; only the members the app calls. */
package com.facebook.messenger;

import android.content.Intent;

public class MessengerUtils {
    /** No Messenger thread opened this app, so there are no thread params. */
    public static MessengerThreadParams getMessengerThreadParamsForIntent(Intent intent) {
        return null;
    }
}
