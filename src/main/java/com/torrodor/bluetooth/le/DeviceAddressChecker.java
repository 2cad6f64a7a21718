/*
 * Reads the saved dock and remote addresses from the search's preferences, resolves them to
 * devices, and marks a reconnect as pending when a resolved device is among the known devices.
 * Depending on which addresses are set and which failed to resolve, it then posts progress, scan
 * or reconnect runnables to the search's handler at staggered delays. All results are written into
 * fields of the shared BLEDeviceSearch, which later runnables such as DockConnector read.
 */
package com.torrodor.bluetooth.le;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;

final class DeviceAddressChecker implements Runnable{

	final BLEDeviceSearch search;
	private boolean dockFailed;
	private boolean remoteFailed;
	
	DeviceAddressChecker(BLEDeviceSearch search) {
		super();
		this.search = search;
		dockFailed = false;
		remoteFailed = false;
	}


	public final void run() {
		// The pending flags are cleared at the start of each run, so a true value from an earlier
		// run cannot survive.
		search.dockReconnectPending =false;
		
		String dockAddress = search.preferences.getString("Select_Dock_Address", "");
		search.remoteReconnectPending =false;
		
		String remoteAddress = search.preferences.getString("Select_Remote_Address", "");
		final BluetoothAdapter bluetoothAdapter = search.getBluetoothAdapter();
		try{
			// A malformed address throws IllegalArgumentException; when that happens the
			// assignment is skipped and the field keeps whatever it held before.
			search.pendingDockDevice = bluetoothAdapter.getRemoteDevice(dockAddress);
		}
		catch(IllegalArgumentException ex ){
			 
			BLEDeviceSearch.log( "dock error:"+ ex);
			
			dockFailed = true;
		}
		
		try {
			search.pendingRemoteDevice = bluetoothAdapter.getRemoteDevice(remoteAddress);
		}
		catch(IllegalArgumentException ex ){
			 
			BLEDeviceSearch.log( "remote error:"+ ex);

			remoteFailed = true;
		}
		
		// check whether the saved devices are among the known devices
		ArrayList<BluetoothDevice> devices =  search.getBluetoothDeviceArray();
		// When the known-device list is empty, none of the address cases run and the progress
		// indicator is only shown and then dismissed 500 ms later.
		if(devices.size() > 0){
			for(int i =0;i<devices.size();i++){
				BluetoothDevice loopDevice = devices.get(i);
				// The null checks are needed because a pending device may never have been
				// resolved.
				if(search.pendingDockDevice != null && loopDevice.getAddress().equals(search.pendingDockDevice.getAddress()))
					search.dockReconnectPending = true;
				if(search.pendingRemoteDevice != null && loopDevice.getAddress().equals(search.pendingRemoteDevice.getAddress()))
					search.remoteReconnectPending = true;
			}

			//dock & remote is not empty
			if(dockAddress.length() > 0 && remoteAddress.length()>0){
				if(dockFailed && remoteFailed){
					search.scanHandler.post(search.showProgressRunnable);
					search.scanHandler.postDelayed(search.dismissProgressRunnable, 500);
				}else if(!dockFailed && remoteFailed){
					search.scanHandler.postDelayed(search.remoteReconnectRunnable, 500);
				}else if(dockFailed && !remoteFailed){
					search.scanHandler.postDelayed(search.scanRunnable, 500);
					search.scanHandler.postDelayed(search.showProgressRunnable, 1000);
				}else if(!dockFailed && !remoteFailed){
					// With both addresses resolved, the scan starts at 500 ms and the remote
					// reconnect at 1500 ms, giving the scan a one-second lead.
					search.scanHandler.postDelayed(search.scanRunnable, 500);
					search.scanHandler.postDelayed(search.remoteReconnectRunnable, 1500);
				}
					
			}//only dock Address is not empty
			else if(dockAddress.length() > 0 && remoteAddress.length()==0){
				if(dockFailed){
					// Rather than posting to the handler, this branch starts a scan directly with
					// the search's auto-connect and scan callbacks.
					search.startScan(search.connectAutoCallBack, search.scanCallBack);
				}else{
					search.scanHandler.postDelayed(search.remoteReconnectRunnable, 500);
				}	
			}//only remote Address is not empty
			else if(dockAddress.length() == 0 && remoteAddress.length()>0){
				if(remoteFailed){
					search.startScan(search.connectAutoCallBack, search.scanCallBack);
				}else{
					search.scanHandler.post(search.showProgressRunnable);
					search.scanHandler.postDelayed(search.scanRunnable, 500);
					search.scanHandler.postDelayed(search.remoteReconnectRunnable, 1000);
				}	
			}//both addresses are empty
			else if(dockAddress.length() == 0 && remoteAddress.length() == 0){
			}
			
		}
		else{
			search.scanHandler.post(search.showProgressRunnable);
			search.scanHandler.postDelayed(search.dismissProgressRunnable, 500);
		}

	} 


}
