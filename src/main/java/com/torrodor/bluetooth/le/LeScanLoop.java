/*
 * Polls bluetoothDevices while scanning is set, rebuilding the dock and remote lists from scratch
 * on each pass by exact name match against Dock_Name and Remote_Name, then posts both lists to the
 * UI thread; the 250 ms sleep gives about four updates a second.
 */
package com.torrodor.bluetooth.le;

import android.bluetooth.BluetoothDevice;

import java.util.Arrays;

final class LeScanLoop implements Runnable {
    final BLEDeviceSearch search;
    private final BLEDeviceSearch.ScanLeDeviceCallBack callback;

    LeScanLoop(BLEDeviceSearch search, BLEDeviceSearch.ScanLeDeviceCallBack callback) {
        this.search = search;
        this.callback = callback;
    }

    @Override
    public final void run() {
        // The loop ends only when scanning turns false; an interrupt during the sleep is printed
        // and the loop carries on.
        while (this.search.scanning) {
            this.search.dockDataList.clear();
            this.search.remoteDataList.clear();

            for (int i = 0; i < this.search.bluetoothDevices.size(); i++) {
                BluetoothDevice device = (BluetoothDevice)this.search.bluetoothDevices.get(i);
                if (device.getName() != null) {
                    // The dock check comes first, so a name listed in both arrays lands only in
                    // the dock list; containsDevice keeps each device once per list.
                    if (Arrays.asList(BLEDeviceSearch.Dock_Name).contains(device.getName()) &&
                            !BLEDeviceSearch.containsDevice(this.search.dockDataList, device)) {
                        this.search.dockDataList.add(this.search.dockDataList.size(), BLEDeviceSearch.toBLEDevice(this.search, device, "1"));
                    } else if (Arrays.asList(BLEDeviceSearch.Remote_Name).contains(device.getName()) &&
                            !BLEDeviceSearch.containsDevice(this.search.remoteDataList, device)) {
                        this.search.remoteDataList.add(this.search.remoteDataList.size(), BLEDeviceSearch.toBLEDevice(this.search, device, "2"));
                    }
                }
            }

            if (this.search.activity != null) {
                // The callback receives the live list objects, which the next pass clears and
                // refills.
                this.search.activity.runOnUiThread(new ScanResultNotifier(this, callback));
            }
            try {
                Thread.sleep(250L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
