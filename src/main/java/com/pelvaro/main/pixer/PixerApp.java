/*
 * Runs before any activity to set up the shared Preferences, hand them to PixerApi, and set the
 * server URL from resources.
 */
package com.pelvaro.main.pixer;

import android.support.multidex.MultiDexApplication;
import android.util.Log;

public class PixerApp extends MultiDexApplication {

    private static String TAG = PixerApp.class.getSimpleName();

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");
        Preferences.initialize(this);
        PixerApi.pref = Preferences.getInstance();
        PixerApi.setServerUrl(getString(R.string.server_url), null, null);
    }
}
