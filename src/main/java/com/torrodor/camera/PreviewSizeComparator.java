/*
 * Orders preview sizes by width, widest first, so the widest preview comes first after sorting;
 * heights are never compared.
 */
package com.torrodor.camera;

import android.hardware.Camera;

import java.util.Comparator;

final class PreviewSizeComparator implements Comparator
{
	final CameraView cameraView;

	PreviewSizeComparator(CameraView cameraView)
	{
		this.cameraView = cameraView;
	}

	@Override
	public final int compare(Object first, Object second)
	{
		Camera.Size firstSize = (Camera.Size) first;
		Camera.Size secondSize = (Camera.Size) second;
		// Example: widths 640 and 1280 give 1280 - 640 = 640, placing the 1280 size first.
		return secondSize.width - firstSize.width;
	}
}
