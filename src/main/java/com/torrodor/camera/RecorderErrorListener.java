package com.torrodor.camera;

import android.media.MediaRecorder;

/**
 * Stops party recording on the unknown error and on server-died errors.
 */
final class RecorderErrorListener implements MediaRecorder.OnErrorListener
{
	final CameraView cameraView;

	RecorderErrorListener(CameraView cameraView)
	{
		this.cameraView = cameraView;
	}

	@Override
	public final void onError(MediaRecorder recorder, int what, int extra)
	{
		// 1 is MEDIA_RECORDER_ERROR_UNKNOWN and 100 is MEDIA_ERROR_SERVER_DIED; other codes are
		// ignored.
		if (what == 1) 
		{
			cameraView.stopPartyRecording();
		} else if (what == 100) 
		{
			cameraView.stopPartyRecording();
		}
	}
}
