/*
 * Timer tick that counts down from 2; on the second run it posts message 1, cancels the handler's
 * timer and enables look-up.
 */
package com.torrodor.camera.facetracking;

import java.util.TimerTask;

/*計時器*/
final class DockCountdownTask extends TimerTask {
	int countdown = 2;
	final AutoDockLookUpHandler handler;
	
	DockCountdownTask(AutoDockLookUpHandler mHandler) {
		handler = mHandler;
	}
	
	@Override
	public final void run() {
		AutoDockLookUpHandler.error("dockTimer倒數:" + countdown);
		countdown--;
		if (countdown == 0) {
			handler.sendMessage(handler.obtainMessage(1));
			handler.timer.cancel();
			handler.enableLookUp();
		}
	}

}
