/*
 * Flashes the torch once: on, sleep delay, off, then sleep delayoff on the running thread. An
 * interrupt forces the flash off, and camera runtime failures are logged and end the run.
 */
package com.torrodor.camera;

import android.hardware.Camera;

final class FlashTorchOnceRunnable implements Runnable
{
	final CameraView cameraView;

	FlashTorchOnceRunnable(CameraView cameraView)
	{
		this.cameraView = cameraView;
	}

	@Override
	public final void run()
    {
		if (cameraView.mCamera != null) 
		{
			// Both parameter sets are copies of the current settings that differ only in flash
			// mode.
			Camera.Parameters torchParameters = this.cameraView.mCamera.getParameters();
			Camera.Parameters offParameters = this.cameraView.mCamera.getParameters();
			torchParameters.setFlashMode("torch");
			offParameters.setFlashMode("off");
			try 
			{
				this.cameraView.mCamera.setParameters(torchParameters);
				Thread.sleep(this.cameraView.delay);
				this.cameraView.mCamera.setParameters(offParameters);
				// The trailing sleep holds this thread for delayoff after the flash goes dark, so
				// a full run takes delay + delayoff.
				Thread.sleep(this.cameraView.delayoff);
				return;
			} catch (InterruptedException interruptedException) 
			{
				CameraView.log("InterruptedException");
				try
				{
					// Setting the flash off again after an interrupt keeps the torch from staying
					// lit; a failure here is only logged.
					this.cameraView.mCamera.setParameters(offParameters);
				} catch (RuntimeException runtimeException)
				{
					CameraView.log("RuntimeException");
				}
				return;
			} catch (RuntimeException runtimeException) 
			{
				CameraView.log("RuntimeException");
			}
		}
	}
}
