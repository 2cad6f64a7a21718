package com.torrodor.bluetooth.le;

/**
 * Runs 3 s after the connect ack. It reports REMO_INIT_DONE again, then asks the remote for its
 * version.
 */
final class RemoteVersionQuery implements Runnable {
    private final RemoteDataHandler parent;

    RemoteVersionQuery(RemoteDataHandler remoteDataHandler) {
        this.parent = remoteDataHandler;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.parent.manager.search.remoteMsgAction.onAction(BLEDeviceSearch.REMO_INIT_DONE);
        BLEDeviceSearch.log("取得版本");
        this.parent.manager.search.remoteClient.remoteGet_Version();
    }
}
