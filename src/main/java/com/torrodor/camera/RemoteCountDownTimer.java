/*
 * Countdown for remote capture that ticks every 100 ms and reports to the callback only when the
 * rounded seconds left change, using remainingSeconds on the shared mode control as the last
 * reported value. On finish it posts a CaptureAfterCountdown on the mode control's handler 250 ms
 * later.
 */
package com.torrodor.camera;

import android.os.CountDownTimer;

final class RemoteCountDownTimer extends CountDownTimer
{
    final CaptureModeControl captureModeControl;
    private final CaptureModeControl.RemoteCountDownCallBack callBack;
    private final CameraView cameraView;

    RemoteCountDownTimer(CaptureModeControl captureModeControl, long duration, CaptureModeControl.RemoteCountDownCallBack callBack, CameraView cameraView)
	{
		super(duration,  100);
    	this.captureModeControl = captureModeControl;
		this.callBack = callBack;
		this.cameraView = cameraView;
	}
    
	@Override
    public final void onTick(long millisUntilFinished)
	{
		// Example: 2,450 ms left rounds to 2; if remainingSeconds already holds 2 nothing is sent,
		// so reports come roughly once per second.
		if (Math.round(millisUntilFinished / 1000.0f) != captureModeControl.remainingSeconds) {
			// report each new rounded second, passed on plus one
			captureModeControl.remainingSeconds = Math.round(millisUntilFinished / 1000.0f);
			if (callBack != null) {
				callBack.count(captureModeControl.remainingSeconds + 1);
			}
		}
	}
	
    @Override
    public final void onFinish()
	{
		captureModeControl.handler.postDelayed(new CaptureAfterCountdown(this, callBack, cameraView), 250L);
	}
}
