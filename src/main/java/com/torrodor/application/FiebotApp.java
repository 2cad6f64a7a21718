/*
 * An Application subclass that holds one dock BLEClient, one remote BLEClient and one shared
 * LayoutParams for the whole process, so every activity reaches the same objects. Each client
 * getter first rebinds its client to the calling activity, so the most recent caller's activity is
 * the one the client holds.
 */
package com.torrodor.application;

import android.app.Activity;
import android.app.Application;
import android.view.WindowManager;

import com.torrodor.bluetooth.le.BLEClient;

public class FiebotApp extends Application {
	/**
	 * Used for send clients between Activities
	 */
	private BLEClient dockClient = new BLEClient();
	private BLEClient remoteClient = new BLEClient();

	private WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams();

	public BLEClient getDockClient(Activity mActivity) {
		dockClient.setClientActivity(mActivity);
		return dockClient;
	}

	public BLEClient getRemoClient(Activity mActivity) {
		remoteClient.setClientActivity(mActivity);
		return remoteClient;
	}

	public WindowManager.LayoutParams getWindowParams() {
		return windowParams;
	}
}
