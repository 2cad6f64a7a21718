/*
 * Handler that drives an automatic dock look-up. autoDockLookUp starts a one-second Timer running
 * DockCountdownTask. Message 0 cancels that timer, drops every pending message and runnable, and
 * reports the state off. Message 1 moves a connected dock away from a tilt limit depending on the
 * camera, then re-enables look-up 2.5 s later. setBLEDeviceSearch and setCameraView must be called
 * before message 1 arrives, since it reads both without null checks.
 */
package com.torrodor.camera.facetracking;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.torrodor.bluetooth.le.BLEDeviceSearch;
import com.torrodor.camera.CameraView;
import com.torrodor.lib.DebugLog;

import java.util.Timer;

public class AutoDockLookUpHandler extends Handler
{
	AutoDockLookUpCallback callback;
	public void setAutoDockLookUpCallback (AutoDockLookUpCallback callback) {this.callback = callback;}
	
    private BLEDeviceSearch bleDeviceSearch;
    private CameraView cameraView;
    Timer timer;
    
    public AutoDockLookUpHandler (Looper looper) {
    	super (looper);
    }
    
    public AutoDockLookUpHandler(BLEDeviceSearch deviceSearch, int devId) {
    }
    
    public AutoDockLookUpHandler () {}
    
    public void setBLEDeviceSearch (BLEDeviceSearch deviceSearch) {
    	bleDeviceSearch = deviceSearch;
    }
    
    public void setCameraView (CameraView cameraView) {
    	this.cameraView = cameraView;
    }
    
	@Override
	public void handleMessage (Message msg){
		super.handleMessage(msg);
		if (msg.what == 0) {
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
			// Passing null clears every queued message and runnable, including a pending
			// LookUpEnableTask.
			removeCallbacksAndMessages(null);
			if (callback != null) {callback.startAutoDockLookUpState(false);}
		} else if (msg.what == 1) {
			if (bleDeviceSearch.getDockBLEClient() != null && bleDeviceSearch.getDockBLEClient().isConnect) {
				// Camera id 1 with dockLimit 2 sends the up command, camera id 0 with dockLimit 1
				// the down command; any other combination sends nothing but still schedules the
				// re-enable.
				if (cameraView.getCameraId() == 1 && bleDeviceSearch.dockLimit == 2) {
					DebugLog.logShow("前鏡頭 下極限 抬頭");
					if(callback != null) {callback.lookUpEnableState(false);}
		        	bleDeviceSearch.getDockBLEClient().dockMoveConti_PHASE_II_Up(0, 2, 1);
				} else if (cameraView.getCameraId() == 0 && bleDeviceSearch.dockLimit == 1) {
					DebugLog.logShow("後鏡頭 上極限 抬頭");
					if(callback != null) {callback.lookUpEnableState(false);}
		        	bleDeviceSearch.getDockBLEClient().dockMoveConti_PHASE_IIII_Down(0, 2, 1);
				}
				postDelayed(new LookUpEnableTask(this), 2500);
			}
		}
	}
	
	public void autoDockLookUp () {
		if (timer != null) {
			timer.cancel();
		}
		// A new Timer replaces the cancelled one, so repeated calls keep only one countdown
		// running.
		timer = new Timer();    
		timer.scheduleAtFixedRate (new DockCountdownTask(this), 0, 1000);
	}
	
	static void error(String message) {
		DebugLog.logShow(message);
	}

	/** DockCountdownTask: the countdown is over, look-up is on. */
	void enableLookUp() {
		if (callback != null) {callback.startAutoDockLookUpState(true);}
	}
	
	public interface AutoDockLookUpCallback
	{
		void startAutoDockLookUpState (boolean enable);
		void lookUpEnableState (boolean enable);
	}
}
