package com.torrodor.bluetooth.le;

/**
 * Runs 1 s after the connect ack and reports action 100.
 */
final class RemoteReadyNotifier implements Runnable {
    private final RemoteDataHandler parent;

    RemoteReadyNotifier(RemoteDataHandler remoteDataHandler) {
        this.parent = remoteDataHandler;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.parent.manager.search.remoteMsgAction.onAction(100);
    }
}
