/*
 * Streams a firmware file from the app assets to a BLE client on a background IspWriteLoop thread
 * and tracks the device's replies. The constructor opens the asset and records its size. setKey
 * and setISPCallBack have to be called before startUpgrade. Each 6-byte reply reaches onACK, which
 * reports progress, finishes once writtenLength equals totalLength, or on any other reply stops
 * the thread and updates the preference flags.
 */
package com.torrodor.bluetooth.le;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;

import com.torrodor.lib.DebugLog;
import com.torrodor.lib.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class BLEISP {
	private String errorAddressKey;  // preference key of the device address, cleared when the update fails
	private String updateFlagKey;	// preference key of the flag telling that the device still needs an update
	
	
	private ISPCallBack callBack;

	private Thread upgradeThread;
	
	byte ispBuffer[];
	/**
	 * Stays open for the write loop; null when the asset could not be opened.
	 */
	InputStream firmwareStream;
	private Activity activity;
	BLEClient client;
	/**
	 * Taken from available() right after opening; it stays 0 if opening failed.
	 */
	int totalLength;
    /**
     * sentLength is what progress callbacks report, while writtenLength is what onACK compares
     * with totalLength to detect completion.
     */
    int sentLength = 0;
    int writtenLength = 0;
	boolean upgrading = false;
	
	int packetIndex = 0;
	/**
	 * The only 6-byte reply treated as success; any other 6-byte reply takes the error path.
	 */
	byte[] expectedAck = new byte[] { 0x05, (byte) 0xaf, (byte) 0x91, 0x00,
		0x00, 0x00 };
	
	public BLEISP(Activity activity, BLEClient client, String fileName) {
		this.activity = activity;
		this.client = client;
		AssetManager assetManager = activity.getAssets();
		InputStream in = null;
		try {
			in = assetManager.open(fileName);
			this.firmwareStream = in;
			totalLength = in.available();
			DebugLog.logShow("totalIspFileLen:" + totalLength);
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	static void stopUpgrading(BLEISP isp) {
		isp.upgrading = false;
	}
	
	public void setKey(String updateFlagKey, String errorAddressKey) {
		this.updateFlagKey = updateFlagKey;
		this.errorAddressKey = errorAddressKey;
	}
	
	public void setISPCallBack(ISPCallBack callBack) {
		this.callBack = callBack;
	}
	
	/**
	 * Null, empty and non-6-byte replies are ignored without changing any state. A matching reply
	 * either ends the update and clears the update flag, or reports progress. On a mismatch the
	 * write thread is interrupted and dropped, the update flag is set to true and the saved
	 * address is cleared, so the device is not reconnected automatically.
	 */
	public void onACK(byte[] data) {
		if (data != null && data.length > 0) {
			if (data.length == 6) {
				if (Arrays.equals(data, expectedAck)) {
					if (writtenLength == totalLength) {
						DebugLog.logShow("結束");
						upgrading = false;
						Utils.putSharedPreferences(activity, "FieBot_Integration", updateFlagKey, false, false);
					} else {
						upgrading = true;
						if (callBack != null) {
							callBack.update(sentLength);
						}
					}
				} else {
					DebugLog.logShow("更新錯誤");

					upgrading = false;
					if (upgradeThread != null) {
						if (!upgradeThread.isInterrupted()) {
							upgradeThread.interrupt();
							upgradeThread = null;
						}
					}
					Utils.putSharedPreferences(activity, "FieBot_Integration", updateFlagKey, true, false);
					Utils.putSharedPreferences(activity, "FieBot_Integration", errorAddressKey, "", false);
					if (callBack != null) {
						callBack.error();
					}
				}
			}
		}
	}
	
	public void updateSuccessful() {
		if (callBack != null) {
			callBack.success();
		}
	}

	/**
	 * The total length is reported before upgrading is set. A battery-change receiver is
	 * registered on every call, and the write thread starts last, so it sees the flag already set.
	 */
	public void startUpgrade() {
		if (callBack != null) {
			callBack.startUpgrade(totalLength);
		}
		upgrading = true; 
		BatteryLevelReceiver bluetoothLowBatteryReceiver = new BatteryLevelReceiver(this);
		IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		activity.registerReceiver(bluetoothLowBatteryReceiver, filter);
		
		upgradeThread = new Thread(new IspWriteLoop(this));
		upgradeThread.start();
	}

	// XOR of all bytes
	static int checksum(byte[] data) {
		byte result = data[0];
		for (int index = 1; index < data.length; index++) {
			result ^= data[index];
		}
		return result;
	}

	static void log(String message) {
		DebugLog.logShow(message);
	}
	
	public static interface ISPCallBack {
		public abstract void startUpgrade(int totalLength);
		public abstract void update(int sentLength);
		public abstract void success();
		public abstract void error();
	}
}
