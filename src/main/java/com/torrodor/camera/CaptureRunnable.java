package com.torrodor.camera;

final class CaptureRunnable implements Runnable {
	final FaceCountdownTimer timer;

	CaptureRunnable(FaceCountdownTimer timer) {
		this.timer = timer;
	}

	@Override
	public final void run() {
		// Shoots first, then runs the view's follow-up steps.
		timer.starter.view.cameraView.captureImage();
		MagicWandFaceView.access$4500(timer.starter.view);
		timer.starter.view.stopCapture();
	}
}
