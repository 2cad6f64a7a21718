/*
 * Moves the dock one step through the handler's BLE client, picking up or down from trackCount
 * parity and the camera id, then posts message 3 back to the handler.
 */
package com.torrodor.camera.facetracking;

/* 搖會台移動任務
 * 
 * 
 * */
final class DockMoveTask implements Runnable {
	DockMoveTask(AutoTrackingHandler handler) {
		this.handler=handler;
	}

	final AutoTrackingHandler handler;
	
	public final void run() {
		
		// Camera id 1 flips the parity: trackCount 3 moves up there but down with any other id.
		if(this.handler.cameraView.getCameraId()==1)
		{
			if (this.handler.trackCount % 2 != 0) {
				this.handler.bleDeviceSearch.getDockBLEClient().dockMoveSingle_PHASE_II_Up(0, 2, 2);
			} else {
				this.handler.bleDeviceSearch.getDockBLEClient().dockMoveSingle_PHASE_IIII_Down(0, 2, 2);
			}
		} else {
			if (this.handler.trackCount % 2 == 0) {
				this.handler.bleDeviceSearch.getDockBLEClient().dockMoveSingle_PHASE_II_Up(0, 2, 2);
			} else {
				this.handler.bleDeviceSearch.getDockBLEClient().dockMoveSingle_PHASE_IIII_Down(0, 2, 2);
			}
		}
		this.handler.sendMessage(this.handler.obtainMessage(3));
	}

}
