/*
 * Defers remote setup by posting RemoteInitDelayedTask on the client's workHandler, so initRemote
 * runs there 500 ms later.
 */
package com.torrodor.bluetooth.le;

final class RemoteInitRunnable implements Runnable {
    final BLEClient client;
    
    RemoteInitRunnable(final BLEClient bleClient) {
        this.client = bleClient;
    }

    @Override
    public final void run() {
        this.client.workHandler.postDelayed(new RemoteInitDelayedTask(this), 500);
    }

}
