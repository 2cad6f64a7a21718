/*
 * Runs the connect screen, which finds a dock or stick over BLE, connects to it, and then moves on
 * to the Main camera screen. deviceOnCreate builds a fullscreen portrait layout, reads the product
 * type, and sets up the dock client's callbacks. It then either asks the user to turn Bluetooth on
 * or posts mStartDock, which starts a scan unless the client is already connected. The first
 * matching, non-duplicate device found stops the scan, and mDockLink connects to it and saves its
 * address. When the dock sends its connected acknowledgement, stick products go on to the camera.
 * Lifecycle methods stop scanning, clear or repost the handler's work, and null the fields on
 * destroy.
 */
package com.pelvaro.main.pixer;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torrodor.application.FiebotClient;
import com.torrodor.bluetooth.le.BLEClient;
import com.torrodor.bluetooth.le.BLECommand;
import com.torrodor.lib.BaseDeviceActivity;
import com.torrodor.lib.Utils;
import com.torrodor.tools.DeviceUtils;
import com.torrodor.tools.Product;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Connect extends BaseDeviceActivity {
	/**
	 * isTopActivity compares the foreground activity's class name to this string, so it must match
	 * this class's full name or every dock message is ignored.
	 */
	private final static String MAIN_CLASS = "com.pelvaro.main.pixer.Connect";

	// BLE
	public static boolean isScanning = false;
	/**
	 * Set again on each BLEStartScanAndConnect call from the system's Bluetooth LE feature flag.
	 */
	public static boolean isSupportBLE = false;
	private BluetoothManager mbluetoothManager;
	private BluetoothAdapter mBluetoothAdapter;

	/**
	 * Taken from the FiebotClient singleton; its isConnect flag decides whether mStartDock scans
	 * at all and whether mDockLink connects.
	 */
	private BLEClient mDockBLEClient;
	/**
	 * Created only on the BLE-supported path, cleared at each scan start, and null after
	 * paramRelease; index 0 is the device mDockLink connects to.
	 */
	private ArrayList<BluetoothDevice> mDockLeDevices;

	private ImageView dockImg;
	private TextView enterTxt;

	/**
	 * Every delayed step (scan start, connect, camera launch) is posted here, so clearing it
	 * cancels them all; it is nulled in paramRelease.
	 */
	private Handler mDeviceHandler = new Handler();
	/**
	 * Several methods call equals on this directly and compare it to "Selfie-Stick" and
	 * "Stick-Agan" to choose images and whether to enter the camera automatically.
	 */
	private String productType = null;

	@Override
	protected void deviceOnCreate(Bundle savedInstanceState) {
		// 去掉Activity上面的标题栏并全屏
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// 鎖定屏幕旋轉
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.allproj_device_main);
		// Must run before UIInit, because initSingleDeviceView already calls equals on
		// productType.
		productType = Product.getProductType(Connect.this);
		UIInit();
		// The client and its callbacks are set up before scanning, so they exist by the time
		// mDockLink connects.
		BLEClientInit();
		BLEStartScanAndConnect();
	}

	/***********************************************
	 * BLE search and connect
	 ***********************************************/
	@SuppressWarnings("deprecation")
	private void BLEStartScanAndConnect() {
		if (!getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE)) {
			Toast.makeText(this, "Device doesn't have BLE support!",
					Toast.LENGTH_LONG).show();
			isSupportBLE = false;
		} else {
			isSupportBLE = true;
		}
		if (isSupportBLE) {
			// Initializes a Bluetooth adapter.
			mbluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			mBluetoothAdapter = mbluetoothManager.getAdapter();
			// The list exists only when BLE is supported; checkDockBLEDeviceDouble copes with it
			// being null.
			mDockLeDevices = new ArrayList<BluetoothDevice>();
			// 判斷手機是否支援BLE的裝置
			if (mBluetoothAdapter == null) {
				Toast.makeText(this, "error_bluetooth_not_supported",
						Toast.LENGTH_SHORT).show();
				// With no adapter there is nothing to scan with, so the screen closes.
				finish();
			} else {
				if (!mBluetoothAdapter.isEnabled()) {
					// Scanning then starts from the dialog's OK handler once the adapter has been
					// enabled.
					alertBLEOpen(Connect.this);
				} else {
					// 開始掃描BLE
					mDeviceHandler.postDelayed(mStartDock, 100);
				}
			}
		}
	}

	/***********************************************
	 * UI init
	 ***********************************************/
	private void UIInit() {
		// 初始化裝置UI
		initDeviceView();
	}

	/** 掃描附近BLE藍芽裝置 */
	@SuppressWarnings("deprecation")
	public void scanLeDeviceAuto(final boolean enable) {
		// Clearing first lets a device accepted by an earlier scan be accepted again.
		if (enable) {
			logInfo("掃描藍牙");
			mDockLeDevices.clear();
			isScanning = true;
			mBluetoothAdapter.startLeScan(mLeScanCallback);
		} else {
			logInfo("停止掃描藍牙");
			isScanning = false;
			// The adapter is null when BLE is unsupported, and onPause and onStop still call this.
			if (mBluetoothAdapter != null) {
				mBluetoothAdapter.stopLeScan(mLeScanCallback);
			}
		}
	}

	/** 判斷是否有dock產品 */
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		/** 如果掃描到dock就放入動態陣列 */
		@Override
		public void onLeScan(final BluetoothDevice device, int rssi,
				byte[] scanRecord) {
			// Scan results come in off the main thread; they are moved to the UI thread so the
			// list and the views are only touched there.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// checkDock_DoubleDevice
					if (!checkDockBLEDeviceDouble(device) && DeviceUtils.checkDockProductConnect(productType, device)) {
						// Null once paramRelease has run, so late scan results do nothing; results
						// queued after the scan stopped are ignored as well.
						if (mDockLeDevices != null && isScanning) {
							// The first matching device wins: the scan stops right away, so the
							// list normally holds a single device.
							mDockLeDevices.add(device);
							logInfo("有dock裝置");
							// 停止dock image 動畫
							stopAnimation(dockImg);
							stopScan();
							dockLink();
						}
					}
				}
			});
		}
	};

	/** 判斷是否有重複的ble裝置 */
	private boolean checkDockBLEDeviceDouble(BluetoothDevice device) {
		// A null list leaves the length at 0, so the device is treated as new.
		int listlen = 0;
		if (mDockLeDevices != null) {
			listlen = mDockLeDevices.size();
		}
		String device_mac = device.getAddress();
		for (int i = 0; i < listlen; i++) {
			// Duplicates are judged by MAC address, not by object identity.
			if (device_mac.equals(mDockLeDevices.get(i).getAddress())) {
				return true;
			}
		}
		return false;
	}

	/** 開始掃描 */
	private void startScanDock() {
		scanLeDeviceAuto(true);
	}

	/** 停止掃描 */
	private void stopScan() {
		scanLeDeviceAuto(false);
	}

	/** 連接dock */
	private void dockLink() {
		// The 100 ms delay lets the scan stop before the connect begins.
		mDeviceHandler.postDelayed(mDockLink, 100);
	}

	private Runnable mStartDock = new Runnable() {
		@Override
		public void run() {
			// When already connected, the static connected image is shown; otherwise dockImg
			// blinks while scanning.
			if (mDockBLEClient != null && mDockBLEClient.isConnect) {
				if (productType.equals("Selfie-Stick") || productType.equals("Stick-Agan")) {
					dockImg.setImageResource(R.drawable.allproj_magicwand_device_connect);
				} else {
					dockImg.setImageResource(R.drawable.allproj_device_dock_connect);
				}
			} else {
				viewAnimation(dockImg);
			}
			if (mDockBLEClient != null && mDockBLEClient.isConnect) {
				logInfo("不用掃描");
			} else {
				logInfo("開始掃描");
				startScanDock();
			}
		}
	};

	private Runnable mDockLink = new Runnable() {
		@Override
		public void run() {
			// Connects only when no client is connected yet and a scan has found at least one
			// device.
			if ((mDockBLEClient == null || (mDockBLEClient != null && !mDockBLEClient.isConnect))
					&& mDockLeDevices.size() > 0) {
				BluetoothDevice device = mDockLeDevices.get(0);
				if(DeviceUtils.checkDockProductConnect(productType, device)) {
					mDockBLEClient.Connect(device, "1");
					mDockBLEClient.setDeviceName(device.getName());
					logInfo("connnect dock :" + device.getAddress());
					dockAnimationProgress();
					// Remembers the chosen dock's address in shared preferences under
					// "FieBot_Integration" / "Select_Dock_Address".
					Utils.putSharedPreferences(Connect.this, "FieBot_Integration", "Select_Dock_Address",device.getAddress(), false);
				}
			}
		}
	};

	private void viewAnimation(View v) {
		AnimationSet animationset = new AnimationSet(true);
		// Fades from transparent to opaque over 2000 ms after a 100 ms offset and repeats forever,
		// giving a blink.
		AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
		alphaAnimation.setDuration(2000);
		alphaAnimation.setStartOffset(100);
		alphaAnimation.setRepeatCount(Animation.INFINITE);
		animationset.addAnimation(alphaAnimation);
		animationset.setFillBefore(false);
		animationset.setFillAfter(true);
		v.startAnimation(animationset);
		// Disabling the view means taps on dockImg don't fire its click listener while it blinks;
		// stopAnimation enables it again.
		v.setEnabled(false);
	}

	/** 連線中顯示dock動畫 */
	private void dockAnimationProgress() {
		if (dockImg != null) {
			if (productType.equals("Selfie-Stick") || productType.equals("Stick-Agan")) {
				dockImg.setImageResource(R.drawable.allproj_magicwand_anim_device);
			}else{
				dockImg.setImageResource(R.drawable.allproj_anim_dock);
			}
			// The cast relies on both drawables being frame animations; calling this while one is
			// running stops it instead of restarting it.
			AnimationDrawable animationDrawable = (AnimationDrawable) dockImg.getDrawable();
			if (animationDrawable.isRunning()) {
				animationDrawable.stop();
			} else{
				animationDrawable.start();
			}
		}
	}

	private void stopAnimation(View v) {
		if (v != null) {
			// Clears the blinking AnimationSet and enables the view again so it can be clicked.
			v.clearAnimation();
			v.setEnabled(true);
		}
	}

	/***********************************************
	 * 初始化裝置UI
	 ***********************************************/
	private void initDeviceView() {
		dockImg = (ImageView) findViewById(R.id.dockImg);
		enterTxt = (TextView) findViewById(R.id.enterTxt);
		// 當產品只有單獨相機一台時
		initSingleDeviceView();
		// 點擊事件
		View.OnClickListener click = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.dockImg:
					// Only intentCamera depends on the connection; stopScan and dockLink run on
					// every tap, which starts a connect to the first device found if one exists.
					if (mDockBLEClient.isConnect)
						intentCamera();
					stopScan();
					dockLink();
					break;
				case R.id.enterTxt:
					intentCamera();
					break;
				}
			}
		};
		dockImg.setOnClickListener(click);
		enterTxt.setOnClickListener(click);
	}

	/** 當產品只有單獨相機一台時 */
	private void initSingleDeviceView() {
		// Heights come from weights with zero height: top 1, bottom 1.2, topView 2, bottomView 2,
		// dockImg 4. The remote image is hidden, leaving one device on screen.
		findViewById(R.id.topLinLay).setLayoutParams(
				new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		findViewById(R.id.bottomLinLay).setLayoutParams(
				new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, 0, (float) 1.2));
		findViewById(R.id.topView).setLayoutParams(
				new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, 0, 2));
		findViewById(R.id.bottomView).setLayoutParams(
				new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, 0, 2));
		findViewById(R.id.dockImg).setLayoutParams(
				new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, 0, 4));
		findViewById(R.id.remoteImg).setVisibility(View.GONE);
		
		// 當切換裝置,更換背景圖
		if((productType.equals("Selfie-Stick") || productType.equals("Stick-Agan")) && dockImg != null){
			dockImg.setImageResource(R.drawable.allproj_magicwand_device);
		}

	}

	/***********************************************
	 * intent action
	 ***********************************************/
	/** 進入相機 */
	private void intentCamera() {
		if (!isFinishing()) {
			Intent intent = new Intent(Connect.this, Main.class);
			// REORDER_TO_FRONT brings an existing Main forward instead of stacking a new one;
			// finish then drops this screen with no transition.
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);
			overridePendingTransition(0, 0);
			finish();
		}
	}

	/***********************************************
	 * BLE player
	 ***********************************************/
	private void BLEClientInit() {
		FiebotClient fiebotClient = FiebotClient.getInstance();
		mDockBLEClient = fiebotClient.getDockClient(this);
		mDockBLEClient.setDockMsgAction(new BLEClient.DockMsgAction() {
			@Override
			public void dockUpdate(final byte[] data) {
				// Dock messages are handled only while this screen is in front.
				if (isTopActivity()) {
					runOnUiThread(new Runnable() {
						public void run() {
							// Only 6-byte packets are handled: the whole packet is checked against
							// the connected ack, and its first 3 bytes against the init-done code.
							if (data != null && data.length > 0 && data.length == 6) {
								byte[] dockbyte = Arrays.copyOf(data, 3);
								if (Arrays.equals(data,BLECommand.DOCK_SERV_CONNECTED_ACK)) {
									logInfo("DOCK_SERV_CONNECTED_ACK");
									if(dockImg != null){
										if(productType.equals("Selfie-Stick") || productType.equals("Stick-Agan")){
											dockImg.setImageResource(R.drawable.allproj_magicwand_device_connect);
										}else{
											dockImg.setImageResource(R.drawable.allproj_device_dock_connect);
										}
									}
									// Shows the connected image first; intentMain then decides
									// whether to leave automatically.
									intentMain();
								} else if (Arrays.equals(dockbyte, BLECommand.DOCK_SERV_START_INIT_DONE)) {
									logInfo("DOCK_SERV_START_INIT_DONE");
								}
							}
						}
					});
				}
			}
		});
		mDockBLEClient.setErrorAction(new BLEClient.ErrorAction() {
			@Override
			public void onStatus(int status) {
				logInfo("status : " + status);
			}
		});
	}

	/** 自拍桿已連線時延遲進入相機 */
	private void intentMain() {
		boolean isIntent = false;
		// Only stick products with a connected client enter the camera, after a 300 ms delay;
		// other products stay until the user taps.
		if (productType.equals("Selfie-Stick") || productType.equals("Stick-Agan")) {
			if (mDockBLEClient != null && mDockBLEClient.isConnect) {
				isIntent = true;
			}
		}
		if (isIntent) {
			mDeviceHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					intentCamera();
				}
			}, 300);
		}
	}

	/** 手機藍芽未開啟時,要求打開藍芽 */
	public void alertBLEOpen(final Activity activity) {
		DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The dialog can't be cancelled, so OK is the only way out. The toast appears
				// after 1.5 s and mStartDock runs after 3.5 s, giving the adapter time to turn on.
				if (which == DialogInterface.BUTTON_POSITIVE) {
					mBluetoothAdapter.enable();
					mDeviceHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(Connect.this, getString(R.string.bluetoothStart), Toast.LENGTH_LONG).show();
						}
					}, 1500);
					mDeviceHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							mDeviceHandler.post(mStartDock);
						}
					}, 3500);
				}
			}
		};
		AlertDialog.Builder bleAlert = new AlertDialog.Builder(activity);
		bleAlert.setTitle(activity.getString(R.string.BlueTooth));
		bleAlert.setMessage(activity.getString(R.string.BlueToothOPEN));
		bleAlert.setPositiveButton(activity
				.getString(R.string.OK), click);
		bleAlert.setCancelable(false);
		if (!activity.isFinishing()) {
			bleAlert.show();
		}
	}

	/***********************************************
	 * Device param
	 ***********************************************/
	@Override
	protected void onResume() {
		super.onResume();
		logInfo("onResume");
		// Removing mStartDock before reposting keeps at most one pending start; nothing is posted
		// while a scan is running.
		if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled() && !isScanning) {
			mDeviceHandler.removeCallbacks(mStartDock);
			mDeviceHandler.postDelayed(mStartDock, 100);
		}
	}

	/** 當離開畫面,停止BLE掃描 */
	@Override
	protected void onPause() {
		super.onPause();
		logInfo("onPause");
		// Scanning stops whenever the screen leaves the foreground.
		scanLeDeviceAuto(false);
	}

	@Override
	protected void onStop() {
		super.onStop();
		logInfo("onStop");
		scanLeDeviceAuto(false);
		// Also cancels pending work such as a queued connect or the delayed camera launch.
		closeDeviceHandler();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		logInfo("onDestroy");
		paramRelease();
	}

	/** 參數釋放 */
	private void paramRelease() {
		mbluetoothManager = null;
		mBluetoothAdapter = null;
		mDockLeDevices = null;
		dockImg = null;
		enterTxt = null;
		mDeviceHandler = null;
		mLeScanCallback = null;
		// Swapping in an empty View drops the activity's references to the inflated layout.
		setContentView(new View(Connect.this));
		System.gc();
		System.runFinalization();
	}

	/** 關閉handler */
	private void closeDeviceHandler() {
		// A null token removes every pending runnable and message on this handler.
		mDeviceHandler.removeCallbacksAndMessages(null);
	}

	/** 點擊Back鍵離開畫面 */
	@Override
	public void onBackPressed() {
		finish();
	}

	/** 判斷此畫面是否在最上層 */
	private boolean isTopActivity() {
		boolean isTop = false;
		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
		// getRunningTasks(1) returns the front task first; its topActivity is the activity
		// currently shown.
		ComponentName componentInfo = taskInfo.get(0).topActivity;
		if (componentInfo.getClassName().equals(MAIN_CLASS)) {
			isTop = true;
		}
		return isTop;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		logInfo("onNewIntent");
		// Drops pending work from the earlier intent, then restarts the start or scan sequence
		// after 500 ms.
		closeDeviceHandler();
		mDeviceHandler.postDelayed(mStartDock, 500);
	}

	/** 顯示訊息 */
	private void logInfo(String msg) {
		// Every log line in this screen goes through ShowLog.logShow.
		ShowLog.logShow(msg);
	}
}
