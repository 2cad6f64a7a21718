/*
 * Runnable that asks the handler's dock BLE client for one automatic face-tracking move, always
 * with the same fixed arguments.
 */
package com.torrodor.camera.facetracking;

final class FaceTrackingMoveTask implements Runnable {
	     
       final AutoTrackingHandler handler;
         
      FaceTrackingMoveTask(AutoTrackingHandler mHandler) {
         handler = mHandler;
      }
         
       @Override
       public final void run() 
       {         
    	   handler.bleDeviceSearch.getDockBLEClient().dockMoveAuto_FaceTracking((byte)0x25, 1, 0, 2);
              
       }
}
