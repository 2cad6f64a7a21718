/*
 * Checks which screen the launcher opens in each login state, with every test running against a
 * fresh stub PixerServer. A test may first seed the server with an account, its token and
 * optionally a frame, and put the same user id and token into Preferences. start() then launches
 * FirstScreenActivity, grants its permissions and launches whatever it starts next. One test
 * drives the write-settings branch instead, switching the app-ops mode through Robolectric's
 * shadow and replaying the activity lifecycle.
 */
package com.pelvaro.main.pixer;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.server.Account;
import stubs.server.Frame;
import stubs.server.PixerServer;
import stubs.start.AppDriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FirstScreenActivityTest {
    /**
     * Started fresh before each test and stopped after it, so no account, token or frame carries
     * over between tests.
     */
    private PixerServer server;

    @Before
    public void setUp() throws Exception {
        server = AppDriver.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Runs the launcher with the user allowing the permissions; returns the screen it opens. */
    private Activity start() throws Exception {
        // Launches the screen through the driver rather than Robolectric directly, so the real
        // start sequence runs.
        FirstScreenActivity a = AppDriver.launch(FirstScreenActivity.class);
        AppDriver.allowPermissions(a);
        // Waits up to 15 s, because the launcher decides where to go only after its checks finish.
        Intent next = AppDriver.waitForNextActivity(a, 15000);
        assertNotNull("FirstScreenActivity opened nothing", next);
        // The launcher must close itself after handing off to the next screen.
        assertTrue(a.isFinishing());
        // The activity returned is the next screen, so tests assert on its class.
        return AppDriver.launch(next);
    }

    /**
     * Puts the user on the server the way a past login would, with the account keyed by user id
     * and the token mapped to the account, and stores the same id and token in Preferences so the
     * app starts signed in.
     */
    private void loggedIn(boolean withFrame) {
        Account a = new Account("ann@example.com", "password1", "Ann");
        a.activated = true;
        a.token = "token-ann";
        server.accounts.put(a.userId, a);
        server.tokens.put(a.token, a);
        // Only with a frame owned by this user does the app route to the main screen; without one
        // the route is the new-frame screen.
        if (withFrame) {
            Frame f = new Frame("AA:BB:CC:DD:EE:01");
            f.ownerId = a.userId;
            f.name = "Living room";
            server.frames.put(f.mac, f);
        }
        Preferences.getInstance().setUserId(a.userId);
        Preferences.getInstance().setAccessToken(a.token);
    }

    @Test
    public void nobodyLoggedInLandsOnEntry() throws Exception {
        // The store page cannot be fetched here, so the version check lets the start go on.
        assertEquals(EntryActivity.class, start().getClass());
    }

    @Test
    public void loggedInUserWithFramesLandsOnMain() throws Exception {
        loggedIn(true);
        Activity main = start();
        assertEquals(MainActivity.class, main.getClass());
        // Seeing the frame's name shows that the main screen also loaded the frame list from the
        // server.
        assertTrue(AppDriver.visibleText(main).contains("Living room"));
    }

    @Test
    public void loggedInUserWithoutFramesLandsOnNewFrame() throws Exception {
        loggedIn(false);
        assertEquals(NewFrameActivity.class, start().getClass());
    }

    @Test
    public void networkSettingAllowedInSystemSettingsGoesOn() throws Exception {
        ActivityController<FirstScreenActivity> c = Robolectric.buildActivity(FirstScreenActivity.class).setup();
        FirstScreenActivity a = c.get();
        // MODE_ERRORED makes the write-settings check report that the app may not change system
        // settings.
        writeSettings(a, AppOpsManager.MODE_ERRORED);
        // Taking this intent off the queue leaves the next getNextStartedActivity call for the
        // settings intent.
        shadowOf(a).getNextStartedActivity();   // the permission prompt
        // Only the network setting is refused; the app sends the user to the system's write-settings screen.
        a.onRequestPermissionsResult(2, new String[]{Manifest.permission.CHANGE_NETWORK_STATE}, new int[]{PackageManager.PERMISSION_DENIED});
        // The positive button of the dialog the app shows leads to the system screen; idling the
        // looper runs the posted work before the check.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        // The launcher stays open while the user is away in system settings.
        assertFalse(a.isFinishing());
        // With the mode now allowed, the lifecycle replay lets the launcher pass its check and go
        // on to EntryActivity, since nobody is logged in.
        writeSettings(a, AppOpsManager.MODE_ALLOWED);
        c.pause().stop().restart().start().resume();   // back from the system screen
        assertEquals(EntryActivity.class.getName(), AppDriver.waitForNextActivity(a, 15000).getComponent().getClassName());
    }

    /**
     * Sets the write-settings app-ops mode for this process's uid and the app's package through
     * the shadow AppOpsManager.
     */
    private static void writeSettings(Context c, int mode) {
        shadowOf((AppOpsManager) c.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), c.getPackageName(), mode);
    }

    @Test
    public void expiredTokenLandsOnEntry() throws Exception {
        loggedIn(true);
        // The account and frame stay, but the server no longer recognises the stored token, so the
        // app routes as if logged out.
        server.tokens.clear();
        assertEquals(EntryActivity.class, start().getClass());
    }
}
