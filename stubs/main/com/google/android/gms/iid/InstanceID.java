/* Stand-in for Google Play services (base and GCM), which cannot be had from Maven here; only the members the app calls. */
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The app instance's push identity. The stand-in makes one token per install, keeps it in its
 * own preferences and hands it out again, as the real service does until the token is refreshed.
 */
public class InstanceID {
    private final Context mContext;

    private InstanceID(Context context) {
        mContext = context.getApplicationContext();
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    public String getToken(String authorizedEntity, String scope, android.os.Bundle extras) {
        SharedPreferences p = mContext.getSharedPreferences("com.google.android.gms.iid", Context.MODE_PRIVATE);
        String key = authorizedEntity + "|" + scope;
        String token = p.getString(key, null);
        if (token == null) {
            token = "gcm-" + UUID.randomUUID();
            p.edit().putString(key, token).apply();
        }
        return token;
    }
}
