package com.torrodor.bluetooth.le;

final class DockSearchMsgListener implements BLEClient.DockMsgAction {
    final BLEDeviceSearch search;

    DockSearchMsgListener(final BLEDeviceSearch bleSearchActivity) {
        this.search = bleSearchActivity;
    }

    @Override
    public final void dockUpdate(final byte[] bytes) {
        // Messages that arrive while isOwnActivityOnTop is false are dropped, not queued; the rest are
        // handled later on the UI thread.
        if (BLEDeviceSearch.isOwnActivityOnTop(this.search)) {
            this.search.activity.runOnUiThread(new DockMsgDispatchTask(this, bytes));
        }
    }

}
