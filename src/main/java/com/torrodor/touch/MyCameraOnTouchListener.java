/*
 * Forwards every touch event on the view to the given gesture detector and returns its result, so
 * the event counts as consumed only when the detector handles it.
 */
package com.torrodor.touch;

import android.annotation.SuppressLint;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class MyCameraOnTouchListener implements View.OnTouchListener {
	private GestureDetector gestureDetector;

	public MyCameraOnTouchListener(GestureDetector gestureDetector) {
		this.gestureDetector = gestureDetector;
	}

	@Override
	@SuppressLint("ClickableViewAccessibility")
	public boolean onTouch(View v, MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}
}
