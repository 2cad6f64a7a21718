/*
 * Stops face tracking and motor movement on the view, drops every pending message and callback on
 * its handler, then clears resetPending.
 */
package com.torrodor.camera;

final class CleanupRunnable
  implements Runnable
{
  final MagicWandFaceView faceView;

  CleanupRunnable(MagicWandFaceView faceView)
  {
    this.faceView = faceView;
  }

  @Override
  public final void run()
  {
    this.faceView.stopTracking();
    this.faceView.stopMotorMove();
    this.faceView.handler.removeCallbacksAndMessages(null);
    this.faceView.resetPending = false;
  }
}
