/*
 * Exercises the Main camera screen in a landscape 640x360 dp configuration with the PhoneCamera
 * shadow, which counts pictures, reports the open camera id and exposes its Camera.Parameters.
 * setUp installs that camera and registers an accelerometer before each test. start() builds the
 * activity, attaches the preview CameraView to the camera and idles the main looper for 100 ms.
 * Tests set the timer in the FieBot_Integration shared preferences before start, press views,
 * advance the looper or sleep, and check saved files, view state and stored preferences. New
 * pictures are found by comparing the picture directory listing before and after a capture.
 */
package com.pelvaro.main.pixer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.SoundPool;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrodor.camera.CameraView;
import com.torrodor.tools.FileManagment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.time.Duration;

import stubs.camera.PhoneCamera;

/** The camera screen Main on the phone-camera stand-in: photo, countdown, timer, mute, flash. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneCamera.class, qualifiers = "w640dp-h360dp-land")
public class MainCameraTest {
	/**
	 * Set by start() and read by click() and the tests, so start() must run before either of them.
	 */
	private Main main;

	@Before
	public void setUp() {
		PhoneCamera.install();
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// The accelerometer is registered with the shadow SensorManager before any activity is
		// built, so the screen can find one when it starts.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
	}

	private Main start() {
		ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
		main = controller.get();
		// Connects the preview surface to the camera shadow. The idle that follows lets the work
		// posted during start-up run.
		PhoneCamera.showSurface((CameraView) main.findViewById(R.id.cameraSurfaceView));
		idle(100);
		return main;
	}

	private static void idle(long ms) {
		// Runs the main-looper tasks due within ms of simulated time. Real time does not pass, so
		// code timed by the wall clock still needs Thread.sleep.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static java.util.List<File> pictures() {
		// listFiles returns null when the directory does not exist, and that case becomes an empty
		// list.
		File[] files = new File(FileManagment.strPictureDir).listFiles();
		java.util.List<File> list = new java.util.ArrayList<File>();
		if (files != null) java.util.Collections.addAll(list, files);
		return list;
	}

	/** The pictures saved since `before` (saving runs off the UI thread). */
	private static java.util.List<File> waitForNewPictures(java.util.List<File> before, int count) throws InterruptedException {
		java.util.List<File> added = new java.util.ArrayList<File>();
		// Saving runs on another thread, so this polls up to 100 times with 50 ms sleeps (about 5
		// s). It stops once at least count new files exist and the last one is non-empty. On
		// timeout it returns what it found, and the caller's size assertion then fails.
		for (int i = 0; i < 100; i++) {
			added = pictures();
			added.removeAll(before);
			if (added.size() >= count && added.get(added.size() - 1).length() > 0) break;
			Thread.sleep(50);
		}
		return added;
	}

	private static boolean isJpeg(File file) throws Exception {
		FileInputStream in = new FileInputStream(file);
		int a = in.read(), b = in.read();
		in.close();
		// A JPEG stream begins with the start-of-image marker bytes FF D8, so the first two bytes
		// are enough to tell.
		return a == 0xFF && b == 0xD8;
	}

	private void click(int id) {
		// performClick returns true only if a click listener ran, so this also asserts that the
		// view is wired to a handler.
		assertTrue(main.findViewById(id).performClick());
	}

	@Test
	public void photoWithoutCountdownIsSavedAndShownAsThumbnail() throws Exception {
		// A timer of 0 makes the shutter fire inside the click, which is why the picture count is
		// 1 right after it.
		RuntimeEnvironment.getApplication().getSharedPreferences("FieBot_Integration", 0).edit().putInt("TimerSecNew", 0).commit();
		start();
		ImageView thumb = (ImageView) main.findViewById(R.id.iv_photo_thumb);
		java.util.List<File> before = pictures();
		click(R.id.iv_camera_capture);
		assertEquals(1, PhoneCamera.current.getPictureCount());
		java.util.List<File> files = waitForNewPictures(before, 1);
		assertEquals(1, files.size());
		assertTrue(files.get(0).getName().endsWith(".jpg"));
		assertTrue(isJpeg(files.get(0)));
		assertNotNull(thumb.getDrawable());
		assertEquals(View.VISIBLE, thumb.getVisibility());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void reopenedScreenShowsTheNewestPhotoAsThumbnail() throws Exception {
		// The second start() must read the thumbnail from files written while no camera screen was
		// open.
		start().finish();
		// photos are named by their time stamp; only the newest is red
		for (int i = 10; i < 40; i++) {
			Bitmap b = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
			b.eraseColor(i == 39 ? Color.RED : Color.BLUE);
			// Each name has the same fixed prefix and a two-digit suffix from 10 to 39, so the
			// names order by i. Only i == 39, the newest, is red.
			try (FileOutputStream out = new FileOutputStream(new File(FileManagment.strPictureDir, "209912312359" + i + "000.jpg"))) {
				b.compress(Bitmap.CompressFormat.JPEG, 90, out);
			}
		}
		start();
		Bitmap thumb = ((BitmapDrawable) ((ImageView) main.findViewById(R.id.iv_photo_thumb)).getDrawable()).getBitmap();
		// getPixel(75, 75) needs a thumbnail bitmap larger than the 60-pixel source. The threshold
		// test instead of equality allows JPEG colour error, and red above 200 shows the newest
		// file was chosen.
		assertTrue(Color.red(thumb.getPixel(75, 75)) > 200);
	}

	private static android.content.SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("FieBot_Integration", 0);
	}

	private static int drawableRes(ImageView view) {
		// Robolectric's drawable shadow records the resource id the drawable was created from,
		// which lets the icon be compared by id.
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void countdownPhotoCountsDownThenShoots() throws Exception {
		prefs().edit().putInt("TimerSecNew", 2).commit();
		start();
		TextView countdown = (TextView) main.findViewById(R.id.remoteCaptureTxt);
		java.util.List<File> before = pictures();
		click(R.id.iv_camera_capture);
		assertEquals(View.VISIBLE, countdown.getVisibility());
		// After 1000 ms of a 2 s countdown the label reads "2" and no picture has been taken. 2000
		// ms more passes the end, so one picture is taken and the label is hidden.
		idle(1000);
		assertEquals("2", countdown.getText().toString());
		assertEquals(0, PhoneCamera.current.getPictureCount());
		idle(2000);
		assertEquals(1, PhoneCamera.current.getPictureCount());
		assertEquals(View.GONE, countdown.getVisibility());
		assertTrue(isJpeg(waitForNewPictures(before, 1).get(0)));
	}

	@Test
	public void secondPressDuringTheCountdownShootsAtOnce() {
		prefs().edit().putInt("TimerSecNew", 2).commit();
		start();
		click(R.id.iv_camera_capture);
		idle(500);
		// A second press during the countdown shoots at once and hides the label. The following
		// 3000 ms confirm that the cancelled countdown takes no second picture.
		click(R.id.iv_camera_capture);
		assertEquals(1, PhoneCamera.current.getPictureCount());
		assertEquals(View.GONE, main.findViewById(R.id.remoteCaptureTxt).getVisibility());
		idle(3000);
		assertEquals(1, PhoneCamera.current.getPictureCount());
	}

	@Test
	public void timerCyclesZeroOneTwoAndIsSaved() {
		prefs().edit().putInt("TimerSecNew", 0).commit();
		start();
		ImageView timer = (ImageView) main.findViewById(R.id.iv_timer);
		// Each press steps the timer 0, 1, 2 and back to 0, stores it under TimerSecNew and shows
		// the matching icon. The -1 default makes a missing key fail the check.
		click(R.id.iv_timer);
		assertEquals(1, prefs().getInt("TimerSecNew", -1));
		assertEquals(R.drawable.allproj_magicwand_time_1, drawableRes(timer));
		click(R.id.iv_timer);
		assertEquals(2, prefs().getInt("TimerSecNew", -1));
		assertEquals(R.drawable.allproj_magicwand_time_2, drawableRes(timer));
		click(R.id.iv_timer);
		assertEquals(0, prefs().getInt("TimerSecNew", -1));
		assertEquals(R.drawable.allproj_magicwand_time_off, drawableRes(timer));
	}

	@Test
	public void muteIsSavedAndSilencesTheShutter() {
		prefs().edit().putInt("TimerSecNew", 0).commit();
		start();
		// Reads the private fields mSoundEffectManage and soundPool by name, so renaming either in
		// the app breaks this test.
		Object sounds = ReflectionHelpers.getField(main, "mSoundEffectManage");
		SoundPool pool = ReflectionHelpers.getField(sounds, "soundPool");
		click(R.id.iv_camera_capture);
		assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.camera_shutter_short));
		shadowOf(pool).clearPlayed();
		click(R.id.iv_volume);
		// Muting stores Shutter_Sound as true and deselects the volume view. The second capture
		// (picture count 2) must then play no shutter sound, which is why the played list was
		// cleared first.
		assertTrue(prefs().getBoolean("Shutter_Sound", false));
		assertFalse(main.findViewById(R.id.iv_volume).isSelected());
		click(R.id.iv_camera_capture);
		assertEquals(2, PhoneCamera.current.getPictureCount());
		assertFalse(shadowOf(pool).wasResourcePlayed(R.raw.camera_shutter_short));
	}

	@Test
	public void switchCameraOpensTheFrontCameraAndHidesTheFlash() {
		start();
		click(R.id.iv_switch_camera);
		// Switching opens camera id 1 and makes the flash view INVISIBLE, which keeps its layout
		// space. Switching back reopens id 0 and shows the flash again.
		assertEquals(1, PhoneCamera.current.getCameraId());
		assertEquals(View.INVISIBLE, main.findViewById(R.id.iv_flashLight).getVisibility());
		click(R.id.iv_switch_camera);
		assertEquals(0, PhoneCamera.current.getCameraId());
		assertEquals(View.VISIBLE, main.findViewById(R.id.iv_flashLight).getVisibility());
	}

	@Test
	public void flashCyclesOnOffAutoIntoTheCamera() {
		start();
		ImageView flash = (ImageView) main.findViewById(R.id.iv_flashLight);
		// Switching twice reopens camera 0, after which the flash mode reads auto. Presses then
		// cycle it through on, off and auto, each mode written into the camera's parameters.
		click(R.id.iv_switch_camera);
		click(R.id.iv_switch_camera);
		Camera.Parameters parameters = PhoneCamera.current.parameters();
		assertEquals("auto", parameters.getFlashMode());
		click(R.id.iv_flashLight);
		assertEquals("on", parameters.getFlashMode());
		assertEquals(R.drawable.allproj_magicwand_flash_on, drawableRes(flash));
		click(R.id.iv_flashLight);
		assertEquals("off", PhoneCamera.current.parameters().getFlashMode());
		click(R.id.iv_flashLight);
		assertEquals("auto", PhoneCamera.current.parameters().getFlashMode());
		assertEquals(R.drawable.allproj_magicwand_flash_auto, drawableRes(flash));
	}

	@Test
	public void videoModeAndPhotoModeSwitch() {
		start();
		ImageView capture = (ImageView) main.findViewById(R.id.iv_camera_capture);
		click(R.id.iv_video);
		assertTrue(main.findViewById(R.id.iv_video).isSelected());
		assertEquals(R.drawable.allproj_magicwand_record, drawableRes(capture));
		assertEquals(View.INVISIBLE, main.findViewById(R.id.iv_face_tracking).getVisibility());
		click(R.id.iv_photo);
		assertTrue(main.findViewById(R.id.iv_photo).isSelected());
		assertEquals(R.drawable.allproj_magicwand_take, drawableRes(capture));
		assertEquals(View.VISIBLE, main.findViewById(R.id.iv_face_tracking).getVisibility());
		// A downward fling on the preview goes to video mode, an upward one back.
		fling(50, 250);
		assertTrue(main.findViewById(R.id.iv_video).isSelected());
		fling(250, 50);
		assertTrue(main.findViewById(R.id.iv_photo).isSelected());
	}

	private void fling(float fromY, float toY) {
		View preview = main.findViewById(R.id.cameraSurfaceView);
		long t = android.os.SystemClock.uptimeMillis();
		// DOWN, MOVE at the midpoint and UP, 10 ms apart on a fixed x of 200, give a 200-pixel
		// vertical move in 20 ms for the gesture detector to read as a fling.
		preview.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 200, fromY, 0));
		preview.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 10, android.view.MotionEvent.ACTION_MOVE, 200, (fromY + toY) / 2, 0));
		preview.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 20, android.view.MotionEvent.ACTION_UP, 200, toY, 0));
	}

	@Test
	public void videoButtonStartsAndStopsARecording() throws InterruptedException {
		// London's offset on 1 January 1970 was an hour more than its raw offset today
		java.util.TimeZone zone = java.util.TimeZone.getDefault();
		java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("Europe/London"));
		try {
			startAndStopARecording();
		} finally {
			java.util.TimeZone.setDefault(zone);
		}
	}

	private void startAndStopARecording() throws InterruptedException {
		start();
		CameraView cameraView = (CameraView) main.findViewById(R.id.cameraSurfaceView);
		click(R.id.iv_video);
		click(R.id.iv_camera_capture);
		click(R.id.iv_record_stop);   // before the delayed start: ignored
		// 600 ms of looper time passes the delayed start of the recording.
		idle(600);
		assertTrue(cameraView.isRecording);
		assertEquals(View.VISIBLE, main.findViewById(R.id.videoLay).getVisibility());
		click(R.id.iv_record_stop);
		assertTrue("a stop in the first two seconds is ignored", cameraView.isRecording);
		// Main times the recording by the wall clock and ignores a stop in the first two seconds.
		Thread.sleep(2100);
		idle(1000);
		// More than 2 s of real time has passed, so the elapsed label must read 00:00:0x but no
		// longer 00:00:00.
		assertTrue(((TextView) main.findViewById(R.id.tv_videoTxt)).getText().toString().startsWith("00:00:0"));
		assertFalse("00:00:00".equals(((TextView) main.findViewById(R.id.tv_videoTxt)).getText().toString()));
		// Past the two-second guard, this stop ends the recording and brings the capture button
		// back.
		click(R.id.iv_record_stop);
		assertFalse(cameraView.isRecording);
		assertEquals(View.GONE, main.findViewById(R.id.videoLay).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.iv_camera_capture).getVisibility());
	}

	@Test
	public void deviceInfoFileIsWritten() throws Exception {
		// The path is read from DeviceInfo's static field and the file is deleted first, so the
		// file found after start() must have been written by this launch.
		File file = new File((String) ReflectionHelpers.getStaticField(com.torrodor.smartphone.DeviceInfo.class, "deviceFilePath"));
		file.delete();
		start();
		assertTrue(file.exists());
		String text = new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8");
		assertTrue(text, text.contains(android.os.Build.MODEL));
	}
}
