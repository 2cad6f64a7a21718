/*
 * Runs once the countdown has finished: through the timer's control it stops the countdown,
 * captures an image on the camera view, then reports the remote capture as finished, strictly in
 * that order.
 */
package com.torrodor.camera;

/**
 * 捕获可运行
 **/

final class StickFaceCaptureRunnable implements Runnable {

    final StickFaceCountdownTimer timer;
    private final StickFaceModeControl.RemoteCountDownCallBack callback;
    private final CameraView view;

    StickFaceCaptureRunnable(StickFaceCountdownTimer timer, StickFaceModeControl.RemoteCountDownCallBack callback,
                             CameraView view) {
        this.timer = timer;
        this.callback = callback;
        this.view = view;
    }

    @Override
    public final void run() {
        timer.control.stopCountdown(callback);
        view.captureImage();
        timer.control.finishRemoteCapture();
    }
}
