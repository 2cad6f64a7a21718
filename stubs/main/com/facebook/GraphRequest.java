/* Stand-in for the Facebook Android SDK (4.x API), which cannot be had from Maven here; only the members the app calls. */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

/** Graph "me": answers, on the main thread, with the stand-in user of the token. */
public class GraphRequest {
    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken mToken;
    private final GraphJSONObjectCallback mCallback;
    private Bundle mParameters = new Bundle();

    private GraphRequest(AccessToken token, GraphJSONObjectCallback callback) {
        mToken = token;
        mCallback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken token, GraphJSONObjectCallback callback) {
        return new GraphRequest(token, callback);
    }

    public void setParameters(Bundle parameters) {
        mParameters = parameters;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                JSONObject me = new JSONObject();
                try {
                    String id = mToken == null ? null : mToken.getUserId();
                    me.put("id", id);
                    me.put("name", "Stand-in User");
                    me.put("link", "https://facebook.example/" + id);
                } catch (Exception e) {
                }
                mCallback.onCompleted(me, new GraphResponse(me));
            }
        });
    }
}
