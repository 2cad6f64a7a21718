/*
 * Keeps the same dock and remote BLEClient pair inside a singleton that is created on the first
 * call to getInstance and reused afterwards. Each getter rebinds its client to the activity that
 * asks for it before returning the client.
 */
package com.torrodor.application;

import android.app.Activity;

import com.torrodor.bluetooth.le.BLEClient;

public class FiebotClient {
	/**
	 * Used for send clients between Activities
	 */
	static FiebotClient instance;
	private BLEClient dockClient = new BLEClient();
	private BLEClient remoteClient = new BLEClient();

	public static FiebotClient getInstance() {
		if (instance == null)
			instance = new FiebotClient();
		return instance;
	}

	public BLEClient getDockClient(Activity mActivity) {
		dockClient.setClientActivity(mActivity);
		return dockClient;
	}

	public BLEClient getRemoClient(Activity mActivity) {
		remoteClient.setClientActivity(mActivity);
		return remoteClient;
	}
}
