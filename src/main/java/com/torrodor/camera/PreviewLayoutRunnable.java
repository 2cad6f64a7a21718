/*
 * Resizes the camera view to the given width and height times displayScale, then centres it on the
 * display with negative margins so any overflow hangs equally off each side. The view's layout
 * params must be RelativeLayout params, or the casts fail.
 */
package com.torrodor.camera;

import android.view.ViewGroup;
import android.widget.RelativeLayout;

final class PreviewLayoutRunnable implements Runnable
{
	final CameraView cameraView;
	private final int width;
	private final int height;

	PreviewLayoutRunnable(CameraView cameraView,int width,int height)
	{
		this.cameraView = cameraView;
		this.width =width;
		this.height =height;
	}

	@Override
	public final void run()
    {
		// The casts to int truncate fractions of a pixel.
		int scaledWidth = (int) (this.width * this.cameraView.displayScale);
		int scaledHeight = (int) (this.height* this.cameraView.displayScale);
		ViewGroup.LayoutParams layoutParams = this.cameraView.getLayoutParams();
		((RelativeLayout.LayoutParams) layoutParams).width = scaledWidth;
		((RelativeLayout.LayoutParams) layoutParams).height = scaledHeight;
		((RelativeLayout.LayoutParams) layoutParams).leftMargin = (-(scaledWidth - this.cameraView.displayWidth) / 2);
		((RelativeLayout.LayoutParams) layoutParams).topMargin = (-(scaledHeight - this.cameraView.displayHeight) / 2);
		// Setting the params again triggers a new layout pass, so the size change takes effect.
		this.cameraView.setLayoutParams(layoutParams);
		CameraView.log("params.leftMargin:" + ((RelativeLayout.LayoutParams) layoutParams).leftMargin);
		CameraView.log("params.topMargin:" + ((RelativeLayout.LayoutParams) layoutParams).topMargin);
		CameraView.log("params.width:" + ((RelativeLayout.LayoutParams) layoutParams).width);
		CameraView.log("params.height:" + ((RelativeLayout.LayoutParams) layoutParams).height);
    }
}
