/*
 * Handles an ordinary still capture: it resets zoom, restarts the preview, passes the raw bytes to
 * the view's camera callback when one is set, then updates the capture state and info.
 */
package com.torrodor.camera;

import android.hardware.Camera;

final class SimplePictureCallback implements Camera.PictureCallback
{
	final CameraView cameraView;
	SimplePictureCallback(CameraView cameraView)
	{
		this.cameraView = cameraView;
	}
	
    @Override
    public final void onPictureTaken(byte[] data, Camera camera) {
    	cameraView.resetPreviewZoom();

    	camera.startPreview();
    		if (cameraView.cameraCallback != null) {
    			cameraView.cameraCallback.pictureTaken (data);
    		}
    	cameraView.panoramaCaptureState();
    	cameraView.captureInfo();
    }
}
