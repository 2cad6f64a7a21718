/*
 * Blinks the flash twice by switching the camera between torch and off parameters. Each run sleeps
 * its own thread for delay while lit and delayoff2 while dark, so it lasts about 2 × (delay +
 * delayoff2).
 */
package com.torrodor.camera;

import android.hardware.Camera;

final class FlashTorchBlinkRunnable implements Runnable
{
	final CameraView cameraView;

	FlashTorchBlinkRunnable(CameraView cameraView)
	{
		this.cameraView = cameraView;
	}

	@Override
	public final void run()
	{
		if (cameraView.mCamera != null)
		{
			// Both parameter sets start from the camera's current settings and differ only in
			// flash mode, so each can be reapplied without reading the parameters again.
			Camera.Parameters torchParameters = cameraView.mCamera.getParameters();
			Camera.Parameters offParameters = cameraView.mCamera.getParameters();
			torchParameters.setFlashMode("torch");
			offParameters.setFlashMode("off");
			for (int i = 0; ; i++)
			{
				// The loop body runs for i = 0 and 1, and the run returns at i = 2.
				if (i >= 2) return;
				try
				{
					cameraView.mCamera.setParameters(torchParameters);
					Thread.sleep(cameraView.delay);
					cameraView.mCamera.setParameters(offParameters);
					Thread.sleep(cameraView.delayoff2);
				} catch (InterruptedException interruptedException)
				{
					CameraView.log("InterruptedException");
					// After an interrupt the flash is forced off so the torch is not left lit; a
					// failure of that reset is ignored.
					try
					{
						cameraView.mCamera.setParameters(offParameters);
					} catch (RuntimeException ignored)
					{
					}
					return;
				} catch (RuntimeException runtimeException)
				{
					CameraView.log("RuntimeException");
					return;
				}
			}
		}
	}
}
