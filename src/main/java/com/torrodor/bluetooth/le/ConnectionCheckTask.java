package com.torrodor.bluetooth.le;

final class ConnectionCheckTask implements Runnable {
    final DockMsgTask owner;
    
    ConnectionCheckTask(final DockMsgTask owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // DOCK_START_INIT_DONE needs both the dock and remote clients to exist and be connected;
        // otherwise nothing happens and nothing retries.
        if(owner.owner.search.dockClient == null || !owner.owner.search.dockClient.isConnect || owner.owner.search.remoteClient == null || !owner.owner.search.remoteClient.isConnect){
            return;
        }
        owner.owner.search.dockMsgAction.onAction(BLEDeviceSearch.DOCK_START_INIT_DONE);
    }

}
