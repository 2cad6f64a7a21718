/*
 * Calls initRemote on the client that RemoteInitRunnable holds, after workHandler's 500 ms delay
 * has passed.
 */
package com.torrodor.bluetooth.le;

final class RemoteInitDelayedTask implements Runnable {
    final RemoteInitRunnable owner;
    
    RemoteInitDelayedTask(final RemoteInitRunnable owner) {
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        this.owner.client.initRemote();
    }

}
