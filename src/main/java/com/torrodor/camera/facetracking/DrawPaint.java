/*
 * Builds a new outline-only Paint with the given stroke width, either from a packed colour int or
 * from separate alpha, red, green and blue values; each call returns a fresh object.
 */
package com.torrodor.camera.facetracking;

import android.graphics.Paint;

public class DrawPaint
{	
	public static Paint initPaint (int color, int strokeWidth) {
		Paint paint = new Paint();
		paint.setColor(color);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth (strokeWidth);
		return paint;
	}		

	public static Paint initPaintARGB (int alpha, int red, int green, int blue, int strokeWidth) {
		Paint paint = new Paint();
		paint.setARGB (alpha, red, green, blue);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth (strokeWidth);
		return paint;
	}
}
