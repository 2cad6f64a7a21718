/*
 * Wraps a dock error callback. A status of 0 first tears down the dock link through
 * dockBLEDisconnect, then every status, 0 included, goes on to the wrapped callback if one was
 * given.
 */
package com.torrodor.bluetooth.le;

final class DockErrorHandler implements BLEClient.ErrorAction {
    final BLEDeviceSearch search;
    private final BLEClient.ErrorAction delegate;

    DockErrorHandler(BLEDeviceSearch search, BLEClient.ErrorAction errorAction) {
        this.search = search;
        this.delegate = errorAction;
    }

    @Override // com.torrodor.bluetooth.le.BLEClient.ErrorAction
    public final void onStatus(int result) {
        if (result == 0) {
            this.search.dockBLEDisconnect();
        }
        if (this.delegate != null) {
            this.delegate.onStatus(result);
        }
    }
}
