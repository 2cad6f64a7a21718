/*
 * Receives each BLE scan result and passes only the device to AddScannedDeviceTask on the UI
 * thread, so the device list changes only there. The rssi and scan record are not used.
 */
package com.torrodor.bluetooth.le;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

final class LeScanListener implements BluetoothAdapter.LeScanCallback {
    final BLEDeviceSearch search;
    
    LeScanListener(final BLEDeviceSearch bleSearchActivity) {
        this.search = bleSearchActivity;
    }

    @Override
    public final void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        this.search.activity.runOnUiThread(new AddScannedDeviceTask(this, device));
    }

}
