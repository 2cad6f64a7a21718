/*
 * Runnable that tells the handler's callback that look-up is enabled, and does nothing when no
 * callback is set.
 */
package com.torrodor.camera.facetracking;

/*Look up 開啟執行緒*/
final class LookUpEnableTask implements Runnable {
		final AutoDockLookUpHandler handler;
		
		LookUpEnableTask(AutoDockLookUpHandler mHandler) {
			handler = mHandler;
		}
		
		@Override
		public final void run() 
		{		
			if (handler.callback != null)
				handler.callback.lookUpEnableState(true);
		}
}
