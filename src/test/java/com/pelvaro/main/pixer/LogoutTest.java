package com.pelvaro.main.pixer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.server.PixerServer;

/** Log out from MainActivity's drawer and from NewFrameActivity. */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {
    private PixerServer server;

    @Before
    public void setUp() throws Exception {
        server = AccountSupport.startServer();
        AccountSupport.signIn(server, "amy@example.com", "password1", "Amy");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void confirmAndLandOnEntry(Activity a) throws Exception {
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent next = AccountSupport.waitForNextActivity(a, 10000);
        assertEquals(EntryActivity.class.getName(), next.getComponent().getClassName());
        assertNull(Preferences.getInstance().getAccessToken());
        assertNull(server.findAccount("amy@example.com").token);
    }

    @Test
    public void logoutFromNewFrame() throws Exception {
        NewFrameActivity a = AccountSupport.launch(NewFrameActivity.class);
        EntryRegisterTest.tap(a, a.getString(R.string.frames_logout));
        confirmAndLandOnEntry(a);
    }

    @Test
    public void logoutFromMainDrawer() throws Exception {
        Preferences.getInstance().setSkipTutor(true);
        MainActivity a = AccountSupport.launch(MainActivity.class);
        EntryRegisterTest.tap(a, a.getString(R.string.frames_menu));
        // The drawer slides open as frames are drawn.
        DrawerLayout drawer = a.findViewById(R.id.drawer_layout);
        Canvas frame = new Canvas(Bitmap.createBitmap(drawer.getWidth(), drawer.getHeight(), Bitmap.Config.ARGB_8888));
        assertTrue(AccountSupport.waitUntil(() -> {
            a.getWindow().getDecorView().draw(frame);
            return drawer.isDrawerOpen(Gravity.START);
        }, 3000));
        EntryRegisterTest.tap(a, a.getString(R.string.frames_logout));
        confirmAndLandOnEntry(a);
    }
}
