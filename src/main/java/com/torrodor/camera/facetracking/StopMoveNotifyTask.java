/*
 * Runnable that stops the dock's continuous movement over BLE and only then posts message 4 to the
 * tracking handler.
 */
package com.torrodor.camera.facetracking;

final class StopMoveNotifyTask implements Runnable {
 
 	final AutoTrackingHandler handler;
   
 	StopMoveNotifyTask(AutoTrackingHandler mHandler) {
 		handler = mHandler;
 	}
   
 	@Override
 	public final void run() 
 	{   
 		handler.bleDeviceSearch.getDockBLEClient().dockMoveConti_Stop();
 		handler.sendMessage(handler.obtainMessage(4));
 	}
}
