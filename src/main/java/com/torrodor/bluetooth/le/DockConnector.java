package com.torrodor.bluetooth.le;

/**
 * Connects the dock client to the saved device when the address checker found that device among
 * the known ones and the client is not already connected, schedules the progress indicator after
 * 2250 ms, and notifies the callback if one is set. Otherwise it falls back to a fresh scan.
 */
final class DockConnector implements Runnable{

	final BLEDeviceSearch search;


	DockConnector(BLEDeviceSearch search) {
		super();
		this.search = search;
	}


	public final void run() {
		if(search.dockReconnectPending) {
			if(!search.dockClient.isConnect){
				search.dockClient.Connect(search.pendingDockDevice,"1");
				search.scanHandler.postDelayed(search.showProgressRunnable, 2250);
				if(search.connectAutoCallBack != null)
					search.connectAutoCallBack.connectDock(false);
			}
					
		} else {
			search.startScan(search.connectAutoCallBack, search.scanCallBack);
		}
	}

}
