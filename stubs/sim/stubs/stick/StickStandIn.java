/*
 * Stand-in for the BLE selfie stick "Stick-Robot" (the wand the camera screen drives), used because
 * the tests run on Robolectric with no radio and no stick. It sits on Robolectric's Bluetooth
 * shadows: it advertises under its name to every LE scan, accepts the GATT connection with service
 * ffe0 (ffe1 written by the app, ffe2 notifying, with its 0x2902 descriptor), reads every frame the
 * app writes and answers the connect and version frames the way the stick does, and sends button
 * frames when a test presses them. Frames are BLECommand's 05 AF <cmd> p1 p2 p3.
 */
package stubs.stick;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.torrodor.bluetooth.le.BLECommand;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Use: {@code StickStandIn stick = StickStandIn.install(context);} before the app scans, then idle
 * the main looper (every answer and button frame is posted to it, as a radio delivers them later).
 */
public class StickStandIn {
	public static final String NAME = "Stick-Robot";
	public static final String ADDRESS = "5C:F8:21:A0:00:01";
	public static final UUID SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
	public static final UUID WRITE_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
	public static final UUID NOTIFY_UUID = UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb");
	public static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	/** Factory id and firmware version the stick reports to the version query. */
	public static final byte FACTORY_ID = (byte) 0xFD;
	public static final byte VERSION = 0x12;
	static final long ADVERTISING_INTERVAL_MS = 100;

	private final BluetoothAdapter adapter;
	private final BluetoothDevice device;
	private final Handler radio = new Handler(Looper.getMainLooper());
	private final List<byte[]> written = new ArrayList<byte[]>();
	private BluetoothGatt gatt;
	private BluetoothGattCallback app;
	private BluetoothGattCharacteristic notifyCharacteristic;
	private boolean powered = true, connected, notifying;

	private final Runnable advertising = new Runnable() {
		public void run() {
			if (!powered || connected) return;
			if (adapter.isEnabled()) {
				byte[] record = scanRecord();
				for (BluetoothAdapter.LeScanCallback callback : new ArrayList<BluetoothAdapter.LeScanCallback>(
						shadowOf(adapter).getLeScanCallbacks())) {
					callback.onLeScan(device, -55, record);
				}
			}
			radio.postDelayed(this, ADVERTISING_INTERVAL_MS);
		}
	};

	/** Turns the phone's BLE on and powers the stick up: it advertises until a client connects. */
	public static StickStandIn install(Context context) {
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		shadowOf(adapter).setEnabled(true);
		StickStandIn stick = new StickStandIn(adapter);
		stick.radio.post(stick.advertising);
		return stick;
	}

	private StickStandIn(BluetoothAdapter adapter) {
		this.adapter = adapter;
		this.device = adapter.getRemoteDevice(ADDRESS);
		shadowOf(device).setName(NAME);
		shadowOf(device).setGattConnectionInterceptor(new org.robolectric.shadows.ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
			public void onNewGattConnection(BluetoothGatt newGatt) {
				accept(newGatt);
			}
		});
	}

	public BluetoothDevice device() {
		return device;
	}

	public boolean isConnected() {
		return connected;
	}

	/** True once the app has written ENABLE_NOTIFICATION_VALUE to ffe2's descriptor. */
	public boolean isNotifying() {
		return notifying;
	}

	/** Copies of every frame the app wrote to ffe1, oldest first. */
	public List<byte[]> framesWritten() {
		List<byte[]> copy = new ArrayList<byte[]>();
		for (byte[] frame : written) copy.add(frame.clone());
		return copy;
	}

	/** The last frame written whose head (05 AF cmd) is the head of command, or null. */
	public byte[] lastFrame(byte[] command) {
		for (int i = written.size() - 1; i >= 0; i--) {
			if (sameHead(written.get(i), command)) return written.get(i).clone();
		}
		return null;
	}

	// Buttons of the stick
	public void pressShutter() { send(BLECommand.REMO_SERV_PICTURE_TAKE); }
	public void pressRecord() { send(BLECommand.REMO_SERV_RECORD_EVENT); }
	public void zoomIn() { send(BLECommand.REMO_SERV_ZOOM_IN); }
	public void zoomOut() { send(BLECommand.REMO_SERV_ZOOM_OUT); }
	public void zoomInHold() { send(BLECommand.REMO_SERV_ZOOM_IN_CONT); }
	public void zoomOutHold() { send(BLECommand.REMO_SERV_ZOOM_OUT_CONT); }
	public void zoomRelease() { send(BLECommand.REMO_SERV_ZOOM_CONT_STOP); }
	public void irMove() { send(BLECommand.DOCK_SERV_ANY_IR_MOVE); }
	public void userDefine(boolean longPress) { send(frame(BLECommand.DOCK_SERV_EXT_USER_DEFINE, longPress ? 1 : 0, 0, 0)); }

	/** Switches the stick off: the link drops (the app is told) and it stops advertising. */
	public void powerOff() {
		powered = false;
		radio.removeCallbacks(advertising);
		if (connected && gatt != null) {
			ShadowBluetoothGatt shadowGatt = Shadow.extract(gatt);
			shadowGatt.notifyDisconnection(ADDRESS);
		}
	}

	private void accept(BluetoothGatt newGatt) {
		gatt = newGatt;
		ShadowBluetoothGatt shadowGatt = Shadow.extract(newGatt);
		app = shadowGatt.getGattCallback();
		BluetoothGattService service = new BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic writeCharacteristic = new BluetoothGattCharacteristic(WRITE_UUID,
				BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
				BluetoothGattCharacteristic.PERMISSION_WRITE);
		notifyCharacteristic = new BluetoothGattCharacteristic(NOTIFY_UUID,
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
		notifyCharacteristic.addDescriptor(new BluetoothGattDescriptor(CCCD_UUID,
				BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(writeCharacteristic);
		service.addCharacteristic(notifyCharacteristic);
		shadowGatt.addDiscoverableService(service);
		shadowGatt.allowCharacteristicNotification(writeCharacteristic);
		shadowGatt.allowCharacteristicNotification(notifyCharacteristic);
		shadowGatt.setGattCallback(new Link());
		notifying = false;
		// connectGatt has not returned yet; the link comes up a moment later, as over the air.
		radio.post(new Runnable() {
			public void run() {
				if (!powered || gatt == null) return;
				ShadowBluetoothGatt current = Shadow.extract(gatt);
				current.notifyConnection(ADDRESS);
			}
		});
	}

	/** What the stick answers to one frame, computed from its command byte and parameters. */
	private List<byte[]> answer(byte[] frame) {
		List<byte[]> replies = new ArrayList<byte[]>();
		if (frame.length != 6) return replies;
		if (sameHead(frame, BLECommand.SERV_DOCK_CONNECTED)) {
			replies.add(frame(BLECommand.DOCK_SERV_CONNECTED_ACK, 0, 0, 0));
			replies.add(frame(BLECommand.DOCK_SERV_START_INIT_DONE, 0, 0, 0));
		} else if (sameHead(frame, BLECommand.SERV_DOCK_GET_VERSION)) {
			replies.add(frame(BLECommand.DOCK_SERV_GET_VERSION_DONE, FACTORY_ID, VERSION, 0));
		}
		return replies;
	}

	private void send(final byte[] frame) {
		radio.post(new Runnable() {
			public void run() {
				if (!connected || !notifying) return;
				byte[] value = frame.clone();
				notifyCharacteristic.setValue(value);
				app.onCharacteristicChanged(gatt, notifyCharacteristic, value);
			}
		});
	}

	private static byte[] frame(byte[] command, int p1, int p2, int p3) {
		return new byte[] { command[0], command[1], command[2], (byte) p1, (byte) p2, (byte) p3 };
	}

	private static boolean sameHead(byte[] frame, byte[] command) {
		return frame.length >= 3 && Arrays.equals(Arrays.copyOf(frame, 3), Arrays.copyOf(command, 3));
	}

	private byte[] scanRecord() {
		byte[] name = NAME.getBytes();
		byte[] record = new byte[3 + 2 + name.length];
		record[0] = 2; record[1] = 0x01; record[2] = 0x06; // flags: LE general discoverable, no BR/EDR
		record[3] = (byte) (name.length + 1); record[4] = 0x09; // complete local name
		System.arraycopy(name, 0, record, 5, name.length);
		return record;
	}

	/** The stick's end of the link: sees what the app does on the GATT and passes it the results. */
	private class Link extends BluetoothGattCallback {
		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
			boolean nowConnected = newState == BluetoothProfile.STATE_CONNECTED;
			if (nowConnected == connected) return; // one report per change, as the stack gives
			connected = nowConnected;
			if (!connected) {
				notifying = false;
				if (powered) radio.postDelayed(advertising, ADVERTISING_INTERVAL_MS);
			}
			app.onConnectionStateChange(g, status, newState);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status) {
			app.onServicesDiscovered(g, status);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
			if (descriptor.getCharacteristic().getUuid().equals(NOTIFY_UUID)) {
				notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			}
			app.onDescriptorWrite(g, descriptor, status);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
			byte[] frame = characteristic.getValue().clone();
			written.add(frame);
			app.onCharacteristicWrite(g, characteristic, status);
			for (byte[] reply : answer(frame)) send(reply);
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
			app.onCharacteristicRead(g, characteristic, status);
		}
	}
}
