package com.torrodor.bluetooth.le;

import android.bluetooth.BluetoothDevice;

final class AddScannedDeviceTask implements Runnable {
    final LeScanListener owner;
    
    private final BluetoothDevice device;
    
    AddScannedDeviceTask(final LeScanListener owner, final BluetoothDevice dev) {
        this.owner = owner;
        this.device = dev;
    }

    @Override
    public final void run() {
        // The device is added only when access$6400 returns false for it; otherwise the result is
        // discarded.
        if (!BLEDeviceSearch.access$6400(owner.search, device)) {
            /*暫存新的device*/
            owner.search.bluetoothDevices.add(device);
        }
    }

}
