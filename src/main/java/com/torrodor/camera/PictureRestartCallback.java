/*
 * After a still capture, restarts the preview with detection suspended, passes the picture bytes
 * to cameraCallback if one is set, then resumes detection and calls onPictureFinished.
 */
package com.torrodor.camera;

import android.hardware.Camera;

final class PictureRestartCallback implements Camera.PictureCallback
{
	final CameraView cameraView;

	PictureRestartCallback(CameraView cameraView)
	{
		this.cameraView = cameraView;
	}

	@Override
	public final void onPictureTaken(byte[] data, Camera camera)
    {
		cameraView.suspendDetection();
		// The preview stops after a picture is taken, so it is restarted before more frames
		// arrive.
		camera.startPreview();
		if (cameraView.cameraCallback != null) 
			cameraView.cameraCallback.pictureTaken(data);
		cameraView.resumeDetection();
		cameraView.onPictureFinished();
    }
}
