package com.pelvaro.main.pixer;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Network helpers: the connectivity check, the current Wi-Fi SSID (kept by MainActivity, without
 * quotes, or null) and reading a reply stream.
 */
public class NetUtils {
    public static String ssid;

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Reads the whole stream as UTF-8 and closes it. */
    public static String readString(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        try {
            while ((n = is.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
        } finally {
            is.close();
        }
        return out.toString("UTF-8");
    }
}
