/*
 * A shutter callback that only logs when the shutter fires; it uses nothing from the CameraView it
 * holds.
 */
package com.torrodor.camera;

import android.hardware.Camera;

final class ShutterLogCallback implements Camera.ShutterCallback
{
	final CameraView cameraView;

	ShutterLogCallback(CameraView cameraView)
	{
		this.cameraView = cameraView;
	}

	@Override
	public final void onShutter()
	{
		CameraView.log("shutterCallback");
	}
}
