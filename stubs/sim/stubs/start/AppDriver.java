/*
 * Stand-in for the phone and its user (harness, not the app), used because the app runs under
 * Robolectric, not on a device: starts the server stand-in and points PixerApi at it, gives the
 * app a fresh process state, answers the permission prompt with Allow, lets time pass until the
 * app starts its next screen, and reads a screen's visible text. Used by StartApp and the tests.
 */
package stubs.start;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvaro.main.pixer.Devices;
import com.pelvaro.main.pixer.NetUtils;
import com.pelvaro.main.pixer.PixerApi;
import com.pelvaro.main.pixer.PixerDataTracker;
import com.pelvaro.main.pixer.Preferences;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.server.PixerServer;

import static org.robolectric.Shadows.shadowOf;

public class AppDriver {

    /**
     * Starts the server stand-in on a free port and points the app at it; also gives the app the
     * state of a newly started process (Robolectric keeps statics from one test to the next).
     */
    public static PixerServer startServer() throws Exception {
        PixerServer s = PixerServer.start(0, null);
        freshProcess();
        PixerApi.setServerUrl(s.url(), null, null);
        return s;
    }

    /** Clears what a new process would not have: the singletons, the frame list and the Wi-Fi name. */
    public static void freshProcess() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        setStatic(Preferences.class, "sInstance", null);
        Preferences.initialize(app);
        PixerApi.pref = Preferences.getInstance();
        setStatic(PixerDataTracker.class, "sInstance", null);
        Devices.mDevices.clear();
        Devices.mEverUpdated = false;
        NetUtils.ssid = null;
    }

    private static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Creates, starts and resumes the activity. */
    public static <T extends Activity> T launch(Class<T> c) {
        return Robolectric.buildActivity(c).setup().get();
    }

    /** Creates, starts and resumes the activity an intent names. */
    @SuppressWarnings("unchecked")
    public static Activity launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(c, intent).setup().get();
    }

    /** The user taps Allow on a pending permission prompt. Returns the permissions granted. */
    public static List<String> allowPermissions(Activity a) {
        ShadowActivity.PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
        if (req == null) {
            return new ArrayList<String>();
        }
        shadowOf(a.getApplication()).grantPermissions(req.requestedPermissions);
        int[] results = new int[req.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        // The prompt itself was started as an activity; it is answered here, not followed.
        Intent prompt = shadowOf(a).peekNextStartedActivity();
        if (prompt != null && prompt.getComponent() == null) {
            shadowOf(a).getNextStartedActivity();
        }
        a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, results);
        return Arrays.asList(req.requestedPermissions);
    }

    /**
     * Lets time pass (main-thread time in steps of 100 ms, while the app's background threads run)
     * until the activity starts another one; returns its intent, or null after timeoutMs.
     */
    public static Intent waitForNextActivity(Activity a, long timeoutMs) throws InterruptedException {
        for (long t = 0; t < timeoutMs; t += 100) {
            Intent i = shadowOf(a).getNextStartedActivity();
            if (i != null) {
                return i;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        return shadowOf(a).getNextStartedActivity();
    }

    /** Lets time pass until done is true (or timeoutMs). */
    public static boolean waitUntil(java.util.function.BooleanSupplier done, long timeoutMs) throws InterruptedException {
        for (long t = 0; t < timeoutMs; t += 100) {
            if (done.getAsBoolean()) {
                return true;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        return done.getAsBoolean();
    }

    /** The text the user sees on the activity: each shown TextView/Button, an empty field's hint in [ ]. */
    public static List<String> visibleText(Activity a) {
        List<String> out = new ArrayList<String>();
        collect(a.getWindow().getDecorView(), out);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        if (d != null && d.isShowing()) {
            out.add("(dialog) " + shadowOf(d).getTitle() + ": " + shadowOf(d).getMessage());
        }
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            if (t.getText().length() > 0) {
                out.add(t.getText().toString());
            } else if (t instanceof EditText && t.getHint() != null) {
                out.add("[" + t.getHint() + "]");
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), out);
            }
        }
    }
}
