package com.torrodor.bluetooth.le;

/**
 * Runs on scanHandler 1000 ms after the init-done message and fires action 801.
 */
final class DockInitDelayTask implements Runnable {
    final DockMsgDispatchTask owner;
    
    DockInitDelayTask(final DockMsgDispatchTask owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.owner.search.otherDeviceMsgAction.onAction(801);
    }

}
