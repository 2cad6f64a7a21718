/* Stand-in for Google Play services (base and GCM), which cannot be had from Maven here; only the members the app calls. */
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
}
