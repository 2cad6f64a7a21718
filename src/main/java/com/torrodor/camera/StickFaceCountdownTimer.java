/*
 * Counts down with 100 ms ticks, reports each change of the rounded remaining seconds to the
 * callback, and when time runs out posts a capture task to the control's main handler 250 ms
 * later.
 */
package com.torrodor.camera;

import android.os.CountDownTimer;

/**
 * 倒计时任务
 **/

final class StickFaceCountdownTimer extends CountDownTimer {

    final StickFaceModeControl control;
    private final StickFaceModeControl.RemoteCountDownCallBack callback;
    private final CameraView view;

    StickFaceCountdownTimer(StickFaceModeControl control, long millisInFuture,
                            StickFaceModeControl.RemoteCountDownCallBack callback, CameraView view) {
        super(millisInFuture, 100);
        this.control = control;
        this.callback = callback;
        this.view = view;
    }

    @Override
    public final void onTick(long millisUntilFinished) {
        // Rounding, not truncation: at 2950 ms left sec is 3, and since remainingSec lives on the
        // control, the callback fires once per change, here with 4.
        final int sec = Math.round(millisUntilFinished / 1000f);
        if (sec != control.remainingSec) {
            control.remainingSec = sec;
            if (callback != null) {
                callback.count(control.remainingSec + 1);
            }
        }
    }

    @Override
    public final void onFinish() {
        // 倒计时结束后稍等片刻再拍照
        control.mainHandler.postDelayed(new StickFaceCaptureRunnable(this, callback, view), 250);

    }
}
