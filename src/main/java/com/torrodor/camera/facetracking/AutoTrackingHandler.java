/*
 * Handler running the dock's auto face-tracking cycle. autoTrackingTimer starts a one-second
 * CountdownTask, and once onCountdownFinished sets enabled, messages 1 to 5 act. Message 0 stops
 * the dock, resets both counters, cancels the timer and clears the queues of both this handler and
 * delayHandler. Delayed steps are posted to the separate delayHandler so that a stop can drop them
 * all together. bleDeviceSearch and cameraView must be set before any message arrives.
 */
package com.torrodor.camera.facetracking;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.torrodor.bluetooth.le.BLEDeviceSearch;
import com.torrodor.camera.CameraView;
import com.torrodor.lib.DebugLog;

import java.util.Timer;

public class AutoTrackingHandler extends Handler
{
	AutoTrackingCallback callback;
	public void setAutoTrackingCallback (AutoTrackingCallback callback) {this.callback = callback;}
	
    BLEDeviceSearch bleDeviceSearch;
    CameraView cameraView;
    Timer timer;
    int trackCount = 0;
    int pauseCount = 0;
    private Handler delayHandler = new Handler();
    boolean enabled = false;
    
    public AutoTrackingHandler () {}
    
    
    public AutoTrackingHandler (Looper looper) {
    	super (looper);
    }
    
    public AutoTrackingHandler(BLEDeviceSearch deviceSearch, int devId) {
    }
    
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
			// With tracking never enabled and no countdown running there is nothing to stop, so a
			// repeated stop does nothing.
			if (!enabled && timer == null) return;
			enabled = false;
			trackCount = 0;
			pauseCount = 0;
			bleDeviceSearch.getDockBLEClient().dockMoveConti_Stop();
			if (callback != null) {
				callback.startAutoTrackState (false);
				callback.isAutoTrackingStartState (false);
			}
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
			delayHandler.removeCallbacksAndMessages(null);
			removeCallbacksAndMessages(null);
			DebugLog.logShow ("停止自動追蹤");
		} else if (msg.what == 1) {
			// The counters are reset before the enabled check, so a start message clears them even
			// while disabled.
			trackCount = 0;
			pauseCount = 0;
			if (!enabled) return;
			if (bleDeviceSearch.getDockBLEClient() != null && bleDeviceSearch.getDockBLEClient().isConnect) {
				DebugLog.logShow("開始");
				// Camera id 1 sends tracking command 37 and any other id sends 39; a StopMoveTask
				// follows one second later.
				if (cameraView.getCameraId() == 1) {
					bleDeviceSearch.getDockBLEClient().dockMoveAuto_FaceTracking ((byte) 37, 0, 2, 2);
				} else {
					bleDeviceSearch.getDockBLEClient().dockMoveAuto_FaceTracking ((byte) 39, 0, 2, 2);					
				}
				delayHandler.postDelayed(new StopMoveTask(this), 1000);
			}
		} else if (msg.what == 2) {
			if (!enabled) return;
			if (bleDeviceSearch.getDockBLEClient() != null && bleDeviceSearch.getDockBLEClient().isConnect) {
				DebugLog.logShow("轉動");
				// Each turn counts one step, schedules a move after 100 ms and a stop notice after
				// 8.4 s.
				trackCount++;
				delayHandler.postDelayed(new FaceTrackingMoveTask(this), 100);
				delayHandler.postDelayed(new StopMoveNotifyTask(this), 8400);
			}				
		} else if (msg.what == 3) {
			if (!enabled) return;
			DebugLog.logShow("msg.what == 3");
			delayHandler.postDelayed(new TrackingRetryTask(this), 1000);
		} else if (msg.what == 4) {
			if (!enabled) return;
			if (bleDeviceSearch.getDockBLEClient() != null && bleDeviceSearch.getDockBLEClient().isConnect) {
				DebugLog.logShow("msg.what == 4");
				delayHandler.postDelayed(new DockMoveTask(this), 1000);
			}
		} else if (msg.what == 5) {
			if (!enabled) return;
			DebugLog.logShow("msg.what == 5");
			DebugLog.logShow("暫停");
			// A pause clears trackCount, counts one pause, stops the dock and immediately queues
			// message 2 to turn again.
			trackCount = 0;
			pauseCount++;
			bleDeviceSearch.getDockBLEClient().dockMoveConti_Stop();
			sendMessage (obtainMessage (2));
		}
	}
	
	public void autoTrackingTimer () {
		if (timer != null) {
			timer.cancel();
		}
		timer = new Timer();    
		timer.scheduleAtFixedRate (new CountdownTask(this), 0, 1000);
	}
	
	static void logMessage(String message) {
		DebugLog.logShow(message);
	}

	/** CountdownTask: the countdown is over, tracking starts. */
	static void onCountdownFinished(AutoTrackingHandler handler) {
		handler.enabled = true;
		// callback is called here without a null check, so it must be set before the countdown
		// ends.
		handler.callback.startAutoTrackState(true);
	}
	
	public interface AutoTrackingCallback
	{
		void startAutoTrackState (boolean enable);
		void isAutoTrackingStartState (boolean enable);
	}

}
