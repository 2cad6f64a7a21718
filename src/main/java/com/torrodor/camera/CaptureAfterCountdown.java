/*
 * Runnable posted once the remote countdown finishes: it first ends remote capture through the
 * timer's mode control, passing the same callback, and only then asks the camera view to capture
 * the image.
 */
package com.torrodor.camera;

final class CaptureAfterCountdown implements Runnable
{
	final RemoteCountDownTimer timer;
	private final CaptureModeControl.RemoteCountDownCallBack callBack;
	private final CameraView cameraView;

	CaptureAfterCountdown(RemoteCountDownTimer timer, CaptureModeControl.RemoteCountDownCallBack callBack, CameraView cameraView)
	{
		this.timer = timer;
		this.callBack = callBack;
		this.cameraView = cameraView;
	}

	@Override
	public final void run()
	{
		timer.captureModeControl.stopRemoteCapture (callBack);
		cameraView.captureImage();
	}
}
