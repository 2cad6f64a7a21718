package com.torrodor.bluetooth.le;

final class RemoteMsgListener implements BLEClient.RemoteMsgAction {
    final BLEDeviceSearch search;

    RemoteMsgListener(final BLEDeviceSearch bleSearchActivity) {
        this.search = bleSearchActivity;
    }

    @Override
    public final void remoteUpdate(final byte[] bytes) {
        // Messages are dropped while isOwnActivityOnTop is false; the rest go to RemoteDataHandler on the
        // UI thread.
        if (BLEDeviceSearch.isOwnActivityOnTop(this.search)) {
            this.search.activity.runOnUiThread(new RemoteDataHandler(this, bytes));
        }
    }
    
}
