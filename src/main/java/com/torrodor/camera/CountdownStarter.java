/*
 * Starts the capture countdown: it records timerSec as the last shown second and launches a
 * FaceCountdownTimer for timerSec seconds.
 */
package com.torrodor.camera;

final class CountdownStarter
  implements Runnable
{
  int lastSecond;
  final MagicWandFaceView faceView;

  CountdownStarter(MagicWandFaceView faceView)
  {
    this.faceView = faceView;
  }

  @Override
  public final void run()
  {
    this.lastSecond = this.faceView.timerSec;
    // each second gets an extra 50 ms of slack
    int i = 1000 * this.faceView.timerSec + 50 * this.faceView.timerSec;
    // For timerSec 3 this is 3150 ms.
    this.faceView.countDownTimer = new FaceCountdownTimer(this, i);
    this.faceView.countDownTimer.start();
  }
}
