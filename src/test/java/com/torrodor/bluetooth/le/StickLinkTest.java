/*
 * Exercises the BLE link to the stick through a StickStandIn installed on a plain Robolectric
 * Activity. connectLikeConnectScreen scans for the stick's name and connects FiebotClient's dock
 * client, recording every frame handed to its DockMsgAction. searchLikeMainScreen builds a
 * BLEDeviceSearch whose MsgAction records action ids, and the frames the stick received are read
 * back with framesWritten and lastFrame. Every step that goes through the main looper is followed
 * by idle, which moves the looper clock forward, so callbacks land only after it. onTop sets the
 * reported foreground activity, and that decides whether button messages reach the MsgAction.
 */
package com.torrodor.bluetooth.le;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;

import com.torrodor.application.FiebotClient;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.stick.StickStandIn;

/** The stick link as pixer Connect and pixer Main use it: FiebotClient's dock client and BLEDeviceSearch. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class StickLinkTest {
	private Activity activity;
	private StickStandIn stick;
	/**
	 * Frames passed to the dock client's DockMsgAction, in arrival order.
	 */
	private final List<byte[]> dockFrames = new ArrayList<byte[]>();
	/**
	 * Ids passed to the search's MsgAction, in arrival order; the tests assert the exact list.
	 */
	private final List<Integer> actions = new ArrayList<Integer>();

	@Before
	public void setUp() throws Exception {
		// FiebotClient keeps a static instance, and clearing it by reflection makes getInstance
		// build a new client for this test's activity instead of reusing an earlier one.
		Field instance = FiebotClient.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		stick = StickStandIn.install(activity);
		// Messages get through while pixer Main or Connect is reported on top and are dropped for
		// another app, so setUp starts with Main on top.
		onTop("com.pelvaro.main.pixer.Main");
	}

	@After
	public void tearDown() {
		stick.powerOff();
		// Idling after power-off lets the disconnect callbacks run before the next test resets
		// FiebotClient.
		idle(100);
	}

	@Test
	public void dockClientConnectsToTheStickAndCompletesTheHandshake() {
		BLEClient dock = connectLikeConnectScreen();

		assertTrue(dock.isConnect);
		assertTrue(stick.isNotifying());
		// The handshake runs in order: the client first writes SERV_DOCK_CONNECTED, then the dock
		// reports DOCK_SERV_CONNECTED_ACK, then a frame whose first 3 bytes are
		// DOCK_SERV_START_INIT_DONE; bytes after those 3 are not checked.
		assertArrayEquals(BLECommand.SERV_DOCK_CONNECTED, stick.framesWritten().get(0));
		assertArrayEquals(BLECommand.DOCK_SERV_CONNECTED_ACK, dockFrames.get(0));
		assertArrayEquals(BLECommand.DOCK_SERV_START_INIT_DONE, Arrays.copyOf(dockFrames.get(1), 3));
	}

	@Test
	public void stickButtonsReachTheOtherDeviceMsgAction() {
		// Connecting comes first; the search is created afterwards and still receives the button
		// messages of the stick that is already linked.
		connectLikeConnectScreen();
		BLEDeviceSearch search = searchLikeMainScreen();

		stick.pressShutter();
		stick.pressRecord();
		stick.zoomIn();
		stick.zoomInHold();
		stick.zoomOut();
		stick.zoomOutHold();
		stick.zoomRelease();
		stick.irMove();
		stick.userDefine(false);
		stick.userDefine(true);
		// A single idle after all presses delivers the queued notifications in the order they were
		// sent.
		idle(50);

		// Ten presses give ten ids, each one higher than the last, so the order of the presses
		// above must stay in step with this list.
		assertEquals(Arrays.asList(804, 805, 806, 807, 808, 809, 810, 811, 812, 813), actions);
	}

	@Test
	public void versionQueryFillsDVerAndFactoryId() {
		connectLikeConnectScreen();
		BLEDeviceSearch search = searchLikeMainScreen();

		// The query goes out through the search's dock client; the answer fills getDockVer and
		// FID_Dock and is reported as exactly one action.
		search.getDockBLEClient().dockGet_Version();
		idle(50);

		assertEquals(StickStandIn.VERSION, search.getDockVer());
		assertEquals("FD", search.FID_Dock);
		assertEquals(Collections.singletonList(803), actions);
	}

	@Test
	public void dockMoveStopAndOrientationReachTheStick() {
		BLEClient dock = connectLikeConnectScreen();

		dock.dockMoveSingle_PHASE_II_Up(0, 2, 2);
		dock.dockMoveConti_Stop();
		dock.dockSetPhoneOrientation(1);
		dock.dockMoveAuto_FaceTracking((byte) 0x25, 1, 0, 2);
		idle(50);

		List<byte[]> frames = stick.framesWritten();
		int n = frames.size();
		// copyOfRange(3, 6) takes bytes 3 to 5, which must carry the move arguments 0, 2, 2.
		assertArrayEquals(new byte[] { 0, 2, 2 }, Arrays.copyOfRange(stick.lastFrame(BLECommand.SERV_DOCK_MOVE_SINGLE_PHASE_II), 3, 6));
		// Counting from the end: the move frame is fourth from last, the stop frame third from
		// last, and the face-tracking frame last. The orientation frame is found by lastFrame and
		// only its byte 5 is checked.
		assertArrayEquals(stick.lastFrame(BLECommand.SERV_DOCK_MOVE_SINGLE_PHASE_II), frames.get(n - 4));
		assertArrayEquals(stick.lastFrame(BLECommand.SERV_DOCK_MOVE_CONTI_STOP), frames.get(n - 3));
		assertEquals(1, stick.lastFrame(BLECommand.SERV_DOCK_SET_PHONE_ORIENTATION)[5]);
		// The face-tracking arguments follow the 0x05, 0xAF prefix byte for byte.
		assertArrayEquals(new byte[] { 0x05, (byte) 0xAF, 0x25, 1, 0, 2 }, frames.get(n - 1));
	}

	@Test
	public void messagesAreDroppedWhileAnotherAppIsOnTop() {
		connectLikeConnectScreen();
		searchLikeMainScreen();
		// Reporting another package's activity on top after connecting means the shutter press
		// must produce no action at all.
		onTop("com.example.other.Home");

		stick.pressShutter();
		idle(50);

		assertTrue(actions.isEmpty());
	}

	@Test
	public void theConnectScreenOnTopAlsoGetsMessages() {
		connectLikeConnectScreen();
		searchLikeMainScreen();
		onTop("com.pelvaro.main.pixer.Connect");

		stick.pressShutter();
		idle(50);

		assertEquals(Collections.singletonList(804), actions);
	}

	@Test
	public void scanListShowsTheStickAsADock() throws Exception {
		BLEDeviceSearch search = new BLEDeviceSearch(activity);
		assertTrue(search.hasBLE());
		final List<List<BLEDevice>> results = Collections.synchronizedList(new ArrayList<List<BLEDevice>>());
		search.scanLeDevice(new BLEDeviceSearch.ScanLeDeviceCallBack() {
			public void beforeScanLeDevice() {}
			public void scanLeDeviceResult(List<BLEDevice> docks, List<BLEDevice> remotes) {
				// Only non-empty dock lists are recorded, so the loop below stops at the first
				// callback that saw the stick.
				if (!docks.isEmpty()) results.add(new ArrayList<BLEDevice>(docks));
			}
			public void scanState(boolean state) {}
		});
		// Polls at most 40 times, each round moving the main looper 100 ms and sleeping 50 ms of
		// real time. That allows up to 4000 ms of looper time and about 2 s of wall time for a
		// scan result that may arrive from another thread.
		for (int i = 0; i < 40 && results.isEmpty(); i++) {
			idle(100);
			Thread.sleep(50);
		}
		search.stopScanLeDevice();

		// If the loop ran out, results is empty and get(0) throws.
		BLEDevice found = results.get(0).get(0);
		assertEquals(StickStandIn.NAME, found.getName());
		assertEquals(StickStandIn.ADDRESS, found.getId());
		// The type is "1", the same string connectLikeConnectScreen passes to Connect.
		assertEquals("1", found.getType());
	}

	@Test
	public void pickingTheConnectedStickAgainDisconnectsAndForgetsIt() {
		BLEDeviceSearch search = new BLEDeviceSearch(activity);
		search.hasBLE();
		BLEDevice picked = new BLEDevice();
		picked.setId(StickStandIn.ADDRESS);
		final List<Boolean> results = new ArrayList<Boolean>();
		BLEDeviceSearch.ConnectCallBack callBack = new BLEDeviceSearch.ConnectCallBack() {
			public void connectResult(boolean connect) {
				results.add(connect);
			}
		};

		// The first pick connects within 1500 ms of looper time and saves the address under
		// Select_Dock_Address.
		search.connectDock(picked, callBack);
		idle(1500);
		assertTrue(search.isDockConnect());
		assertEquals(StickStandIn.ADDRESS, prefs().getString("Select_Dock_Address", ""));

		// Picking the same connected address again acts as a toggle: it reports false, disconnects
		// the stick and resets the saved address to the empty string.
		search.connectDock(picked, callBack);
		idle(100);

		assertEquals(Arrays.asList(true, false), results);
		assertFalse(search.isDockConnect());
		assertFalse(stick.isConnected());
		assertEquals("", prefs().getString("Select_Dock_Address", ""));
	}

	/** Scans and links the first "Stick-Robot" as pixer Connect does, with a DockMsgAction of its own. */
	private BLEClient connectLikeConnectScreen() {
		// getInstance builds on the instance cleared in setUp, so this client is bound to this
		// test's activity.
		BLEClient dock = FiebotClient.getInstance().getDockClient(activity);
		dock.setDockMsgAction(new BLEClient.DockMsgAction() {
			public void dockUpdate(byte[] data) {
				dockFrames.add(data);
			}
		});
		BluetoothAdapter adapter = ((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		final List<BluetoothDevice> found = new ArrayList<BluetoothDevice>();
		BluetoothAdapter.LeScanCallback scan = new BluetoothAdapter.LeScanCallback() {
			public void onLeScan(BluetoothDevice device, int rssi, byte[] record) {
				// Only devices carrying the stick's name are kept, each once, because a scan can
				// report the same device many times.
				if (StickStandIn.NAME.equals(device.getName()) && !found.contains(device)) found.add(device);
			}
		};
		adapter.startLeScan(scan);
		// 300 ms of looper time lets the scan report; found.get(0) below throws if no device with
		// the stick's name was seen.
		idle(300);
		adapter.stopLeScan(scan);
		dock.Connect(found.get(0), "1");
		// 1500 ms covers connecting and the handshake frames asserted in the first test.
		idle(1500);
		return dock;
	}

	/** What pixer Main does in initBLE and setMsgAction. */
	private BLEDeviceSearch searchLikeMainScreen() {
		BLEDeviceSearch search = new BLEDeviceSearch(activity);
		search.setOtherDeviceMsgAction(new BLEDeviceSearch.MsgAction() {
			public void onAction(int id) {
				actions.add(id);
			}
		});
		return search;
	}

	private void onTop(String className) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(activity.getPackageName(), className);
		// The shadow ActivityManager returns this single task, so its topActivity is the
		// foreground class the code under test sees.
		shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
	}

	private android.content.SharedPreferences prefs() {
		// The same preferences file, opened with mode 0 (MODE_PRIVATE), that holds the saved dock
		// address.
		return activity.getSharedPreferences("FieBot_Integration", 0);
	}

	private static void idle(long ms) {
		// idleFor moves the main looper clock forward by ms and runs everything due by then;
		// anything posted for later stays queued.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}
}
