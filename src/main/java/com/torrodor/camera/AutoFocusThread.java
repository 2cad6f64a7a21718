/*
 * Starts one autofocus pass on the view's camera from its own thread, and only when the device
 * reports the autofocus feature and the camera's focus modes include "auto".
 */
package com.torrodor.camera;

final class AutoFocusThread extends Thread
{
	final CameraView cameraView;

	AutoFocusThread(CameraView cameraView)
	{
		this.cameraView = cameraView;
	}

	@Override
	public final void run()
    {
		boolean autoSupported = this.cameraView.focusModes.contains("auto");
		CameraView.log("isSupportAutoFocus:" + this.cameraView.hasAutoFocusFeature + " AutoFocus:" + autoSupported);
		if ((this.cameraView.hasAutoFocusFeature) && (autoSupported)) 
			this.cameraView.mCamera.autoFocus(this.cameraView.autoFocusCallback);
    }
}
