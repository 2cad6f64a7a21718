package com.pelvaro.main.pixer;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;

/**
 * Run-time permission helpers for the start screen. The answer to a request arrives in the
 * activity's onRequestPermissionsResult.
 */
public class PermissionUtils {

    /** true when every permission in perms is granted. */
    public static boolean checkSelfPermissionArrayinFirstScreen(Activity activity, String[] perms) {
        for (String p : perms) {
            if (ContextCompat.checkSelfPermission(activity, p) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /** Asks for the permissions in perms that are not granted yet, under requestCode. */
    public static void checkPermissionArray(Activity activity, String[] perms, int requestCode) {
        ArrayList<String> missing = new ArrayList<String>();
        for (String p : perms) {
            if (ContextCompat.checkSelfPermission(activity, p) != PackageManager.PERMISSION_GRANTED) {
                missing.add(p);
            }
        }
        if (!missing.isEmpty()) {
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[missing.size()]), requestCode);
        }
    }
}
