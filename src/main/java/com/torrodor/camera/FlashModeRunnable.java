/*
 * Each run reapplies the view's current flashMode field through setFlashLightMode.
 */
package com.torrodor.camera;

final class FlashModeRunnable implements Runnable
{
	final CameraView cameraView;

	FlashModeRunnable(CameraView cameraView)
	{
		this.cameraView = cameraView;
	}

	@Override
	public final void run()
    {
		this.cameraView.setFlashLightMode(this.cameraView.flashMode);
    }
}
