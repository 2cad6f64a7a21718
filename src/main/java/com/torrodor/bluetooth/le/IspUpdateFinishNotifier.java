/*
 * Delayed last step of a remote firmware update: it reaches BLEDeviceSearch through the handler's
 * listener and tells remoteIsp the update succeeded, doing nothing when remoteIsp is null.
 */
package com.torrodor.bluetooth.le;

final class IspUpdateFinishNotifier implements Runnable {
    private final RemoteDataHandler parent;

    IspUpdateFinishNotifier(RemoteDataHandler remoteDataHandler) {
        this.parent = remoteDataHandler;
    }

    @Override // java.lang.Runnable
    public final void run() {
        if (this.parent.manager.search.remoteIsp != null) {
            this.parent.manager.search.remoteIsp.updateSuccessful();
        }
    }
}
