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
        // The device is added only when isListed returns false for it; otherwise the result is
        // discarded.
        if (!BLEDeviceSearch.isListed(owner.search, device)) {
            /*暫存新的device*/
            owner.search.bluetoothDevices.add(device);
        }
    }

}
