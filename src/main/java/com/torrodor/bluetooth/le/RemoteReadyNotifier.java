package com.torrodor.bluetooth.le;

/**
 * Runs 1 s after the connect ack and reports REMO_CONNECTED_ACK.
 */
final class RemoteReadyNotifier implements Runnable {
    private final RemoteDataHandler parent;

    RemoteReadyNotifier(RemoteDataHandler remoteDataHandler) {
        this.parent = remoteDataHandler;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.parent.manager.search.remoteMsgAction.onAction(BLEDeviceSearch.REMO_CONNECTED_ACK);
    }
}
