/*
 * Counts down from 10, one step per timer run; at zero it signals the handler's callback if one is
 * set, posts message 1, and cancels and clears the handler's timer.
 */
package com.torrodor.camera.facetracking;

import java.util.TimerTask;

final class CountdownTask extends TimerTask {
	CountdownTask(AutoTrackingHandler handler) {
		this.handler=handler;
	}

	final AutoTrackingHandler handler;
	
	int i = 10;
	public final void run() {
		
		AutoTrackingHandler.logMessage("timer倒數:"+i);
		i-=1;
		if (i == 0) {
			if (handler.callback != null) {
				handler.callback.isAutoTrackingStartState(true);
				AutoTrackingHandler.onCountdownFinished(handler);
			}				
			handler.sendMessage(handler.obtainMessage(1));
			handler.timer.cancel();
			handler.timer = null;
		}
	}

}
