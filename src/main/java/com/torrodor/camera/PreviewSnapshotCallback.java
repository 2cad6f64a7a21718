/*
 * Turns one preview frame into a JPEG for cameraCallback.snapPhotoOnVideo. For the two handled YUV
 * formats it compresses the whole frame at the top quality and hands over the bytes; nothing else
 * is done.
 */
package com.torrodor.camera;

import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;

import java.io.ByteArrayOutputStream;

final class PreviewSnapshotCallback implements Camera.PreviewCallback
{
	final CameraView cameraView;

	PreviewSnapshotCallback(CameraView cameraView)
	{
		this.cameraView = cameraView;
	}

	@Override
	public final void onPreviewFrame(byte[] data, Camera camera)
	{
		// Format and size come from the camera's current parameters, not from the frame buffer
		// itself.
		Camera.Parameters parameters = camera.getParameters();
		int previewFormat = parameters.getPreviewFormat();
		// Only the YUV formats 17 and 20 are converted; frames in other formats produce no
		// callback.
		if ((previewFormat == 17) || (previewFormat == 20))
		{
			int width = parameters.getPreviewSize().width;
			int height = parameters.getPreviewSize().height;
			// Passing null strides lets YuvImage work out the row strides from the width and
			// format.
			YuvImage yuvImage = new YuvImage(data, previewFormat, width, height, null);
			// The rectangle spans the whole frame, so nothing is cropped.
			Rect rect = new Rect(0, 0, width, height);
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			// Quality 100 is the highest JPEG quality, at the cost of larger output.
			yuvImage.compressToJpeg(rect, 100, outputStream);
			byte[] jpegData = outputStream.toByteArray();
			if (this.cameraView.cameraCallback!=null)
				this.cameraView.cameraCallback.snapPhotoOnVideo(jpegData);
			CameraView.log("錄影拍照");
		}
	}
}
