/*
 * Stand-in for the native png-jni library (libpng-jni.so, ShareActivity.savePNG), used because the
 * library is not in the project and a JVM cannot load an Android .so. It reports failure, so
 * ShareActivity writes the PNG with its own Java encoder (EditActivity.saveBitmap), as it does on a
 * phone where the native encoder fails.
 *
 * How: a Robolectric shadow, named in src/test/resources/robolectric.properties. Shadowing makes
 * Robolectric instrument ShareActivity, and in instrumented classes it turns
 * System.loadLibrary("png-jni") into a no-op, so the class loads; savePNG answers false. It extends ShadowActivity,
 * the shadow every Activity has, so shadowOf(activity) keeps working.
 */
package stubs.png;

import android.graphics.Bitmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(className = "com.pelvaro.main.pixer.ShareActivity")
public class PngJni extends ShadowActivity {
    @Implementation
    public boolean savePNG(Bitmap bmp, String file) {
        return false;
    }
}
