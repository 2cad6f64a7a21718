/*
 * Auto-focus callback whose handler does nothing, so handing it to the camera starts focusing
 * without anything reacting to the success flag.
 */
package com.torrodor.camera;

import android.hardware.Camera;

final class EmptyAutoFocusCallback implements Camera.AutoFocusCallback
{
	final CameraView cameraView;
	EmptyAutoFocusCallback(CameraView cameraView)
	{
		this.cameraView = cameraView;
	}
	@Override
	public final void onAutoFocus(boolean success, Camera camera)
	{
	}
}
