/*
 * Auto-focus-move callback whose handler does nothing, so the camera can report focus motion
 * starting or stopping without any reaction here.
 */
package com.torrodor.camera;

import android.hardware.Camera;

final class EmptyAutoFocusMoveCallback implements Camera.AutoFocusMoveCallback
{
	final CameraView cameraView;
	EmptyAutoFocusMoveCallback(CameraView cameraView)
	{
		this.cameraView = cameraView;
	}
	
	@Override
	public final void onAutoFocusMoving(boolean start, Camera camera)
	{
	}
}
