/*
 * Wraps a remote-control error callback: a status of 0 first drops the remote link through
 * remoteBLEDisconnect, and every status is then forwarded to the wrapped callback when one is set.
 */
package com.torrodor.bluetooth.le;

final class RemoteErrorHandler implements BLEClient.ErrorAction {
    final BLEDeviceSearch search;
    private final BLEClient.ErrorAction delegate;

    RemoteErrorHandler(BLEDeviceSearch search, BLEClient.ErrorAction errorAction) {
        this.search = search;
        this.delegate = errorAction;
    }

    @Override // com.torrodor.bluetooth.le.BLEClient.ErrorAction
    public final void onStatus(int result) {
        if (result == 0) {
            this.search.remoteBLEDisconnect();
        }
        if (this.delegate != null) {
            this.delegate.onStatus(result);
        }
    }
}
