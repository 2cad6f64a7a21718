/*
 * Orders picture sizes by width, widest first; heights are ignored, so sizes of equal width
 * compare as equal.
 */
package com.torrodor.camera;

import android.hardware.Camera;

import java.util.Comparator;

final class PictureSizeComparator implements Comparator
{
	final CameraView cameraView;

	PictureSizeComparator(CameraView cameraView)
	{
		this.cameraView = cameraView;
	}

	@Override
	public final int compare(Object first, Object second)
	{
		Camera.Size firstSize = (Camera.Size) first;
		Camera.Size secondSize = (Camera.Size) second;
		// For widths 1920 and 1280 this returns 1280 - 1920 = -640, so the 1920 size sorts first.
		return secondSize.width - firstSize.width;
	}
}
