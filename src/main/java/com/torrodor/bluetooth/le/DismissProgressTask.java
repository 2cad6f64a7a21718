/*
 * Posted on scanHandler to ask the auto-connect callback to hide its progress indicator, and does
 * nothing when no callback is set.
 */
package com.torrodor.bluetooth.le;

final class DismissProgressTask implements Runnable {
	final BLEDeviceSearch search;

	DismissProgressTask(BLEDeviceSearch search) {
		this.search = search;
	}

	@Override
	public final void run() {
		if (search.connectAutoCallBack != null) {
			search.connectAutoCallBack.dismissProgress();
		}
	}
}
