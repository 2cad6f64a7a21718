/*
 * Shows a long "Remote restart power" toast on BLEClient.activity. GattCallback posts it to the UI
 * thread when a remote reconnects with its ISP-pending flag set.
 */
package com.torrodor.bluetooth.le;

import android.widget.Toast;

final class RemoteRestartToastTask implements Runnable {
    final GattCallback callback;
    
    RemoteRestartToastTask(final GattCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void run() {
        Toast.makeText(BLEClient.activity, "Remote restart power！", Toast.LENGTH_LONG).show();
    }

}
