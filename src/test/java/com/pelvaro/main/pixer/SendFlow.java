package com.pelvaro.main.pixer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import stubs.server.Account;
import stubs.server.Frame;
import stubs.server.PixerServer;
import stubs.start.AppDriver;

/**
 * Shared set-up for the send tests (not a test): the server stand-in with a signed-in user who owns
 * one frame, the app's frame list synced from it, pictures made by the test, and the steps that
 * the GL thread and the user take in EditActivity.
 */
final class SendFlow {
    static final String MAC = "A0:B1:C2:D3:E4:F5";

    final PixerServer server;
    final Account user;
    final Frame frame;

    SendFlow(boolean frameOnline) throws Exception {
        server = AppDriver.startServer();   // a new install: the app's singletons would outlive the test
        user = new Account("amy@example.com", "secret", "Amy");
        user.activated = true;
        user.token = server.token();
        server.accounts.put(user.userId, user);
        server.tokens.put(user.token, user);
        frame = new Frame(MAC);
        frame.ownerId = user.userId;
        frame.name = "Kitchen";
        frame.online = frameOnline;
        server.frames.put(MAC, frame);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);   // the phone's storage
        Preferences pref = Preferences.getInstance();
        pref.setAccessToken(user.token);
        pref.setUserId(user.userId);
        syncFrames();
    }

    /** The app's own frame-list refresh (DEVICE_ALL_STATUS into Devices). */
    void syncFrames() throws Exception {
        Devices.mDevices.clear();
        Devices.updateFromJSONObject(PixerApi.callApi(PixerApi.DEVICE_ALL_STATUS, PixerApi.requestDeviceStatus()));
    }

    void stop() {
        server.stop();
        Devices.mDevices.clear();
    }

    /**
     * A JPEG photo of w x h, as a camera would leave it: red-to-blue gradient, a yellow top-left and
     * a green bottom-left quarter. (Robolectric's native Bitmap keeps ARGB_8888 bytes in B,G,R,A
     * order, where a phone keeps R,G,B,A; green weighs the same either way.)
     */
    static String makePhoto(File dir, String name, int w, int h) throws Exception {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        Paint p = new Paint();
        p.setShader(new LinearGradient(0, 0, w, h, Color.RED, Color.BLUE, Shader.TileMode.CLAMP));
        c.drawRect(0, 0, w, h, p);
        p.setShader(null);
        p.setColor(Color.YELLOW);
        c.drawRect(0, 0, w / 4, h / 4, p);
        p.setColor(Color.GREEN);
        c.drawRect(0, h * 3 / 4, w / 4, h, p);
        dir.mkdirs();
        File f = new File(dir, name);
        FileOutputStream out = new FileOutputStream(f);
        b.compress(Bitmap.CompressFormat.JPEG, 95, out);
        out.close();
        return f.getPath();
    }

    /** Runs the main looper until the condition holds (background tasks run on their own threads). */
    static void waitUntil(Callable<Boolean> done, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens EditActivity as GridViewActivity does and waits for the photo; the test then plays the
     * GLSurfaceView's thread (surface created, one draw) on the GPU stand-in (stubs.gpu.SoftGpu).
     */
    static EditActivity openEditor(String path, String[] frames) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditActivity.class).putExtra("selectIma", path);
        if (frames != null) {
            intent.putExtra("frameList", frames);
        }
        final EditActivity a = Robolectric.buildActivity(EditActivity.class, intent).setup().get();
        a.onSurfaceCreated(null, null);
        waitUntil(() -> ReflectionHelpers.getField(a, "mPhoto") != null, 20000);
        render(a);
        return a;
    }

    /** One pass of the GL thread's onDrawFrame, then the UI thread's part of it. */
    static void render(EditActivity a) {
        a.onDrawFrame(null);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
