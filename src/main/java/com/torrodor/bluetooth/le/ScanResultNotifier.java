/*
 * Posted by LeScanLoop through runOnUiThread, it hands the search's current dock and remote lists
 * to the scan callback; a null callback makes it a no-op.
 */
package com.torrodor.bluetooth.le;

final class ScanResultNotifier implements Runnable {
    private final BLEDeviceSearch.ScanLeDeviceCallBack callback;
    private final LeScanLoop loop;

    ScanResultNotifier(LeScanLoop leScanLoop, BLEDeviceSearch.ScanLeDeviceCallBack scanLeDeviceCallBack) {
        this.loop = leScanLoop;
        this.callback = scanLeDeviceCallBack;
    }

    @Override // java.lang.Runnable
    public final void run() {
        if (this.callback != null) {
            this.callback.scanLeDeviceResult(this.loop.search.dockDataList, this.loop.search.remoteDataList);
        }
    }
}
