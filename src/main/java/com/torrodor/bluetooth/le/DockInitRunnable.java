/*
 * Defers dock setup: running it posts DockInitDelayedTask on the client's uiHandler, which calls
 * initDock 500 ms later.
 */
package com.torrodor.bluetooth.le;

final class DockInitRunnable implements Runnable {
    final BLEClient client;
    
    DockInitRunnable(final BLEClient bleClient) {
        this.client = bleClient;
    }

    @Override
    public final void run() {
        this.client.uiHandler.postDelayed(new DockInitDelayedTask(this), 500);
    }

}
