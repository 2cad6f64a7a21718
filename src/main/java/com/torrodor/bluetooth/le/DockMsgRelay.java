package com.torrodor.bluetooth.le;

final class DockMsgRelay implements BLEClient.DockMsgAction {
    final BLEDeviceSearch search;
    
    DockMsgRelay(final BLEDeviceSearch bleSearchActivity) {
        this.search = bleSearchActivity;
    }

    @Override
    public final void dockUpdate(final byte[] bytes) {
        // Messages are dropped, not queued, while isOwnActivityOnTop is false; the rest go to DockMsgTask
        // on the UI thread.
        if (BLEDeviceSearch.isOwnActivityOnTop(this.search)) {
            this.search.activity.runOnUiThread(new DockMsgTask(this, bytes));
        }
    }
    
}
