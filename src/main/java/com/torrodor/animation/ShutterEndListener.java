package com.torrodor.animation;

import android.graphics.Color;
import android.view.View;
import android.view.animation.Animation;

/**
 * Clears the dark tint that shutterAnimation sets on the view once its fade has ended.
 */
final class ShutterEndListener implements Animation.AnimationListener {

	private final View view;

	ShutterEndListener(View view) {
		this.view = view;
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		view.setBackgroundColor(Color.TRANSPARENT);
	}
}
