/*
 * Drives the on-screen countdown for CountdownStarter, ticking every 100 ms and updating the
 * caption only when the rounded remaining second changes; on finish it posts a CaptureRunnable 250
 * ms later.
 */
package com.torrodor.camera;

import android.os.CountDownTimer;

final class FaceCountdownTimer extends CountDownTimer {

	FaceCountdownTimer(CountdownStarter starter,
			long millisInFuture) {
		super(millisInFuture, 100L);
		this.starter = starter;
	}

	final CountdownStarter starter;

	@Override
	public final void onFinish() {
		starter.faceView.captureHandler.postDelayed(new CaptureRunnable(this),
				250L);
	}

	@Override
	public final void onTick(long millisUntilFinished) {
		// With 3150 ms, ticks near 2450 ms round to 2 and show 3, then 1 shows 2, then 0 shows 1.
		if (Math.round(millisUntilFinished / 1000.0F) != starter.lastSecond) {
			starter.lastSecond = Math.round(millisUntilFinished / 1000.0F);
			starter.faceView.countDownAnimation(starter.faceView.captureTxt,
					1 + starter.lastSecond);
			starter.faceView.captureTxt.setText("" + (1 + starter.lastSecond));
		}
	}
}
