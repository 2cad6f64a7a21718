/*
 * Decorates a dock error callback: on status 0 it calls dockBLEDisconnect before anything else,
 * and each status is then passed to the delegate; with a null delegate nothing more happens.
 */
package com.torrodor.bluetooth.le;

final class DockErrorRelay implements BLEClient.ErrorAction {
    final BLEDeviceSearch search;
    private final BLEClient.ErrorAction delegate;

    DockErrorRelay(BLEDeviceSearch search, BLEClient.ErrorAction errorAction) {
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
