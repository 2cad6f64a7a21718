/*
 * Starts the automatic BLE scan, showing progress first when connectAutoCallBack is set, then
 * posts dockRetryRunnable on scanHandler to run 500 ms later.
 */
package com.torrodor.bluetooth.le;

final class AutoScanStart implements Runnable {
    final BLEDeviceSearch search;

    AutoScanStart(BLEDeviceSearch search) {
        this.search = search;
    }

    @Override // java.lang.Runnable
    public final void run() {
        if (this.search.connectAutoCallBack != null) {
            this.search.connectAutoCallBack.showProgress();
        }
        this.search.scanLeDeviceAuto(true);
        this.search.scanHandler.postDelayed(this.search.dockRetryRunnable, 500L);
    }
}
