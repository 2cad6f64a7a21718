/*
 * Stops the automatic scan, then posts scanRestartRunnable on scanHandler to run 500 ms later.
 */
package com.torrodor.bluetooth.le;

final class AutoScanStop implements Runnable {
    final BLEDeviceSearch search;

    AutoScanStop(BLEDeviceSearch search) {
        this.search = search;
    }

    @Override
    public final void run() {
        this.search.scanLeDeviceAuto(false);
        this.search.scanHandler.postDelayed(this.search.scanRestartRunnable, 500L);
    }
}
