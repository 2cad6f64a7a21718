/*
 * Handles a captured JPEG during panorama shooting. The bytes are written to a time-named file in
 * the capture directory, read back with OpenCV as a Mat, and handed to the panorama action once
 * the preview has restarted; the temporary file is then deleted. Every outcome, success or any of
 * the caught failures, ends with panoramaCaptureState so the view leaves its capture state, while
 * only success also calls captureInfo.
 */
package com.torrodor.camera;

import android.hardware.Camera;

import com.torrodor.lib.DebugLog;
import com.torrodor.tools.FileManagment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;

//全景拍攝的onPictureTaken
final class PanoramaPictureCallback implements Camera.PictureCallback
{
	final CameraView cameraView;
	PanoramaPictureCallback(CameraView cameraView)
	{
		this.cameraView = cameraView;
	}
	
	@Override
	public final void onPictureTaken(byte[] data, Camera camera)
	{
		// Zoom is reset first, so it is restored even when writing or decoding fails later.
		cameraView.resetPreviewZoom();
    	try {
    		String strFileName = String.format(File.separator + cameraView.timeStyleHandle.GetTimeString() + ".jpg");
		    File file = new File(FileManagment.strCaputureImageDir + strFileName);
		    FileOutputStream fos = new FileOutputStream (file);
		    try {
		        fos.write(data, 0, data.length);
		        fos.flush();
		    } finally {
			    fos.close();
		    }
			
			// The file is decoded only after the finally block has closed the stream, so OpenCV
			// reads the complete JPEG.
			Mat picture = Imgcodecs.imread(file.getAbsolutePath());
			camera.startPreview();
			cameraView.panoramaAction.onMat(picture);
			File photo = new File(file.getAbsolutePath());
			photo.delete();
			cameraView.panoramaCaptureState();
			cameraView.captureInfo();
		} catch (FileNotFoundException e) {
			DebugLog.logShow("picturePanorama - jpeg FileNotFoundException " + e);
			cameraView.panoramaCaptureState();
		} catch (IOException e) {
			e.printStackTrace();
			DebugLog.logShow("picturePanorama - jpeg IOException " + e);
			cameraView.panoramaCaptureState();
		} catch (OutOfMemoryError e) {
			DebugLog.logShow("picturePanorama OutOfMemoryError" + e);
			cameraView.panoramaCaptureState();
		} catch (NullPointerException e) {
			DebugLog.logShow("picturePanorama NullPointerException" + e);
			cameraView.panoramaCaptureState();
		}
	}
}
