/* Stand-in for the Facebook Android SDK (4.x API), which cannot be had from Maven here; only the members the app calls. */
package com.facebook.share;

import android.util.Log;

import com.facebook.FacebookCallback;
import com.facebook.share.model.SharePhotoContent;

/** Photo share: logged only, nothing is posted anywhere. */
public class ShareApi {
    public static void share(SharePhotoContent content, FacebookCallback<?> callback) {
        Log.d("ShareApi", "stand-in share of " + content.getPhotos().size() + " photo(s)");
    }
}
