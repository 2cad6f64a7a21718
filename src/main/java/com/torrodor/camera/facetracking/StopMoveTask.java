/*
 * Runnable that stops the dock's continuous movement and then posts message 2 to the tracking
 * handler.
 */
package com.torrodor.camera.facetracking;

final class StopMoveTask implements Runnable {
 
 	final AutoTrackingHandler handler;
   
 	StopMoveTask(AutoTrackingHandler mHandler) {
 		handler = mHandler;
 	}
   
 	@Override
 	public final void run() 
 	{   
 		handler.bleDeviceSearch.getDockBLEClient().dockMoveConti_Stop();
 		handler.sendMessage(handler.obtainMessage(2));
 	}
}
