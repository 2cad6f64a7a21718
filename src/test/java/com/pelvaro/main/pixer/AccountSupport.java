package com.pelvaro.main.pixer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.server.PixerServer;

/** Test support for the account tests: the server stand-in, its mailed codes and waiting. */
final class AccountSupport {
    private AccountSupport() {
    }

    /** Starts the server stand-in and gives the app the state of a new process. */
    static PixerServer startServer() throws Exception {
        PixerServer server = PixerServer.start(0, null);
        setStatic(Preferences.class, "sInstance", null);
        Preferences.initialize(RuntimeEnvironment.getApplication());
        PixerApi.pref = Preferences.getInstance();
        setStatic(PixerDataTracker.class, "sInstance", null);
        Devices.mDevices.clear();
        Devices.mEverUpdated = false;
        PixerApi.setServerUrl(server.url(), null, null);
        return server;
    }

    private static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    static <T extends Activity> T launch(Class<T> c) {
        return Robolectric.buildActivity(c).setup().get();
    }

    @SuppressWarnings("unchecked")
    static Activity launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(c, intent).setup().get();
    }

    /** The user allows the permissions the activity asked for. */
    static void allowPermissions(Activity a) {
        ShadowActivity.PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
        if (req != null) {
            shadowOf(a.getApplication()).grantPermissions(req.requestedPermissions);
            int[] results = new int[req.requestedPermissions.length];
            Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
            a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, results);
        }
    }

    /** Lets time pass until the activity starts another one; its intent, or null. */
    static Intent waitForNextActivity(Activity a, long timeoutMs) throws InterruptedException {
        for (long t = 0; t < timeoutMs; t += 100) {
            Intent i = shadowOf(a).getNextStartedActivity();
            if (i != null && i.getComponent() != null) {
                return i;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        return shadowOf(a).getNextStartedActivity();
    }

    /** Lets time pass (main looper, while background threads run) until done holds. */
    static boolean waitUntil(BooleanSupplier done, long timeoutMs) throws InterruptedException {
        for (long t = 0; t < timeoutMs; t += 100) {
            if (done.getAsBoolean()) {
                return true;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        return done.getAsBoolean();
    }

    /** The last code the server stand-in mailed to email with this subject, read from its log. */
    static String mailedCode(PixerServer server, String email, String subject) {
        String code = null;
        Pattern p = Pattern.compile("mail to " + Pattern.quote(email) + ": " + Pattern.quote(subject) + ": (\\d{6})");
        synchronized (server) {
            for (String line : server.log) {
                Matcher m = p.matcher(line);
                if (m.find()) {
                    code = m.group(1);
                }
            }
        }
        return code;
    }

    static boolean logged(PixerServer server, String text) {
        synchronized (server) {
            for (String line : server.log) {
                if (line.contains(text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * An activated account signed in through the server's own register, verify and login calls,
     * stored in Preferences the way EntryActivity stores a login.
     */
    static void signIn(PixerServer server, String email, String pwd, String name) throws Exception {
        PixerApi.callApi(PixerApi.MEMBER_REGISTER, PixerApi.requestRegister(email, pwd, name));
        PixerApi.callApi("/Verify/Email",
                PixerApi.requestRegisterVerify(email, mailedCode(server, email, "Pixer activation code")));
        JSONObject data = PixerApi.callApi(PixerApi.MEMBER_LOGIN, PixerApi.requestLogin(email, pwd)).getJSONObject("Data");
        Preferences pref = Preferences.getInstance();
        pref.setUserType(1);
        pref.setUserName(data.getString("Name"));
        pref.setAccessToken(data.getString("AccessToken"));
        pref.setUserId(data.getString("UserId"));
    }

    static void tap(Activity a, String text) {
        ArrayList<View> found = new ArrayList<View>();
        a.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    /**
     * A signed-in user who has seen the tutorial starts the app: the launcher, then (with no frame
     * yet) the new-frame screen, skipped, then home.
     */
    static ActivityController<MainActivity> startAtHome() throws Exception {
        Preferences.getInstance().setSkipTutor(true);
        Activity first = launch(FirstScreenActivity.class);
        allowPermissions(first);
        Intent home = waitForNextActivity(first, 15000);
        if (NewFrameActivity.class.getName().equals(home.getComponent().getClassName())) {
            Activity newFrame = launch(home);
            newFrame.findViewById(R.id.pass).performClick();
            home = waitForNextActivity(newFrame, 1000);
        }
        return Robolectric.buildActivity(MainActivity.class, home).setup();
    }

    /** Opens home's drawer; it slides open as frames are drawn. */
    static void openDrawer(MainActivity main) throws Exception {
        tap(main, main.getString(R.string.frames_menu));
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        Canvas frame = new Canvas(Bitmap.createBitmap(drawer.getWidth(), drawer.getHeight(), Bitmap.Config.ARGB_8888));
        if (!waitUntil(() -> {
            main.getWindow().getDecorView().draw(frame);
            return drawer.isDrawerOpen(Gravity.START);
        }, 3000)) {
            throw new AssertionError("drawer stays closed");
        }
    }
}
