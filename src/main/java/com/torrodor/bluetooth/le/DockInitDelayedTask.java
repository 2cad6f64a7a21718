/*
 * Calls initDock on the client that DockInitRunnable holds, once uiHandler's 500 ms delay has
 * passed.
 */
package com.torrodor.bluetooth.le;

final class DockInitDelayedTask implements Runnable {
    final DockInitRunnable owner;
    
    DockInitDelayedTask(final DockInitRunnable owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.client.initDock();
    }
    
}
