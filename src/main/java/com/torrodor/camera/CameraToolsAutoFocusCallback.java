/*
 * Autofocus result callback for CameraTools that only logs "success" when a pass ends, whatever
 * the success flag says.
 */
package com.torrodor.camera;

import android.hardware.Camera;

final class CameraToolsAutoFocusCallback implements Camera.AutoFocusCallback
{
	final CameraTools cameraTools;

	CameraToolsAutoFocusCallback(CameraTools cameraTools)
	{
		this.cameraTools = cameraTools;
	}

	@Override
	public final void onAutoFocus(boolean success, Camera camera)
	{
		CameraTools.log("success");
	}
}
