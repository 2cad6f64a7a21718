/*
 * Runnable that posts message 2 while the handler's trackCount is below 4, and message 5 once it
 * reaches 4.
 */
package com.torrodor.camera.facetracking;

/*追蹤重試次數*/
final class TrackingRetryTask implements Runnable {
	final AutoTrackingHandler handler;

	TrackingRetryTask(AutoTrackingHandler mHandler) {
		handler = mHandler;
	}

	@Override
	public final void run() {
		if (handler.trackCount < 4)
			handler.sendMessage(handler.obtainMessage(2));
		else	handler.sendMessage(handler.obtainMessage(5));
	}
}
