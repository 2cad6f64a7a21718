/*
 * Tells the scan callback that a scan is about to begin, then restarts scanLeDevice with that same
 * callback.
 */
package com.torrodor.bluetooth.le;

final class ScanTask implements Runnable {
	final BLEDeviceSearch search;

	ScanTask(BLEDeviceSearch search) {
		this.search = search;
	}

	@Override
	public final void run() {
		if (search.scanCallBack != null) {
			search.scanCallBack.beforeScanLeDevice();
		}
		search.scanLeDevice(search.scanCallBack);
	}
}
