/*
 * Runs 1500 ms after a dock ISP finish message and reports success to dockIsp, skipping the call
 * if dockIsp is null by then.
 */
package com.torrodor.bluetooth.le;

final class UpdateSuccessTask implements Runnable {
    final DockMsgTask owner;
    
    UpdateSuccessTask(final DockMsgTask owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        if(owner.owner.search.dockIsp != null){
            owner.owner.search.dockIsp.updateSuccessful();
        }
    }

}
