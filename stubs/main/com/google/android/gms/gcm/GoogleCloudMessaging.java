/* Stand-in for Google Play services (base and GCM), which cannot be had from Maven here; only the members the app calls. */
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {
    public static final String INSTANCE_ID_SCOPE = "GCM";
}
