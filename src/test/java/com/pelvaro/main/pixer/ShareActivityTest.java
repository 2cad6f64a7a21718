/*
 * Sends an edited picture by cloud upload to a test server and checks what follows. That covers
 * the stored encoded file and PNG, the slideshow file and the copy in Pictures/pixer!,
 * drag-to-send, posting through social SDKs, the chat-app hand-off and its server log, the retry
 * page after a refused or failed upload, and the tutorial's first-send behaviour. Each test builds
 * the editor from a generated photo, presses Next, and builds ShareActivity from the intent the
 * editor started. openShare stops there, while send also records the expected bytes and presses
 * send; tearDown stops the server.
 */
package com.pelvaro.main.pixer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;

/**
 * Edit -> Share by cloud upload against the server stand-in (the frame is offline, so no LAN push).
 * Started with the intents GridViewActivity and EditActivity send.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareActivityTest {
    private SendFlow flow;
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        flow = new SendFlow(false);
        ctx = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        flow.stop();
    }

    /** A 1600x1200 photo, edited for the one frame and passed on with Next: the ShareActivity. */
    private ShareActivity openShare(String photo) throws Exception {
        String path = SendFlow.makePhoto(new File(ctx.getExternalFilesDir(null), "DCIM"), photo, 1600, 1200);
        EditActivity edit = SendFlow.openEditor(path, new String[]{SendFlow.MAC});
        edit.findViewById(R.id.next).performClick();
        return Robolectric.buildActivity(ShareActivity.class, shadowOf(edit).getNextStartedActivity()).setup().get();
    }

    /** Edits a photo, hands it to ShareActivity and sends it; returns the ShareActivity. */
    private ShareActivity send(byte[][] expected) throws Exception {
        // expected is a one-slot out parameter: slot 0 receives the encoded bytes of the edited
        // picture before it is sent.
        String path = SendFlow.makePhoto(new File(ctx.getExternalFilesDir(null), "DCIM"), "beach.jpg", 2400, 1800);
        EditActivity edit = SendFlow.openEditor(path, new String[]{SendFlow.MAC});
        edit.findViewById(R.id.next).performClick();
        Intent next = shadowOf(edit).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), next.getComponent().getClassName());
        Bitmap picture = ShareActivity.sharebitmap;
        // The 2400x1800 photo comes out at 1872x1404 for the frame, since 2400 × 0.78 = 1872 and
        // 1800 × 0.78 = 1404, which keeps its 4:3 shape.
        assertEquals(1872, picture.getWidth());
        assertEquals(1404, picture.getHeight());
        // Encoded now, because sharebitmap is cleared once a send finishes.
        expected[0] = EditActivity.eternityImage(picture);

        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, next).setup().get();
        share.findViewById(R.id.send_done).performClick();
        return share;
    }

    private String serverLog() {
        // The log is joined while holding the server's monitor, so a thread appending under the
        // same lock cannot change it mid-read.
        synchronized (flow.server) {
            return String.join("\n", flow.server.log);
        }
    }

    private static File[] stored(File dir, final String ext) {
        // listFiles returns null for a missing directory, and that is turned into an empty array
        // so callers can take its length.
        File[] files = dir.listFiles((d, name) -> name.endsWith(ext));
        return files == null ? new File[0] : files;
    }

    @Test
    public void cloudUploadStoresThePictureAndItJoinsTheSlideshow() throws Exception {
        byte[][] expected = new byte[1][];
        final ShareActivity share = send(expected);
        SendFlow.waitUntil(share::isFinishing, 60000);

        Intent home = shadowOf(share).getNextStartedActivity();
        assertEquals("com.pelvaro.main.pixer.UPLOADED", home.getAction());
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        File dir = new File(flow.server.dataDir, "pictures/" + SendFlow.MAC);
        File[] bin = stored(dir, ".bin");
        assertEquals(1, bin.length);
        // The 4-bit picture, 2 pixels a byte; the server checked its CRC32 before storing it.
        assertEquals(1872 * 1404 / 2, bin[0].length());
        assertArrayEquals(expected[0], Files.readAllBytes(bin[0].toPath()));
        assertEquals(1, stored(dir, ".png").length);
        // The PNG (written by the Java encoder, png-jni failing) is image0 of the slideshow ...
        assertTrue(new File(ctx.getFilesDir(), "image0.png").exists());
        // A finished upload leaves no temp_image.png behind; the delete test shows that file
        // exists while a send is pending.
        assertFalse(new File(ctx.getFilesDir(), "temp_image.png").exists());
        // Position 1 points past the one picture now stored.
        assertEquals(1, Preferences.getInstance().getImagePagePosition());
        // ... and is copied to Pictures/pixer!
        File album = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "pixer!");
        assertEquals(1, stored(album, ".png").length);
        assertNull(ShareActivity.sharebitmap);
    }

    @Test
    public void draggingThePictureAwaySendsIt() throws Exception {
        final ShareActivity share = openShare("hill.jpg");
        View picture = share.findViewById(R.id.shareimage);
        // The touch starts at the picture's centre and moves 150 px up with the same timestamp,
        // which counts as dragging it away.
        float x = picture.getWidth() / 2f, y = picture.getHeight() / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        picture.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        picture.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_MOVE, x, y - 150, 0));
        // The slide hint hides and the upload view shows as soon as the move is handled, before
        // the send completes.
        assertEquals(View.INVISIBLE, share.findViewById(R.id.slid).getVisibility());
        assertEquals(View.VISIBLE, share.findViewById(R.id.upload).getVisibility());
        SendFlow.waitUntil(share::isFinishing, 60000);
        assertEquals("com.pelvaro.main.pixer.UPLOADED", shadowOf(share).getNextStartedActivity().getAction());
    }

    @Test
    public void postsTheSentPictureToFacebookAndQzoneThroughTheirSdks() throws Exception {
        final ShareActivity share = openShare("party.jpg");
        share.findViewById(R.id.fb).performClick();   // Facebook login (stand-in user)
        share.findViewById(R.id.qq).performClick();
        share.findViewById(R.id.send_done).performClick();
        SendFlow.waitUntil(share::isFinishing, 60000);

        assertEquals("com.pelvaro.main.pixer.UPLOADED", shadowOf(share).getNextStartedActivity().getAction());
        assertEquals("fb-standin-user", com.facebook.AccessToken.getCurrentAccessToken().getUserId());
        // Each SDK call is detected by its single log line under its tag in Robolectric's
        // ShadowLog.
        assertEquals(1, ShadowLog.getLogsForTag("ShareApi").size());       // the photo went to ShareApi.share
        assertEquals(1, ShadowLog.getLogsForTag("Tencent").size());        // and to Tencent.shareToQzone
    }

    @Test
    public void sharesToWeChatThroughTheChatAppAndLogsWeChat() throws Exception {
        final ShareActivity share = openShare("dog.jpg");
        share.findViewById(R.id.wechat).performClick();
        share.findViewById(R.id.send_done).performClick();
        SendFlow.waitUntil(() -> {   // skips the intents started before (EditActivity's)
            ShadowActivity.IntentForResult r = shadowOf(share).peekNextStartedActivityForResult();
            // Any intent for another package is consumed and polling continues, so the wait stops
            // at the first intent aimed at the chat app.
            if (r != null && !r.intent.getComponent().getPackageName().equals("com.tencent.mm")) {
                shadowOf(share).getNextStartedActivityForResult();
                return false;
            }
            return r != null;
        }, 60000);

        Intent wechat = shadowOf(share).getNextStartedActivityForResult().intent;
        assertEquals("com.tencent.mm", wechat.getComponent().getPackageName());
        // The shared stream is the copy in the pixer! album.
        assertTrue(wechat.getParcelableExtra(Intent.EXTRA_STREAM).toString().contains("pixer!"));
        // Once the result is delivered, the screen must finish and report the social sharing to
        // the server.
        shadowOf(share).receiveResult(wechat, android.app.Activity.RESULT_OK, null);   // back from WeChat
        SendFlow.waitUntil(share::isFinishing, 10000);
        SendFlow.waitUntil(() -> serverLog().contains("socialsharing"), 10000);
        String log = serverLog();
        // The server log must show the chat share as true and the other network as false.
        assertTrue(log, log.contains("\"wechat\":\"true\""));
        assertTrue(log, log.contains("\"weibo\":\"false\""));
    }

    @Test
    public void refusedUploadShowsTheRetryPageAndCloudRetrySends() throws Exception {
        flow.frame.ownerId = "someone@example.com";   // the server no longer lets Amy post there
        byte[][] expected = new byte[1][];
        final ShareActivity share = send(expected);
        SendFlow.waitUntil(() -> share.findViewById(R.id.uploadfail).getVisibility() == View.VISIBLE, 60000);
        // A refusal from the cloud offers no WiFi retry, unlike the LAN tests where the frame was
        // unreachable.
        assertEquals(View.GONE, share.findViewById(R.id.retry_wifi).getVisibility());
        assertEquals(0, stored(new File(flow.server.dataDir, "pictures/" + SendFlow.MAC), ".bin").length);

        // Ownership is restored before the cloud retry, which must then store the same bytes as
        // were encoded before the first attempt.
        flow.frame.ownerId = flow.user.userId;
        share.findViewById(R.id.send_retry_cloud).performClick();
        SendFlow.waitUntil(share::isFinishing, 60000);
        assertEquals("com.pelvaro.main.pixer.UPLOADED", shadowOf(share).getNextStartedActivity().getAction());
        File[] bin = stored(new File(flow.server.dataDir, "pictures/" + SendFlow.MAC), ".bin");
        assertArrayEquals(expected[0], Files.readAllBytes(bin[0].toPath()));
    }

    @Test
    public void deleteOnTheRetryPageDropsThePictureAndGoesHome() throws Exception {
        PixerApi.setServerUrl("http://127.0.0.1:1/index.php", null, null);   // nothing listens: the upload fails
        final ShareActivity share = send(new byte[1][]);
        SendFlow.waitUntil(() -> share.findViewById(R.id.uploadfail).getVisibility() == View.VISIBLE, 60000);
        // The retry page keeps the picture in temp_image.png, and deleting must remove it.
        SendFlow.waitUntil(() -> new File(ctx.getFilesDir(), "temp_image.png").exists(), 10000);

        share.findViewById(R.id.deletedata).performClick();
        assertFalse(new File(ctx.getFilesDir(), "temp_image.png").exists());
        Intent home = shadowOf(share).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // Going home after a delete carries no action, unlike the UPLOADED action of a successful
        // send.
        assertNull(home.getAction());
        assertTrue(share.isFinishing());
    }

    @Test
    public void tutorialShowsForANewUserAndIsSkippedAfterTheFirstSend() throws Exception {
        // For a new user skip is false, so both the editor and share tutorial overlays show.
        Preferences.getInstance().setSkipTutor(false);
        String path = SendFlow.makePhoto(new File(ctx.getExternalFilesDir(null), "DCIM"), "cat.jpg", 1600, 1200);
        EditActivity edit = SendFlow.openEditor(path, new String[]{SendFlow.MAC});
        assertEquals(View.VISIBLE, edit.findViewById(R.id.tutorial_04_messgae).getVisibility());
        edit.findViewById(R.id.next).performClick();
        Intent next = shadowOf(edit).getNextStartedActivity();
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, next).setup().get();
        assertEquals(View.VISIBLE, share.findViewById(R.id.tutorial_05).getVisibility());
        share.findViewById(R.id.send_done).performClick();
        SendFlow.waitUntil(share::isFinishing, 60000);

        // The first send sets skip, so a second editor opens with its tutorial message invisible.
        assertTrue(Preferences.getInstance().getSkipTutor());
        EditActivity again = SendFlow.openEditor(path, new String[]{SendFlow.MAC});
        assertEquals(View.INVISIBLE, again.findViewById(R.id.tutorial_04_messgae).getVisibility());
    }
}
