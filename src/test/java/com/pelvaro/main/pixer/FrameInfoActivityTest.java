/*
 * Tests the frame detail screen against a FramesWorld in which Ann owns the "Kitchen" frame and
 * shares it with her friend Bob. The app's device list is synced from the server before each test.
 * open() starts the screen for that frame and waits for Bob to appear in the share list. Helpers
 * open the icon dialog and confirm it. Tests edit the name, favourite flag and icon, then check
 * the server's Frame, Devices.mDevices, the saved head PNG and the server log, and also cover a
 * friend's frame, share permission, share removal and unpairing.
 */
package com.pelvaro.main.pixer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ToggleButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

import stubs.server.Account;
import stubs.server.Frame;
import stubs.start.AppDriver;

import static com.pelvaro.main.pixer.FramesWorld.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FrameInfoActivityTest {
    /**
     * The same string is the server's frame key, the MAC_ADDRESS extra, the Devices key and the
     * prefix of the saved icon file.
     */
    private static final String MAC = "Pixer_00:11:22:33:44:55_01";
    private FramesWorld w;
    private Account bob;
    private Frame frame;

    @Before
    public void setUp() throws Exception {
        w = new FramesWorld();
        bob = w.account("bob@example.com", "Bob");
        w.befriend(w.me, bob);
        frame = w.frame(MAC, "Kitchen", w.me);
        // The eye-toggle test shows true as the checked state and false after switching Bob to
        // view only.
        frame.shares.put(bob.userId, true);
        // Must run after the server records are made, because the screen reads the frame from
        // Devices, which this sync fills.
        w.syncFrames();
    }

    @After
    public void tearDown() {
        w.stop();
    }

    private FrameInfoActivity open() throws Exception {
        final FrameInfoActivity a = Robolectric.buildActivity(FrameInfoActivity.class,
                new Intent().putExtra("MAC_ADDRESS", MAC)).setup().get();
        final ListView list = a.findViewById(R.id.list_view);
        // The share list fills in the background, so the helper polls for up to 10 s until exactly
        // one row is there.
        waitFor("share list", () -> list.getAdapter().getCount() == 1, 10000);
        // Each adapter item is the friend's display name.
        assertEquals("Bob", list.getAdapter().getItem(0));
        return a;
    }

    private PixerIconDialog iconDialog(Activity a) {
        // Tapping the head opens the icon dialog; idling the looper lets the fragment transaction
        // finish before the lookup by tag.
        a.findViewById(R.id.head).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Returns null when no fragment has that tag, for example when the tap opened nothing.
        return (PixerIconDialog) a.getFragmentManager().findFragmentByTag("pixer_icon_dialog");
    }

    private void done(DialogFragment d) {
        ((AlertDialog) d.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void renameFavouriteAndBuiltInIconAreSavedAndUploaded() throws Exception {
        FrameInfoActivity a = open();
        ToggleButton edit = a.findViewById(R.id.edit);
        edit.performClick();                                    // edit mode
        ((EditText) a.findViewById(R.id.name)).setText("Hall");
        // Toggles the frame into Ann's favourites.
        a.findViewById(R.id.favorite).performClick();
        PixerIconDialog d = iconDialog(a);
        // Picks the built-in "tv" icon from the dialog.
        d.getDialog().findViewById(R.id.tv).performClick();
        done(d);
        edit.performClick();                                    // save

        // Waits for all three results of saving: the server name, Ann in the server's favourite
        // list, and the renamed local Devices entry.
        waitFor("saved", () -> "Hall".equals(frame.name) && frame.favoriteOf.contains(w.me.userId)
                && "Hall".equals(Devices.mDevices.get(MAC).name), 10000);
        assertTrue(Devices.mDevices.get(MAC).isFavorite);
        // The chosen icon is written to the files directory as "<MAC>_head.png".
        assertTrue(new File(a.getFilesDir(), MAC + "_head.png").length() > 0);
        // Log lines read "<path> -> <status>", so this waits for a successful head-image upload.
        waitFor("icon upload", () -> w.server.log.stream().anyMatch(l -> l.startsWith("/Member/UploadPhotoFrameHeadImage -> 200")), 10000);
    }

    @Test
    public void customIconIsCroppedSavedAndUploaded() throws Exception {
        FrameInfoActivity a = open();
        ((ToggleButton) a.findViewById(R.id.edit)).performClick();
        PixerIconDialog d = iconDialog(a);
        d.getDialog().findViewById(R.id.custom_bg).performClick();
        // The custom-icon button starts a chooser for a result.
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, pick.getAction());
        // the gallery returns a picture
        File picked = new File(a.getCacheDir(), "picked.png");
        // A 300x200 red PNG written to the cache is handed back to the dialog as the gallery
        // result for request code 1.
        Bitmap src = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        src.eraseColor(Color.RED);
        try (FileOutputStream o = new FileOutputStream(picked)) {
            src.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        d.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // After a picked picture the dialog starts a crop request for a result.
        Intent crop = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The crop is asked for output 256 pixels wide.
        assertEquals(256, crop.getIntExtra("outputX", 0));
        // the crop screen writes its 256x256 result where it was told
        Uri out = crop.getParcelableExtra("output");
        // The crop screen itself never runs here, so the test writes a 256x256 blue PNG to the
        // output path the dialog gave.
        Bitmap cropped = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        cropped.eraseColor(Color.BLUE);
        try (FileOutputStream o = new FileOutputStream(new File(out.getPath()))) {
            cropped.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        // Request code 2 reports the crop done; the data is null because the result is read from
        // the output file.
        d.onActivityResult(2, Activity.RESULT_OK, null);
        done(d);
        ((ToggleButton) a.findViewById(R.id.edit)).performClick();

        assertTrue(new File(a.getFilesDir(), MAC + "_head.png").length() > 0);
        // A width of 256 shows that the cropped file was used rather than the 300-wide picked
        // picture.
        assertEquals(256, Devices.mDevices.get(MAC).icon.getWidth());
        waitFor("icon upload", () -> w.server.log.stream().anyMatch(l -> l.startsWith("/Member/UploadPhotoFrameHeadImage -> 200")), 10000);
    }

    @Test
    public void friendsFrameShowsItsOwner() throws Exception {
        // This frame belongs to Bob and is shared with Ann, so Ann sees it as a friend's frame.
        Frame hers = w.frame("Pixer_00:11:22:33:44:77_01", "Bob's hall", bob);
        hers.shares.put(w.me.userId, true);
        w.syncFrames();
        FrameInfoActivity a = Robolectric.buildActivity(FrameInfoActivity.class,
                new Intent().putExtra("MAC_ADDRESS", hers.mac)).setup().get();
        // The owner field shows the owner's user id.
        assertEquals(bob.userId, ((android.widget.TextView) a.findViewById(R.id.owner)).getText().toString());
        assertEquals("Bob's hall", ((EditText) a.findViewById(R.id.name)).getText().toString());
        // The unpair button is absent from a frame Ann does not own.
        assertTrue(a.findViewById(R.id.reset) == null);
        // The wait result is ignored: this gives any server reply up to 3 s to produce a toast,
        // and the next line requires that none came.
        AppDriver.waitUntil(() -> FramesWorld.lastToast() != null, 3000);   // time for any reply
        assertNull(FramesWorld.lastToast());
    }

    @Test
    public void shareListPermissionRemoveAndUnpair() throws Exception {
        final FrameInfoActivity a = open();
        ((ToggleButton) a.findViewById(R.id.edit)).performClick();
        final ListView list = a.findViewById(R.id.list_view);
        // A row view built straight from the adapter carries the eye toggle that sets Bob's
        // permission.
        ToggleButton eye = list.getAdapter().getView(0, null, list).findViewById(R.id.eye);
        assertTrue(eye.isChecked());
        eye.performClick();                                     // view only
        // Switching to view only must reach the server as a FALSE share flag for Bob.
        waitFor("permission", () -> Boolean.FALSE.equals(frame.shares.get(bob.userId)), 10000);

        // Deleting a share asks for confirmation before it is sent.
        list.getAdapter().getView(0, null, list).findViewById(R.id.delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits until the server share is gone and the screen's list is empty.
        waitFor("friend removed", () -> frame.shares.isEmpty() && list.getAdapter().getCount() == 0, 10000);
        // Removing a share also sends Bob a notice titled "Frame removed".
        assertTrue(w.server.notices.stream().anyMatch(n -> n.userId.equals(bob.userId) && n.title.equals("Frame removed")));

        // After the confirmed unpair the screen closes and the frame is gone from both the server
        // and Devices.
        a.findViewById(R.id.reset).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("unpaired", a::isFinishing, 10000);
        assertNull(w.server.frames.get(MAC));
        assertFalse(Devices.mDevices.containsKey(MAC));
    }
}
