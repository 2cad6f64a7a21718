/*
 * Passes each batch of faces the camera detects, with the camera, to the view's
 * faceDetectionAction when one is set; otherwise the batch is dropped.
 */
package com.torrodor.camera;

import android.hardware.Camera;

final class CameraViewFaceDetectionListener implements Camera.FaceDetectionListener
{
	final CameraView cameraView;

	CameraViewFaceDetectionListener(CameraView cameraView)
	{
		this.cameraView = cameraView;
	}

	@Override
	public final void onFaceDetection(Camera.Face[] faces, Camera camera)
    {
		if(cameraView.faceDetectionAction!=null)
		{
			cameraView.faceDetectionAction.onFace(faces, camera);
		}
	}
}
