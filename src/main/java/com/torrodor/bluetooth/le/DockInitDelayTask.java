package com.torrodor.bluetooth.le;

/**
 * Runs on scanHandler 1000 ms after the init-done message and fires WAND_START_INIT_DONE.
 */
final class DockInitDelayTask implements Runnable {
    final DockMsgDispatchTask owner;
    
    DockInitDelayTask(final DockMsgDispatchTask owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.owner.search.otherDeviceMsgAction.onAction(BLEDeviceSearch.WAND_START_INIT_DONE);
    }

}
