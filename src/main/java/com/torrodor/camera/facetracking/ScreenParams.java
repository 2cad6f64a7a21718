package com.torrodor.camera.facetracking;

import android.util.DisplayMetrics;

/**
 * Screen size for the aim rectangles: width is the long side, height the short side, and the
 * grid cells are a ninth of the long side by a fifth of the short side.
 */
public class ScreenParams {
	public int width;
	public int height;
	public int spacingX;
	public int spacingY;
	public int rotation;

	public ScreenParams(DisplayMetrics metrics, int rotation) {
		width = Math.max(metrics.widthPixels, metrics.heightPixels);
		height = Math.min(metrics.widthPixels, metrics.heightPixels);
		spacingX = width / 9;
		spacingY = height / 5;
		this.rotation = rotation;
	}

	public void setRotation(int rotation) {
		this.rotation = rotation;
	}
}
