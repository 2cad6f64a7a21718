/*
 * Coordinates Bluetooth LE discovery and connection for two roles, a dock and a remote, each
 * served by a BLEClient obtained once in the constructor. hasBLE must run first: it creates the
 * adapter and the seen-device list, and the scan and connect methods use both without null checks.
 * A scan fills dockDataList and remoteDataList through leScanCallback and a LeScanLoop thread, and
 * reports through ScanLeDeviceCallBack. Connecting stops the scan, calls Connect on the chosen
 * client and can save the address in shared preferences. Automatic reconnection runs as Runnables
 * posted on scanHandler, which closeDeviceHandler cancels.
 */
package com.torrodor.bluetooth.le;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;

import com.torrodor.application.FiebotClient;
import com.torrodor.lib.DebugLog;
import com.torrodor.lib.Utils;

import java.util.ArrayList;
import java.util.List;

public class BLEDeviceSearch {
	/**
	 * Advertised names for each device family, grouped by role in the two arrays below.
	 */
	public static final String F_DOCK_NAME = "FieBot-Dock";
	public static final String F_REMOTE_NAME = "FieBot-Rmt";

	public static final String G_DOCK_NAME = "Genie-Dock";
	public static final String G_REMOTE_NAME = "Genie-Rmt";

	public static final String G2_DOCK_NAME = "GenieIR-Dock";
	public static final String G2_REMOTE_NAME = "";

	public static final String U2_DOCK_NAME = "Genie-AFu2";
	public static final String U2_REMOTE_NAME = "";

	// Gimbal
	public static final String GIMBAL_DOCK_NAME = "Gimbal-Dock";
	public static final String GIMBAL_REMOTE_NAME = "Gimbal-Remote";

	public static final String AFU_DOCK_NAME = "A-Fu";

	//Magic wand
	public static final String MAGIC_WAND_NAME ="Stick-Robot";

	/**
	 * The dock group has seven entries, including AFU_DOCK_NAME and MAGIC_WAND_NAME. The remote
	 * group has three entries and leaves out the two families whose remote constant is empty.
	 */
	public static final String Dock_Name[] = {F_DOCK_NAME, G_DOCK_NAME, G2_DOCK_NAME, U2_DOCK_NAME, GIMBAL_DOCK_NAME, AFU_DOCK_NAME , MAGIC_WAND_NAME};
	public static final String Remote_Name[] = {F_REMOTE_NAME, G_REMOTE_NAME, GIMBAL_REMOTE_NAME };

	/**
	 * Integer message ids. MsgAction.onAction receives only an int, so a listener can tell these
	 * apart by value alone, and every value here must stay distinct from the others.
	 */
	public static final int REMO_CONNECTED_ACK = 100;

	public static final int REMO_ISP_REQ = 91;
	public static final int REMO_ISP_HAVE_UPDATE = 90;
	public static final int DOCK_TILT_CORRECTION_DONE = 200;
	public static final int DOCK_ACUATION_DONE = 210;
	public static final int DOCK_ISP_HAVE_UPDATE = 220;
	public static final int DOCK_ISP_REQ = 230;

	public static final int DOCK_ISP_START_ACK = 240;
	public static final int DOCK_ISP_SERV_DATA_ACK = 250;
	public static final int DOCK_GET_VERSION_DONE = 260;
	public static final int REMO_INIT_DONE = 92;
	public static final int REMO_GET_VERSION_DONE = 103;
	public static final int DOCK_START_INIT_DONE = 300;
	public static final int REMO_ISP_START_ACK = 101;
	public static final int REMO_ISP_SERV_DATA_ACK = 102;

	public static final int REMOTE_CAPTURE = 10;
	public static final int REMOTE_VIDEO = 20;
	public static final int REMOTE_ZOOM_IN = 30;
	public static final int REMOTE_ZOOM_IN_CONTI = 31;
	public static final int REMOTE_ZOOM_OUT = 40;
	public static final int REMOTE_ZOOM_OUT_CONTI = 41;
	public static final int REMOTE_ZOOM_CONTI_STOP = 50;

	// Remote IR
	public static final int REMO_IR_ON =60;
	public static final int REMO_IR_OFF = 61;

	// Dock / Remote controller command
	public static final int REMO_MOVE_SINGLE_UP = 70; 	// single move
	public static final int REMO_MOVE_SINGLE_DOWN = 71;
	public static final int REMO_MOVE_SINGLE_LEFT = 72;
	public static final int REMO_MOVE_SINGLE_RIGHT = 73;
	public static final int REMO_MOVE_CONTI_UP = 74; 	// conti move
	public static final int REMO_MOVE_CONTI_DOWN = 75;
	public static final int REMO_MOVE_CONTI_LEFT = 76;
	public static final int REMO_MOVE_CONTI_RIGHT = 77;
	public static final int REMO_MOVE_CONTI_STOP = 78;



	public static final int  WAND_START_INIT_DONE = 801;
	public static final int  WAND_ACUATION_DONE = 802;
	public static final int  WAND_GET_VERSION_DONE = 803;
	public static final int  WAND_CAPTURE = 804;
	public static final int  WAND_VIDEO = 805;
	public static final int  WAND_ZOOM_IN = 806;
	public static final int  WAND_ZOOM_IN_CONTI = 807;
	public static final int  WAND_ZOOM_OUT = 808;
	public static final int  WAND_ZOOM_OUT_CONTI = 809;
	public static final int  WAND_ZOOM_CONTI_STOP = 810;

	public static final int  WAND_ANY_EXT_MOVE = 811;
	public static final int  WAND_EXT_USER_DEFINE_S = 812;
	public static final int  WAND_EXT_USER_DEFINE_L = 813;



	public static final int DOCK_Copy_REMO_CAPTURE = 400;
	public static final int DOCK_Copy_REMO_VIDEO = 401;
	public static final int DOCK_Copy_REMO_ZOOM_IN = 402;
	public static final int DOCK_Copy_REMO_ZOOM_IN_CONTI = 403;
	public static final int DOCK_Copy_REMO_ZOOM_OUT = 404;
	public static final int DOCK_Copy_REMO_ZOOM_OUT_CONTI = 405;
	public static final int DOCK_Copy_REMO_ZOOM_CONTI_STOP = 406;
	public static final int DOCK_Copy_REMO_ANY_IR_MOVE = 407;

	// Dock callback command
	public static final int PARTY_SET_ORIG_POS_ACK = 1000;
	public static final int PARTY_BACK_TO_ORIG_ACK = 1010;
	public static final int PARTY_SET_PAN_ANGLE_ACK = 1020;
	public static final int PARTY_HIT_LIMIT_CCW = 1030;
	public static final int PARTY_HIT_LIMIT_CW = 1035;
	public static final int PARTY_MOVE_DONE = 1040;

	public static final String ACTION_REMOTE = "com.torrodor.ACTION_REMOTE";
	public static final String ACTION_DOCK = "com.torrodor.ACTION_DOCK";

	private BluetoothManager bluetoothManager;
	private BluetoothAdapter bluetoothAdapter;
	/**
	 * Devices already seen in the current scan, checked by isListed to skip duplicates. Created
	 * only by hasBLE, and cleared and reseeded by each scanLeDevice.
	 */
	ArrayList<BluetoothDevice> bluetoothDevices;
	private BluetoothOpen bluetoothOpen;
	/**
	 * Volatile, so a write on one thread is seen by other threads without locking; scanLeDevice
	 * starts a separate thread that is handed this instance.
	 */
	volatile boolean scanning;
	ScanLeDeviceCallBack scanCallBack;
	public interface BluetoothOpen {
		public abstract void isOpen();
	}

	public static boolean isScanning = false;

	/**
	 * Static, so the last hasBLE result is shared by every instance.
	 */
	public static boolean isSupportBLE = false;
	Activity activity;
	MsgAction otherDeviceMsgAction;

	MsgAction dockMsgAction;
	MsgAction remoteMsgAction;


    public String FID_Dock, FID_Remo;
    public byte FIDtoByte_Dock, FIDtoByte_Remo;



	/**
	 * Per-scan results for each role, cleared at the start of scanLeDevice; containsDevice matches
	 * entries by BLEDevice id, which toBLEDevice sets to the device address.
	 */
	public List<BLEDevice> dockDataList, remoteDataList;
	public int dockLimit = 0;
	/**
	 * Addresses of the devices that were both saved and connected when the scan started. An empty
	 * value means no such device, and toBLEDevice then marks nothing in that role as known.
	 */
	String knownDockAddress = "", knownRemoteAddress = "";

	public int DVer = 0;
	public int RVer = 0;

	BLEClient dockClient, remoteClient;

	/**
	 * Read by RemoteReconnectTask: it reconnects pendingRemoteDevice only while
	 * remoteReconnectPending is set.
	 */
	BluetoothDevice pendingDockDevice = null, pendingRemoteDevice = null;
    boolean dockReconnectPending = false, remoteReconnectPending = false;


	SharedPreferences preferences;
	ConnectAutoCallBack connectAutoCallBack;

	/**
	 * Each startDockIsp or startRemoteIsp call replaces the matching field with a new BLEISP.
	 */
	BLEISP dockIsp, remoteIsp;

    /**
     * Runs the delayed ConnectTask that connectDevice posts after dropping a previous device.
     */
    Handler connectHandler;

	/**
	 * The no-argument Handler binds to the Looper of the thread that builds this object, so every
	 * Runnable posted here runs on that thread.
	 */
	Handler scanHandler = new Handler();

	/**
	 * Each Runnable is created once and reused. closeDeviceHandler cancels pending posts by
	 * instance, so replacing one of these fields would leave its earlier posts uncancellable.
	 */
	private BluetoothAdapter.LeScanCallback leScanCallback = new LeScanListener(this);
	private Runnable autoScanRunnable = new AutoScanStart(this);
	Runnable dockRetryRunnable = new AutoScanStop(this);
	Runnable scanRestartRunnable = new DeviceAddressChecker(this);
	Runnable dockReconnectRunnable = new DockConnector(this);
	Runnable remoteReconnectRunnable = new RemoteReconnectTask(this);
	Runnable scanRunnable = new ScanTask(this);
	Runnable dismissProgressRunnable = new DismissProgressTask(this);
	Runnable showProgressRunnable = new ShowProgressTask(this);

	public BLEDeviceSearch(Activity activity) {
		this.activity = activity;
		// Mode 0 is Context.MODE_PRIVATE. Every preference key this class reads and writes lives
		// in this one file.
		preferences = this.activity.getSharedPreferences("FieBot_Integration", 0);
		connectHandler = new Handler();
		dockDataList = new ArrayList<BLEDevice>();
		remoteDataList = new ArrayList<BLEDevice>();
		FiebotClient fiebotClient = FiebotClient.getInstance();
		dockClient = fiebotClient.getDockClient(this.activity);
		remoteClient = fiebotClient.getRemoClient(this.activity);
	}

	/**
	 * Both this method and setDockMsgAction install a listener on dockClient, so whichever runs
	 * last decides how dock messages are routed. A null argument is ignored and leaves the
	 * previous listener in place.
	 */
	public void setOtherDeviceMsgAction(MsgAction otherDeviceMsgAction) {
		if (otherDeviceMsgAction != null) {
			this.otherDeviceMsgAction = otherDeviceMsgAction;
			dockClient.setDockMsgAction(new DockSearchMsgListener(this));
		}
	}

	public void setDockMsgAction(MsgAction dockMsgAction) {
		if (dockMsgAction != null) {
			this.dockMsgAction = dockMsgAction;
			dockClient.setDockMsgAction(new DockMsgRelay(this));
		}
	}

	/**
	 * A null argument is ignored. Otherwise the action is stored and a RemoteMsgListener holding
	 * this instance is installed on remoteClient.
	 */
	public void setRemoteMsgAction(MsgAction remoteMsgAction) {
		if (remoteMsgAction != null) {
			this.remoteMsgAction = remoteMsgAction;
			remoteClient.setRemoteMsgAction(new RemoteMsgListener(this));
		}
	}

	public int getDockVer() {
		return DVer;
	}

	/**
	 * True only when both the dock and the remote report a connection.
	 */
	public boolean isConnect() {
		return dockClient != null && dockClient.isConnect && remoteClient != null && remoteClient.isConnect;
	}

	/**
	 * Loads a bundled firmware asset for the remote. The keys tell BLEISP which update flag to set
	 * and which saved address to clear on failure. The callback is set before startUpgrade because
	 * startUpgrade reports the total length to it straight away.
	 */
	public void startRemoteIsp(BLEISP.ISPCallBack ispCallBack) {
		remoteIsp = new BLEISP(activity, remoteClient, "PTR360R.bin");
		remoteIsp.setKey("remoteISPError", "Select_Remote_Address");
		remoteIsp.setISPCallBack(ispCallBack);
		remoteIsp.startUpgrade();
	}

	public void startDockIsp(BLEISP.ISPCallBack ispCallBack) {
		dockIsp = new BLEISP(activity, dockClient, "PTR360D.bin");
		dockIsp.setKey("dockISPError", "Select_Dock_Address");
		dockIsp.setISPCallBack(ispCallBack);
		dockIsp.startUpgrade();
	}

	/**
	 * The flag is stored per device address and reads false when it was never written.
	 */
	public boolean isDockUpdate(String address) {
		return preferences.getBoolean("dockISPisUpdate" + address, false);
	}

	public boolean isRemoteUpdate(String address) {
		return preferences.getBoolean("remoteISPisUpdate" + address, false);
	}

	/**
	 * 檢查是否支援BLE
	 * 
	 * @return
	 */
	@TargetApi(18)
	public boolean hasBLE() {
	
		// The adapter and device list are created only on devices with the BLE system feature.
		// Otherwise they stay null, so isBLESupport and isBLEOpen return false.
		if (!(activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))) {
			isSupportBLE = false;
		} else {
			isSupportBLE = true;
		}
		if(isSupportBLE){
			bluetoothManager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
			// Initializes Bluetooth adapter.
			bluetoothAdapter = bluetoothManager.getAdapter();
			bluetoothDevices = new ArrayList<BluetoothDevice>();
		}
		return isSupportBLE;
	}

	public boolean isBLESupport() {
		return isSupportBLE && bluetoothAdapter != null;
	}

	public boolean isBLEOpen() {
		return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
	}

	/**
	 * BluetoothAdapter.enable only starts turning the radio on, so bluetoothOpen.isOpen is called
	 * right after the request, not once the adapter reports it is enabled. The callback still runs
	 * when there is no adapter.
	 */
	public void openBluetooth() {
		if (bluetoothAdapter != null) {
			bluetoothAdapter.enable();
		}
		if (bluetoothOpen != null) {
			bluetoothOpen.isOpen();
		}
	}
	public boolean connectAuto(){ // true when bluetooth is on and a dock or remote address was saved before
		String dock = preferences.getString("Select_Dock_Address", "");
		String remote = preferences.getString("Select_Remote_Address", "");
		return bluetoothAdapter!=null && bluetoothAdapter.isEnabled() && (dock.length()>0 || remote.length()>0);
	}
	/**
	 * 直接連線
	 * @param device
	 * @param connectCallBack
	 */
	public void connectOtherDevice(BLEDevice device, ConnectCallBack connectCallBack) {
		// Uses the dock client, the dock address key and member name "1", so it replaces or
		// toggles any connected dock just as connectDock does.
		connectDevice(device, connectCallBack, dockClient, "Select_Dock_Address", "1");
	}
	/**
	 * 直接連線
	 * @param device
	 * @param connectCallBack
	 */
	public void connectDock(BLEDevice device, ConnectCallBack connectCallBack) {
		connectDevice(device, connectCallBack, dockClient, "Select_Dock_Address", "1");
	}
	/**
	 * 直接連線
	 * @param device
	 * @param connectCallBack
	 */
	public void connectRemote(BLEDevice device, ConnectCallBack connectCallBack) {
		// The remote role uses member name "2" and its own saved-address key.
		connectDevice(device, connectCallBack, remoteClient, "Select_Remote_Address", "2");
	}

	/**
	 * With saved address A: choosing A while connected disconnects it, clears the saved address
	 * and reports false; choosing A while disconnected reconnects without rewriting the
	 * preference. Choosing B while the client is connected closes the current link and posts the
	 * connect 100 ms later on connectHandler. In every other case B is connected and saved at
	 * once.
	 */
	private void connectDevice(BLEDevice device, ConnectCallBack connectCallBack,  BLEClient client, String keyAddress, String memName) {
		String mAddress = device.getId();
		String oAddress = preferences.getString(keyAddress , "");
		if (oAddress.length() > 0 ) {
			if (mAddress.equals(oAddress)) {
				if (client.isConnect) {// same device already connected: disconnect and forget it
					client.setDeviceName("");
					client.disconnect();
					client.close();
					Utils.putSharedPreferences(activity, "FieBot_Integration", keyAddress, "", false);
					if (connectCallBack != null) {
						connectCallBack.connectResult(false);
					}
				} else {
					connectToAddress(mAddress, connectCallBack, false, keyAddress, client, memName);
				}
			} else {
				if (client.isConnect) {
					client.setDeviceName("");
					client.disconnect();
					client.close();
					connectHandler.postDelayed(new ConnectTask(this, mAddress, connectCallBack, keyAddress, client, memName), 100);
				} else {
					connectToAddress(mAddress, connectCallBack, true, keyAddress, client, memName);
				}
			}
		} else {
			connectToAddress(mAddress, connectCallBack, true, keyAddress, client, memName);
		}
	}

	/**
	 * Static entry point for helper classes; it always saves the address.
	 */
	static void connectAndSave(BLEDeviceSearch search, String address, ConnectCallBack connectCallBack, String keyAddress, BLEClient client, String memberName) {
		search.connectToAddress(address, connectCallBack, true, keyAddress, client, memberName);
	}

	/**
	 * Any scan is stopped before connecting. getRemoteDevice throws IllegalArgumentException for a
	 * malformed address, and bluetoothAdapter must already exist. The device name is copied to the
	 * client only when the system knows it. The callback reports true as soon as Connect has been
	 * called, whatever Connect did.
	 */
	final void connectToAddress(String address, ConnectCallBack connectCallBack, boolean isRecord, String keyAddress, BLEClient client, String memberName) {
		stopScanLeDevice();
		BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
		client.Connect(device, memberName);
		if (device != null && device.getName() != null) {
			client.setDeviceName(device.getName());
		}
		if (isRecord) {
			Utils.putSharedPreferences(activity, "FieBot_Integration", keyAddress, address, false);
		}
		notifyConnectResult(connectCallBack, true);
	}

	private static void notifyConnectResult(ConnectCallBack connectCallBack, boolean connect) {
		if (connectCallBack != null) {
			connectCallBack.connectResult(connect);
		}
	}

	/**
	 * The link action goes straight to dockClient. The error action is wrapped in a handler that
	 * also receives this instance.
	 */
	public void setOtherDeviceLinkAction(BLEClient.LinkAction linkAction){	if (dockClient != null) dockClient.setLinkAction(linkAction); }
	public void setOtherDeviceErrorAction(BLEClient.ErrorAction errorAction){
		if (dockClient != null) dockClient.setErrorAction(new DockErrorHandler(this, errorAction));
	}

	/**
	 * Sets the same dockClient slots as the other-device setters, so the later call wins.
	 */
	public void setDockLinkAction(BLEClient.LinkAction linkAction){	if (dockClient != null) dockClient.setLinkAction(linkAction);}
	public void setDockErrorAction(BLEClient.ErrorAction errorAction){
		if (dockClient != null) dockClient.setErrorAction(new DockErrorRelay(this, errorAction));
	}

	public void setRemoteLinkAction(BLEClient.LinkAction linkAction){	if (remoteClient != null) remoteClient.setLinkAction(linkAction);}
	public void setRemoteErrorAction(BLEClient.ErrorAction errorAction){
		if (remoteClient != null) remoteClient.setErrorAction(new RemoteErrorHandler(this, errorAction));
	}

	public boolean isDockConnect() {
		return dockClient != null?dockClient.isConnect:false;
	}

	public boolean isRemoteConnect(){
		return remoteClient != null?remoteClient.isConnect:false;
	}

	// true when the top activity belongs to one of the app packages
	static boolean isOwnActivityOnTop(BLEDeviceSearch search) {
		// get(0) assumes getRunningTasks(1) returns at least one task. Any class name containing
		// "com.torrodor." counts as the app's own.
		ComponentName topActivity = ((ActivityManager) search.activity.getSystemService(Context.ACTIVITY_SERVICE))
				.getRunningTasks(1).get(0).topActivity;
		return topActivity.getClassName().equals("com.pelvaro.main.pixer.Main") ? true
				: topActivity.getClassName().equals("com.pelvaro.main.pixer.Connect") ? true
				: topActivity.getClassName().equals("com.torrodor.integration.Main") ? true
				: topActivity.getClassName().equals("com.torrodor.stick.Main") ? true
				: topActivity.getClassName().equals("com.torrodor.MagicWandProj.Main") ? true
				: topActivity.getClassName().contains("com.torrodor.hohem") ? true
				: topActivity.getClassName().startsWith("com.torrodor.hohem") ? true
				: topActivity.getClassName().contains("com.torrodor.");
	}

	public BLEClient getDockBLEClient() {
		return dockClient;
	}
	public BLEClient getRemoteBLEClient() {
		return remoteClient;
	}

	/**
	 * Null until hasBLE has found BLE support.
	 */
	public BluetoothAdapter getBluetoothAdapter() {
		return bluetoothAdapter == null?null:bluetoothAdapter;
	}

	public ArrayList<BluetoothDevice> getBluetoothDeviceArray() {
		return bluetoothDevices;
	}

	public static interface MsgAction {
		public abstract void onAction(int id);
	}

	/**
	 * Receives true once a connect has been requested, and false when connectDevice toggles off
	 * the device that is already connected.
	 */
	public static interface ConnectCallBack {
		public abstract void connectResult(boolean connect);
	}

	/**
	 * Used by the automatic flow: connectDock and connectRemote from onDockConnected and
	 * onRemoteConnected; showProgress and dismissProgress from the progress tasks posted on
	 * scanHandler.
	 */
	public static interface ConnectAutoCallBack {
		public abstract void connectDock(boolean connect);
		public abstract void connectRemote(boolean connect);
		public abstract void showProgress();
		public abstract void dismissProgress();
	}
	
	/**
	 * scanState is reported on every start and stop, and beforeScanLeDevice comes from ScanTask
	 * just before a rescan.
	 */
	public static interface ScanLeDeviceCallBack {
		public abstract void beforeScanLeDevice();
		public abstract void scanLeDeviceResult(List<BLEDevice> dockDataList, List<BLEDevice> remoteDataList);
		public abstract void scanState(boolean scanState);
	}

	/**
	 * Only stores the action. Unlike setRemoteMsgAction, it accepts null and installs nothing on
	 * remoteClient.
	 */
	public void setRemoteAction(MsgAction msgAction) {
		this.remoteMsgAction = msgAction;
	}
	
	public void setBluetoothOpen(BluetoothOpen bluetoothOpen) {
		this.bluetoothOpen = bluetoothOpen;
	}

	/**
	 * Starts or stops the platform scan with the shared leScanCallback. The same instance is
	 * needed so that stopLeScan matches the scan that startLeScan began. It does not clear the
	 * result lists or start a LeScanLoop.
	 */
	public void scanLeDeviceAuto(boolean scanState) {
		if (scanState) {
			scanning = true;
			bluetoothAdapter.startLeScan(leScanCallback);
		} else {
			scanning = false;
			bluetoothAdapter.stopLeScan(leScanCallback);
		}
		if(scanCallBack != null) {
			scanCallBack.scanState(scanning);
		}
	}
	/**
	 * Does nothing when there is no adapter. Listeners hear that scanning has stopped before
	 * stopLeScan is called.
	 */
	public void stopScanLeDevice(){
		if (bluetoothAdapter != null) {
			scanning = false;
            if(scanCallBack != null) {
                scanCallBack.scanState(scanning);
            }
			bluetoothAdapter.stopLeScan(leScanCallback);
		}
	}
	/**
	 * Resets all per-scan state and then seeds bluetoothDevices with the saved, connected devices,
	 * so the scan will not add them again. For example, with a saved dock address and dockClient
	 * connected, the dock is pre-listed and knownDockAddress is set; if it is saved but
	 * disconnected, it is found like any other device. Each call starts another LeScanLoop thread
	 * with the given callback.
	 */
	public void scanLeDevice(ScanLeDeviceCallBack scanCallBack) {
		this.scanCallBack = scanCallBack;
		bluetoothDevices.clear();

		dockDataList.clear();
		remoteDataList.clear();
		knownDockAddress = "";
		knownRemoteAddress = "";
		// Keep the connected devices in the list and remember their addresses
		if (preferences.getString("Select_Dock_Address",  "").length() > 0 && dockClient.isConnect) {
			String selectDockAddress = preferences.getString("Select_Dock_Address", "");
			DebugLog.logShow("list dock address:" + selectDockAddress);
			BluetoothDevice device = bluetoothAdapter.getRemoteDevice(selectDockAddress);
			bluetoothDevices.add(device);
			knownDockAddress = selectDockAddress;
		}
		if (preferences.getString("Select_Remote_Address", "").length() > 0 && remoteClient.isConnect) {
			String selectRemoteAddress = preferences.getString("Select_Remote_Address", "");
			DebugLog.logShow("list remote address:" + selectRemoteAddress);
			BluetoothDevice device = bluetoothAdapter.getRemoteDevice(selectRemoteAddress);
			bluetoothDevices.add(device);
			knownRemoteAddress = selectRemoteAddress;
		}
		scanning = true;
		if (scanCallBack != null) {
			scanCallBack.scanState(scanning);
		}
		bluetoothAdapter.startLeScan(leScanCallback);

		new Thread(new LeScanLoop(this, scanCallBack)).start();

	}

	/**
	 * Type "1" is checked against the dock address; any other type is checked against the remote
	 * address. A device is marked known only when that address is non-empty and matches exactly.
	 */
	static BLEDevice toBLEDevice(BLEDeviceSearch search, BluetoothDevice device, String type) {
		BLEDevice bleDevice = new BLEDevice();
		bleDevice.setType(type);
		bleDevice.setId(device.getAddress());
		bleDevice.setName(device.getName());
		if (type.equals("1")) {
			if (search.knownDockAddress.length() > 0 && device.getAddress().equals(search.knownDockAddress)) {
				bleDevice.setKnown(true);
			}
		} else if (search.knownRemoteAddress.length() > 0 && device.getAddress().equals(search.knownRemoteAddress)) {
			bleDevice.setKnown(true);
		}
		return bleDevice;
	}

	/**
	 * Linear, case-sensitive comparison of address strings that returns at the first match; cost
	 * grows with the number of devices already seen.
	 */
	static boolean isListed(BLEDeviceSearch search, BluetoothDevice device) {
		int size = search.bluetoothDevices.size();
		String address = device.getAddress();
		boolean found;
		for (int index = 0; index < size; index++) {
			if (address.equals(search.bluetoothDevices.get(index).getAddress())) {
				found = true;
				return found;
			}
		}
		found = false;
		return found;
	}

	/**
	 * Raw list whose entries are cast to BLEDevice, so any other element type throws
	 * ClassCastException.
	 */
	static boolean containsDevice(List list, BluetoothDevice device) {
		int size = list.size();
		String address = device.getAddress();
		boolean found;
		for (int index = 0; index < size; index++) {
			if (address.equals(((BLEDevice) list.get(index)).getId())) {
				found = true;
				return found;
			}
		}
		found = false;
		return found;
	}

	static void log(String message) {
		DebugLog.logShow(message);
	}

	/**
	 * Stops scanning first. A connected dock is told to stop recording and continuous movement,
	 * and a connected remote has its IR turned off. Nothing is sent to a client that is not
	 * connected.
	 */
	public void stop() {
		stopScanLeDevice();
		if (dockClient != null && dockClient.isConnect) {
			dockClient.dockRecord_Stop();
			dockClient.dockMoveConti_Stop();
		}
		if (remoteClient != null && remoteClient.isConnect) {
			remote_IR_Turn_Off();
		}
	}

	/**
	 * None of the disconnect and close methods clears the saved addresses, so connectAuto can
	 * still return true afterwards.
	 */
	public void disconnectAndClose() {
		if (dockClient != null) {
			dockClient.disconnect();
			dockClient.close();
		}
		if (remoteClient != null) {
			remoteClient.disconnect();
			remoteClient.close();
		}
	}

	public void BLEClose(){
		if (dockClient != null) {
			dockClient.close();
		}
		if (remoteClient != null) {
			remoteClient.close();
		}
	}



	public void disconnect() {
		if (dockClient != null) {
			dockClient.disconnect();
		}
		if (remoteClient != null) {
			remoteClient.disconnect();
		}
	}

	public void dockBLEDisconnect() {
		if (dockClient != null) {
			dockClient.disconnect();
			dockClient.close();
		}
	}

	public void remoteBLEDisconnect() {
		if (remoteClient != null) {
			remoteClient.disconnect();
			remoteClient.close();
		}
	}

	/**
	 * Unlike the recording and ISP wrappers below, which check only for a client, this one also
	 * requires a live connection.
	 */
	public void dockMoveConti_Stop(){
		if(dockClient != null && dockClient.isConnect){
			dockClient.dockMoveConti_Stop();
		}
	}

	public void dockRecord_Start() {
		if (dockClient != null) {
			dockClient.dockRecord_Start();
		}
	}

	public void dockRecord_H_Start() {
		if (dockClient != null) {
			dockClient.dockRecord_H_Start();
		}
	}
	
	public void dockRecord_Stop() {
		if (dockClient != null) {
			dockClient.dockRecord_Stop();
		}
	}


	public void remoteISP_Start() {
		if (remoteClient != null) {
			remoteClient.remoteISP_Start();
		}
	}

	public void dockISP_Start() {
		if (dockClient != null) {
			dockClient.dockISP_Start();
		}
	}

	public void remote_IR_Turn_Off(){
		if (remoteClient != null) {
			remoteClient.remote_IR_Turn_Off();
		}
	}

	public void remoteIRQueryStatus(){
		if (remoteClient != null && remoteClient.isConnect ) {
			remoteClient.remoteIRQueryStatus();
		}
	}

	/**
	 * 開始自動搜尋並連接BLE裝置
	 * 
	 */
	public void startScan(ConnectAutoCallBack connectAutoCallBack, ScanLeDeviceCallBack scanLeDeviceCallBack) {

		// Only stores the callbacks and posts autoScanRunnable 500 ms later; the search itself
		// runs in AutoScanStart. A second call before it fires queues the same Runnable again.
		this.connectAutoCallBack = connectAutoCallBack;
		this.scanCallBack = scanLeDeviceCallBack;

        scanHandler.postDelayed(autoScanRunnable,500);
	}

	/**
	 * The progress dismissal is posted, so it runs after the connectDock callback, which is called
	 * directly. ScanTask then rescans 1000 ms later. onRemoteConnected follows the same order for
	 * the remote.
	 */
	static void onDockConnected(BLEDeviceSearch search, ConnectAutoCallBack connectAutoCallBack) {
		search.scanHandler.post(search.dismissProgressRunnable);
		if (connectAutoCallBack != null) {
			connectAutoCallBack.connectDock(true);
		}
		search.scanHandler.postDelayed(search.scanRunnable, 1000);
	}

	static void onRemoteConnected(BLEDeviceSearch search, ConnectAutoCallBack connectAutoCallBack) {
		search.scanHandler.post(search.dismissProgressRunnable);
		if (connectAutoCallBack != null) {
			connectAutoCallBack.connectRemote(true);
		}
		search.scanHandler.postDelayed(search.scanRunnable, 1000);
	}

    /**
     * Cancels only the eight shared Runnables posted on scanHandler. An active scan, a running
     * LeScanLoop thread and any ConnectTask on connectHandler keep going.
     */
    public void closeDeviceHandler(){
        scanHandler.removeCallbacks(autoScanRunnable);
        scanHandler.removeCallbacks(dockRetryRunnable);
        scanHandler.removeCallbacks(scanRestartRunnable);
        scanHandler.removeCallbacks(remoteReconnectRunnable);
        scanHandler.removeCallbacks(dockReconnectRunnable);
        scanHandler.removeCallbacks(scanRunnable);
        scanHandler.removeCallbacks(dismissProgressRunnable);
        scanHandler.removeCallbacks(showProgressRunnable);
    }
	
}
