package com.torrodor.bluetooth.le;

/**
 * Shows progress through connectAutoCallBack; the twin of DismissProgressTask.
 */
final class ShowProgressTask implements Runnable {
	final BLEDeviceSearch search;

	ShowProgressTask(BLEDeviceSearch search) {
		this.search = search;
	}

	@Override
	public final void run() {
		if (search.connectAutoCallBack != null) {
			search.connectAutoCallBack.showProgress();
		}
	}
}
