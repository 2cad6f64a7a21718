/*
 * Stops the party recording when the recorder reports info 800 or 801 (maximum duration or file
 * size reached) while isRecording is still set; other info codes are ignored.
 */
package com.torrodor.camera;

import android.media.MediaRecorder;

final class PartyRecorderInfoListener implements MediaRecorder.OnInfoListener
{
	final CameraView cameraView;

	PartyRecorderInfoListener(CameraView cameraView)
	{
		this.cameraView = cameraView;
	}

	@Override
	public final void onInfo(MediaRecorder recorder, int what, int extra)
	{
		if (what == 800) 
		{
			if (cameraView.isRecording)cameraView.stopPartyRecording();
		} else if (what == 801) 
		{
			if (cameraView.isRecording)cameraView.stopPartyRecording();
		}
	}
}
