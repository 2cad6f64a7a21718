/*
 * Ends an ordinary recording through stopRecording when the recorder hits its maximum duration
 * (800) or maximum file size (801) while isRecording is still set, and logs which limit was
 * reached.
 */
package com.torrodor.camera;

import android.media.MediaRecorder;

final class RecorderMaxLimitInfoListener implements MediaRecorder.OnInfoListener
{
	final CameraView cameraView;

	RecorderMaxLimitInfoListener(CameraView cameraView)
	{
		this.cameraView = cameraView;
	}

	@Override
	public final void onInfo(MediaRecorder recorder, int what, int extra)
	{
		if (what == 800) 
		{
			if (cameraView.isRecording) cameraView.stopRecording();
			
			CameraView.log("MEDIA_RECORDER_INFO_MAX_DURATION_REACHED");
		} else if (what == 801) 
		{
			if (cameraView.isRecording) cameraView.stopRecording();
			
			CameraView.log("MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED");
		}
	}
}
