/*
 * Stops the CameraView's recording when the MediaRecorder reports an unknown error or that its
 * media server died, and logs which of the two it was; any other error type is ignored.
 */
package com.torrodor.camera;

import android.media.MediaRecorder;

import com.torrodor.lib.DebugLog;

final class VideoRecorderErrorListener implements MediaRecorder.OnErrorListener
{
    final CameraView cameraView;

    VideoRecorderErrorListener(CameraView cameraView)
	{
    	this.cameraView = cameraView;
	}
    
	@Override
    public final void onError(MediaRecorder mediarecoder, int errType, int errCode)
    {
		if (errType == android.media.MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN) {			
			cameraView.stopRecording ();
			DebugLog.logShow ("MEDIA_RECORDER_ERROR_UNKNOWN");
		}
		else if (errType == android.media.MediaRecorder.MEDIA_ERROR_SERVER_DIED) {						
			cameraView.stopRecording ();
			DebugLog.logShow ("MEDIA_ERROR_SERVER_DIED");
		}
    }
}
