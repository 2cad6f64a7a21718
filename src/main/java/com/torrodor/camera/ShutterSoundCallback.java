/*
 * After a picture, plays sound 1 through soundEffectManage when the Shutter_Sound preference is
 * false or missing and a sound manager exists.
 */
package com.torrodor.camera;

import android.hardware.Camera;

final class ShutterSoundCallback implements Camera.PictureCallback
{
	final CameraView cameraView;

	ShutterSoundCallback(CameraView cameraView)
	{
		this.cameraView = cameraView;
	}

	@Override
	public final void onPictureTaken(byte[] data, Camera camera)
    {
		if (!cameraView.prefs.getBoolean("Shutter_Sound", false))
			if (cameraView.soundEffectManage != null) 
				cameraView.soundEffectManage.playSound(1);
    }
}
