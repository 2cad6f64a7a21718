/*
 * Robolectric tests of the selfie stick on a landscape screen, with PhoneCamera shadowing the
 * camera and StickStandIn playing the Bluetooth stick and recording every frame the app writes to
 * it. openFromConnect sets Connect on top, builds it, and advances 2.5 s so it finds and links the
 * stick and starts Main; it then builds Main from that intent, sets it on top and shows its camera
 * surface. The tests press the stick's keys, feed detected faces or accelerometer events, and
 * check the camera's pictures, zoom and recording together with the frames sent to the dock. setUp
 * clears the FiebotClient singleton and stores the product and timer preferences before any
 * activity exists; tearDown powers the stick off.
 */
package com.pelvaro.main.pixer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;

import com.torrodor.application.FiebotClient;
import com.torrodor.bluetooth.le.BLECommand;
import com.torrodor.camera.CameraView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import stubs.camera.PhoneCamera;
import stubs.stick.StickStandIn;

/** The selfie stick: Connect links it and opens Main, whose buttons, zoom and face tracking then use it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneCamera.class, qualifiers = "w640dp-h360dp-land")
public class SelfieStickTest {
	/**
	 * Installed fresh in setUp and powered off in tearDown.
	 */
	private StickStandIn stick;
	private Context app;
	/**
	 * Set by openFromConnect, so cameraView, drawScreen and faces work only after it has run.
	 */
	private Main main;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// The static client would otherwise carry one test's link into the next.
		ReflectionHelpers.setStaticField(FiebotClient.class, "instance", null);
		PhoneCamera.install();
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		// Without a registered accelerometer getDefaultSensor returns null, and the orientation
		// test has no sensor to drive.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		// MainActivity.onSelfieClick saves this product before it opens Connect.
		app.getSharedPreferences("ALLProj", 0).edit().putString("ChoiceProduct", "Stick-Agan").commit();
		// A zero timer lets a picture be taken at once, and the shutter test overrides it with 2.
		app.getSharedPreferences("FieBot_Integration", 0).edit().putInt("TimerSecNew", 0).commit();
		stick = StickStandIn.install(app);
	}

	@After
	public void tearDown() {
		// The stick is powered off first, then 100 ms of simulated time let the app handle the
		// disconnect before the next test.
		stick.powerOff();
		idle(100);
	}

	private static void idle(long ms) {
		// Advances simulated time only; waits measured on the wall clock need Thread.sleep
		// instead.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** The launcher keeps the shown screen on top of the task; Robolectric keeps no task list. */
	private void onTop(Class<?> activity) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(app, activity);
		// Replaces the whole task list with one task whose top activity is the given class.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
	}

	/** Connect finds and links the stick and starts Main, which is then shown with its camera. */
	private Main openFromConnect() {
		return openFromConnect(new Intent(app, Connect.class));
	}

	private Main openFromConnect(Intent intent) {
		onTop(Connect.class);
		Connect connect = Robolectric.buildActivity(Connect.class, intent).setup().get();
		// 2.5 s of simulated time cover Connect's scan, the link and the start of Main.
		idle(2500);
		Intent next = shadowOf(connect).getNextStartedActivity();
		assertNotNull(next);
		assertEquals(Main.class.getName(), next.getComponent().getClassName());
		// Connect finishes itself once it starts Main.
		assertTrue(connect.isFinishing());
		onTop(Main.class);
		main = Robolectric.buildActivity(Main.class, next).setup().get();
		// The camera preview only starts once the camera surface is shown.
		PhoneCamera.showSurface((CameraView) main.findViewById(R.id.cameraSurfaceView));
		idle(100);
		return main;
	}

	private CameraView cameraView() {
		return (CameraView) main.findViewById(R.id.cameraSurfaceView);
	}

	private void drawScreen() {
		View decor = main.getWindow().getDecorView();
		// Draws the whole window into a bitmap of its own size, so code that runs in the draw pass
		// runs as on a screen.
		decor.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)));
	}

	private void faces(android.hardware.Camera.Face... faces) {
		// Faces are reported first and the screen drawn afterwards, so the draw pass and the work
		// it posts see the new faces.
		PhoneCamera.current.detectFaces(faces);
		drawScreen();
		idle(50);
	}

	@Test
	public void selfieButtonLeadsThroughConnectToTheCamera() throws Exception {
		FramesWorld home = new FramesWorld();
		try {
			// Gives the account one frame, which is synced into the app before home is built.
			home.frame("Pixer_00:11:22:33:44:55_01", "Kitchen", home.me);
			home.syncFrames();
			Preferences.getInstance().setSelfieStatus(true);
			// Clearing the product first proves that the selfie click itself writes "Stick-Agan".
			app.getSharedPreferences("ALLProj", 0).edit().clear().commit();
			MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
			a.findViewById(R.id.g_plus_selfie).performClick();
			assertEquals("Stick-Agan", app.getSharedPreferences("ALLProj", 0).getString("ChoiceProduct", ""));
			Intent connect = shadowOf(a).getNextStartedActivity();
			assertEquals(Connect.class.getName(), connect.getComponent().getClassName());
			openFromConnect(connect);
		} finally {
			home.stop();
		}
		assertTrue(stick.isConnected());
		// The first frame the app writes once linked must be the dock-connected command.
		assertArrayEquals(BLECommand.SERV_DOCK_CONNECTED, stick.framesWritten().get(0));
		assertEquals(StickStandIn.ADDRESS, app.getSharedPreferences("FieBot_Integration", 0).getString("Select_Dock_Address", ""));
		assertTrue(main.findViewById(R.id.iv_bt).isSelected());
		assertTrue(PhoneCamera.current.isPreviewing());
		// Main asks the stick for its firmware, which goes into device.txt.
		java.io.File file = new java.io.File((String) ReflectionHelpers.getStaticField(com.torrodor.smartphone.DeviceInfo.class, "deviceFilePath"));
		String text = new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8");
		assertTrue(text, text.contains("FID_Dock:FD\nD_Ver:18\n"));
	}

	@Test
	public void connectScansAgainWhenTheUserComesBack() {
		onTop(Connect.class);
		ActivityController<Connect> connect = Robolectric.buildActivity(Connect.class, new Intent(app, Connect.class)).setup();
		// Leaving before the 2.5 s pass means the first scan never starts Main.
		connect.pause().stop();   // the user leaves before the scan starts
		idle(2500);
		// Coming back must start a new scan, which links the stick and starts Main within another
		// 2.5 s.
		connect.restart().start().resume();
		idle(2500);
		Intent next = shadowOf(connect.get()).getNextStartedActivity();
		assertNotNull(next);
		assertEquals(Main.class.getName(), next.getComponent().getClassName());
		assertTrue(stick.isConnected());
	}

	@Test
	public void stickShutterTakesAPhotoAtOnce() {
		// Even with a 2 s timer, the stick's shutter must take its picture within 50 ms.
		app.getSharedPreferences("FieBot_Integration", 0).edit().putInt("TimerSecNew", 2).commit();
		openFromConnect();
		stick.pressShutter();
		idle(50);
		assertEquals(1, PhoneCamera.current.getPictureCount());
		// In video mode the shutter only brings back photo mode.
		main.findViewById(R.id.iv_video).performClick();
		stick.pressShutter();
		idle(50);
		assertEquals(1, PhoneCamera.current.getPictureCount());
		assertTrue(main.findViewById(R.id.iv_photo).isSelected());
	}

	@Test
	public void stickRecordStartsAndStopsARecording() throws InterruptedException {
		openFromConnect();
		stick.pressRecord();
		// 600 ms of simulated time let the recording start.
		idle(600);
		assertTrue(cameraView().isRecording);
		assertTrue(main.findViewById(R.id.iv_video).isSelected());
		// Main ignores a stop in the first two seconds of a recording (wall clock).
		Thread.sleep(2100);
		stick.pressRecord();
		idle(50);
		assertFalse(cameraView().isRecording);
		assertTrue(main.findViewById(R.id.iv_photo).isSelected());
	}

	@Test
	public void stickZoomKeysZoomTheCamera() throws InterruptedException {
		openFromConnect();
		stick.zoomIn();
		idle(50);
		// One short zoom-in press goes from the starting zoom to 3.
		assertEquals(3, PhoneCamera.current.parameters().getZoom());
		stick.zoomInHold();
		idle(50);
		// Real time passes while the key is held, so the zoom steps up more than once before the
		// release.
		Thread.sleep(300);
		stick.zoomRelease();
		idle(50);
		Thread.sleep(100);
		int held = PhoneCamera.current.parameters().getZoom();
		// The hold must have gone past the 3 of a single press.
		assertTrue("zoom " + held, held > 3);
		stick.zoomOut();
		idle(50);
		// A short zoom-out press takes the zoom down 3 steps again.
		assertEquals(held - 3, PhoneCamera.current.parameters().getZoom());
	}

	@Test
	public void faceTrackingMovesTheDockUntilTheFaceIsCentredThenShoots() {
		openFromConnect();
		// With the stick linked, tracking starts by itself after a second.
		idle(1800);
		assertTrue(main.findViewById(R.id.iv_face_tracking).isSelected());
		int before = stick.framesWritten().size();
		// Camera.Face coordinates run from -1000 to 1000, so this face's centre is at (500, -200),
		// well off the screen's centre.
		faces(PhoneCamera.face(400, -300, 600, -100));
		byte[] move = stick.framesWritten().get(stick.framesWritten().size() - 1);
		// The off-centre face must make the app write at least one frame, and the last one is
		// checked as a move command.
		assertTrue(stick.framesWritten().size() > before);
		assertEquals(0x05, move[0]);
		assertTrue("command " + move[2], move[2] >= 37 && move[2] <= 40);
		assertArrayEquals(new byte[] { 0, 2, 1 }, Arrays.copyOfRange(move, 3, 6));
		// This face's centre is at (0, -200), horizontally centred, so the dock must stop.
		faces(PhoneCamera.face(-100, -300, 100, -100));
		byte[] last = stick.framesWritten().get(stick.framesWritten().size() - 1);
		// The last frame written must equal the stick's own stop-moving frame.
		assertArrayEquals(stick.lastFrame(BLECommand.SERV_DOCK_MOVE_CONTI_STOP), last);
		assertEquals(0, PhoneCamera.current.getPictureCount());
		// No picture yet when the dock stops; one is taken within the next 1.5 s.
		idle(1500);
		assertEquals(1, PhoneCamera.current.getPictureCount());
	}

	@Test
	public void phoneOrientationIsSentToTheDock() throws Exception {
		openFromConnect();
		// The landscape screen on a portrait-natural phone: display rotation 90, UI at 270.
		assertEquals(0, stick.lastFrame(BLECommand.SERV_DOCK_SET_PHONE_ORIENTATION)[5]);
		// The phone turns a quarter: gravity along x, the UI turns to 180.
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		ShadowSensorManager shadow = shadowOf(sensors);
		// Gravity of 9.8 along x stands for the phone turned a quarter from the start.
		SensorEvent event = SensorEventBuilder.newBuilder(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), new float[] { 9.8f, 0f, 0f }).build();
		shadow.sendSensorEventToListeners(event);
		idle(50);
		// The orientation byte sent to the dock goes from 0 to 1 after the turn.
		assertEquals(1, stick.lastFrame(BLECommand.SERV_DOCK_SET_PHONE_ORIENTATION)[5]);
	}
}
