/*
 * When run, follows the timer's starter to its face view, captures an image, then stops motor
 * movement and capture.
 */
package com.torrodor.camera;

final class CaptureRunnable implements Runnable {
	final FaceCountdownTimer timer;

	CaptureRunnable(FaceCountdownTimer timer) {
		this.timer = timer;
	}

	@Override
	public final void run() {
		timer.starter.faceView.cameraView.captureImage();
		timer.starter.faceView.stopMotorMove();
		timer.starter.faceView.stopCapture();
	}
}
