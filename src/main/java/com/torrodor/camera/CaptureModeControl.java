/*
 * Starts a capture either at once or after a countdown of timerSeconds, set through setTimerSec.
 * remoteCapture captures directly when the timer is 0, or starts a RemoteCountDownTimer given this
 * controller, the callback and the camera view. If a countdown is already running, it stops that
 * countdown and captures straight away. remoteCapturing, remainingSeconds and countDownTimer make
 * up the countdown state; resetRemoteCapture clears all three, and both cancel and
 * stopRemoteCapture use it.
 */
package com.torrodor.camera;

import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;

import com.torrodor.lib.DebugLog;

public class CaptureModeControl {
	private int timerSeconds = 0;
	private boolean remoteCapturing = false;
	private CountDownTimer countDownTimer;
	private CameraView cameraView;

	Handler handler = new Handler();

	int remainingSeconds;

	public CaptureModeControl(Context mContext, CameraView cameraView) {
		this.cameraView = cameraView;
	}

	public void setTimerSec(int second) {
		timerSeconds = second;
	}

	public void remoteCapture(int cameratype, RemoteCountDownCallBack callBack) {
		try {
			if (timerSeconds == 0) {// 不須倒數則馬上拍照
				cameraView.captureImage();
			} else {// 須進行倒數
				// 如果重複呼叫就先停
				if (remoteCapturing == false) {
					if (callBack != null) {
						callBack.startCount(); // 呼叫開始倒數的event
					}

					remoteCapturing = true;
					// For 3 seconds, the timer below is given 3*1000 + 3*(1000/20) = 3150 ms.
					remainingSeconds = timerSeconds;
					// 倒數總毫秒數為每秒1050毫秒
					countDownTimer = new RemoteCountDownTimer(this,
							remainingSeconds * 1000 + remainingSeconds
									* (1000 / 20), callBack, cameraView)
							.start();
				} else {
					stopRemoteCapture(callBack);
					cameraView.captureImage();
				}
			}
		} catch (RuntimeException e) {
			// Runtime failures from capturing or starting the timer are only logged, so the
			// countdown state may remain set.
			DebugLog.logShow("error:" + e.toString());
		}
	}

	final void stopRemoteCapture(RemoteCountDownCallBack callBack) {
		if (callBack != null) {
			callBack.stopCount();
		}
		resetRemoteCapture();
	}

	private void resetRemoteCapture() {
		this.remainingSeconds = 0;
		remoteCapturing = false;
		if (countDownTimer != null) {
			countDownTimer.cancel();
			countDownTimer = null;
		}
	}

	public boolean isRemoteCapture() {
		return remoteCapturing;
	}

	public void cancel() {
		resetRemoteCapture();
	}

	public static interface RemoteCountDownCallBack {
		public void startCount();

		public void count(int remainingSeconds);

		public void stopCount();
	}
}
