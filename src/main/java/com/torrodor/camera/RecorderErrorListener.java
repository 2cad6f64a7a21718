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
		// Only these two errors stop the party recording; other codes are ignored.
		if (what == MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN) 
		{
			cameraView.stopPartyRecording();
		} else if (what == MediaRecorder.MEDIA_ERROR_SERVER_DIED) 
		{
			cameraView.stopPartyRecording();
		}
	}
}
