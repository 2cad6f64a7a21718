/*
 * Checks that logging out from either of two screens, after a confirmation dialog, returns to
 * EntryActivity and clears the access token both in the app's Preferences and on the in-process
 * PixerServer. setUp starts the server and signs an account in before each test, and tearDown
 * stops it, so every test begins signed in.
 */
package com.pelvaro.main.pixer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.server.PixerServer;
import stubs.start.AppDriver;

/** Log out from MainActivity's drawer and from NewFrameActivity. */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {
    private PixerServer server;

    @Before
    public void setUp() throws Exception {
        server = AppDriver.startServer();
        AccountSupport.signIn(server, "amy@example.com", "password1", "Amy");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Shared ending of both tests. It presses the positive button of the newest AlertDialog and
     * waits up to 10 s for the next activity. It then asserts that the activity is EntryActivity
     * and that neither the local preferences nor the server account still hold a token.
     */
    private void confirmAndLandOnEntry(Activity a) throws Exception {
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent next = AppDriver.waitForNextActivity(a, 10000);
        assertEquals(EntryActivity.class.getName(), next.getComponent().getClassName());
        assertNull(Preferences.getInstance().getAccessToken());
        assertNull(server.findAccount("amy@example.com").token);
    }

    @Test
    public void logoutFromNewFrame() throws Exception {
        Activity newFrame = AccountSupport.startFromFirstScreen();
        FramesWorld.click(newFrame, newFrame.getString(R.string.frames_logout));
        confirmAndLandOnEntry(newFrame);
    }

    @Test
    public void logoutFromMainDrawer() throws Exception {
        MainActivity main = AccountSupport.startAtHome().get();
        AccountSupport.openDrawer(main);
        FramesWorld.click(main, main.getString(R.string.frames_logout));
        confirmAndLandOnEntry(main);
    }
}
