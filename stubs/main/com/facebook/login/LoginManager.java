/* Stand-in for the Facebook Android SDK (4.x API), which cannot be had from Maven here; only the members the app calls. */
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

/**
 * Login with the stand-in: there is no Facebook app, so a login signs in the fixed stand-in user
 * (id "fb-standin-user") and hands the result, on the main thread, to the callback registered by
 * then.
 */
public class LoginManager {
    public static final String STANDIN_USER_ID = "fb-standin-user";
    public static final String STANDIN_TOKEN = "fb-standin-token";
    private static LoginManager sInstance;
    private FacebookCallback<LoginResult> mCallback;

    public static synchronized LoginManager getInstance() {
        if (sInstance == null) {
            sInstance = new LoginManager();
        }
        return sInstance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        mCallback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        logIn();
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        logIn();
    }

    private void logIn() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AccessToken token = new AccessToken(STANDIN_TOKEN, STANDIN_USER_ID);
                AccessToken.setCurrentAccessToken(token);
                if (mCallback != null) {
                    mCallback.onSuccess(new LoginResult(token));
                }
            }
        });
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
