/*
 * Drives the account settings screen against a stub server with a signed-in user: renaming,
 * picking and cropping an avatar, and changing the password. Each test starts on the settings
 * screen reached from the home drawer, and checks both what the app stores or shows and what the
 * server records.
 */
package com.pelvaro.main.pixer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import stubs.server.PixerServer;
import stubs.start.AppDriver;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountSettingsActivityTest {
    private PixerServer server;
    private AccountSettingsActivity account;

    @Before
    public void setUp() throws Exception {
        server = AppDriver.startServer();
        AccountSupport.signIn(server, "amy@example.com", "password1", "Amy");
        MainActivity home = AccountSupport.startAtHome().get();
        AccountSupport.openDrawer(home);
        home.findViewById(R.id.head).performClick();
        account = (AccountSettingsActivity) AppDriver.launch(shadowOf(home).getNextStartedActivity());
        // The screen is left with edit clicked once; each test's own click on edit is the second,
        // which the assertions below treat as the save.
        account.findViewById(R.id.edit).performClick();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void editedNameIsSavedToServer() throws Exception {
        ((EditText) account.findViewById(R.id.name)).setText("Amy Lee");
        account.findViewById(R.id.edit).performClick();
        // The new name reaches Preferences only after a delay, so the test waits for it before
        // checking that the server holds it too.
        assertTrue(AppDriver.waitUntil(() -> "Amy Lee".equals(Preferences.getInstance().getUserName()), 10000));
        assertEquals("Amy Lee", server.findAccount("amy@example.com").name);
    }

    /**
     * Writes a solid red w by h PNG to f, the image that the picker or the crop app returns in
     * these tests.
     */
    private static void writePng(File f, int w, int h) throws Exception {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.RED);
        FileOutputStream out = new FileOutputStream(f);
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    @Test
    public void pickedAvatarIsCroppedRoundAndSaved() throws Exception {
        account.findViewById(R.id.head).performClick();
        // The head click opens a chooser, and the actual pick request is wrapped in its
        // EXTRA_INTENT.
        Intent chooser = shadowOf(account).getNextStartedActivity();
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        File picked = new File(account.getCacheDir(), "picked.png");
        writePng(picked, 300, 200);
        // The picked image is 300x200, so the 256-pixel width checked later comes from the crop
        // output and not from the picked file.
        shadowOf(account).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        // The crop app writes its 256x256 result where the app asked.
        Intent crop = shadowOf(account).getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        Uri out = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        writePng(new File(out.getPath()), 256, 256);
        // The crop result carries no data Intent, so the app must read the image from the
        // EXTRA_OUTPUT file it chose.
        shadowOf(account).receiveResult(crop, Activity.RESULT_OK, null);

        account.findViewById(R.id.edit).performClick();
        // The new avatar shows on the home screen's head view as well as in the saved file, which
        // is named after the account email plus _head.png.
        assertEquals(256, ((BitmapDrawable) MainActivity.headView.getBackground()).getBitmap().getWidth());
        Bitmap saved = BitmapFactory.decodeStream(account.openFileInput("amy@example.com_head.png"));
        assertEquals(256, saved.getWidth());
        assertEquals(Color.RED, saved.getPixel(128, 128));
        // Round crop: the centre (128,128) keeps the red, while the corner (0,0) lies about 181
        // pixels from the centre, outside the 128-pixel circle, so it is transparent.
        assertEquals(0, Color.alpha(saved.getPixel(0, 0)));
    }

    @Test
    public void cropThatWroteNothingSavesNoAvatar() throws Exception {
        account.findViewById(R.id.head).performClick();
        Intent chooser = shadowOf(account).getNextStartedActivity();
        File picked = new File(account.getCacheDir(), "picked.png");
        writePng(picked, 300, 200);
        shadowOf(account).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        // The crop app reports success but wrote nothing.
        Intent crop = shadowOf(account).getNextStartedActivity();
        shadowOf(account).receiveResult(crop, Activity.RESULT_OK, null);

        account.findViewById(R.id.edit).performClick();
        // With nothing at the crop output, saving must not create an avatar file.
        assertFalse(new File(account.getFilesDir(), "amy@example.com_head.png").exists());
    }

    private void changePassword(String oldPwd, String newPwd) {
        account.findViewById(R.id.password).performClick();
        // The confirmation always matches the new password, so a mismatch cannot be why a change
        // fails.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) d.findViewById(R.id.old_password)).setText(oldPwd);
        ((EditText) d.findViewById(R.id.new_password)).setText(newPwd);
        ((EditText) d.findViewById(R.id.confirm_password)).setText(newPwd);
        // Cleared before submitting, so the latest toast seen afterwards is this request's reply
        // and not one left over from an earlier change.
        ShadowToast.reset();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void passwordChangeNeedsTheOldPassword() throws Exception {
        changePassword("wrongpass", "password2");
        assertTrue(AppDriver.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null, 10000));
        // A wrong old password is reported with the server's code 101 and message, and the stored
        // password stays unchanged.
        assertEquals(account.getString(R.string.general_request_error, 101, "Incorrect password"), ShadowToast.getTextOfLatestToast());
        assertEquals("password1", server.findAccount("amy@example.com").password);

        changePassword("password1", "password2");
        assertTrue(AppDriver.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null, 10000));
        assertEquals(account.getString(R.string.change_password_success), ShadowToast.getTextOfLatestToast());
        // With the right old password the same flow succeeds and the server keeps the new
        // password.
        assertEquals("password2", server.findAccount("amy@example.com").password);
    }
}
