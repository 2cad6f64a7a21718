/*
 * Shows a long "Dock restart power" toast on BLEClient.activity. GattCallback posts it to the UI
 * thread when a dock reconnects with its ISP-pending flag set.
 */
package com.torrodor.bluetooth.le;

import android.widget.Toast;

final class DockRestartToastTask implements Runnable {
    final GattCallback callback;
    
    DockRestartToastTask(final GattCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void run() {
        Toast.makeText(BLEClient.activity, "Dock restart power！", Toast.LENGTH_LONG).show();
    }

}
