/*
 * Static helpers that start view animations: a fade-and-grow for a countdown, a dark flash that
 * fades out, and horizontal sweeps that ObjectAnimator drives on the translation properties. Sweep
 * distances are multiplied by screen density, so the motion covers the same physical distance on
 * different screens. Only facTrackingAnimation hands its animator back to the caller; the other
 * methods start their animation and return nothing.
 */
package com.torrodor.animation;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;

public class AnimatorUtils {

	public static void countDownAnimation(View v) {
		// Passing true makes the children share one interpolator, and both children use the same
		// 500 ms duration and 100 ms offset so the fade and the growth run in step.
		AnimationSet countDownAnimation = new AnimationSet(true);

		// AlphaAnimation
		AlphaAnimation alpha = new AlphaAnimation(1f, 0f);
		alpha.setDuration(500);
		alpha.setStartOffset(100);
		// ScaleAnimation
		ScaleAnimation scaleSGO = new ScaleAnimation(1.0f, 2.0f, 1.0f, 2.0f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		// Scales from 1x to 2x about the view's centre, because both pivots are 0.5 relative to
		// the view itself.
		scaleSGO.setDuration(500);
		scaleSGO.setStartOffset(100);

		countDownAnimation.addAnimation(alpha);
		countDownAnimation.addAnimation(scaleSGO);
		countDownAnimation.setFillBefore(false);
		// Fill-after leaves the view transparent and doubled in size when the set ends; without it
		// the view would snap back to full size and opacity.
		countDownAnimation.setFillAfter(true);
		v.startAnimation(countDownAnimation);
	}

	public static void shutterAnimation(Context context, View v) {
		// The view is given a partly opaque black background and then faded from opaque to
		// transparent over 300 ms, and ShutterEndListener receives the view when the fade ends.
		v.setBackgroundColor(Color.parseColor("#CC000000"));
		Animation translateAnimation = new AlphaAnimation(1f, 0f);
		translateAnimation.setDuration(300);
		translateAnimation.setRepeatCount(0);
		translateAnimation.setAnimationListener(new ShutterEndListener(v));
		v.startAnimation(translateAnimation);
	}

	public static ObjectAnimator facTrackingAnimation(Context context,
			ObjectAnimator runAnimation, View v) {
		DisplayMetrics metrics = new DisplayMetrics();
		float density = context.getResources().getDisplayMetrics().density;
		// The sweep is 100 dp in pixels; for example, density 2.0 gives 200 px.
		float rangeOffset = density * 100.0F;
		PropertyValuesHolder rotationInitial = PropertyValuesHolder.ofFloat(
				View.TRANSLATION_Y, 0);
		// The keyframes 0, -range, 0, range, 0 move the view left, back to centre, right and back
		// to centre within 1200 ms, so it ends where it started while Y is held at 0.
		PropertyValuesHolder rotationLeft = PropertyValuesHolder.ofFloat(
				View.TRANSLATION_X, new float[] { 0, -rangeOffset, 0,
						rangeOffset, 0 });
		runAnimation = ObjectAnimator.ofPropertyValuesHolder(v, rotationLeft,
				rotationInitial);
		runAnimation.setRepeatCount(0);
		runAnimation.setRepeatMode(ValueAnimator.RESTART);
		runAnimation.setDuration(1200);
		runAnimation.start();
		// The animator is built here and returned so that the caller can keep hold of the running
		// instance.
		return runAnimation;
	}

	public static void originalLocation(ObjectAnimator runAnimation, View v) {
		PropertyValuesHolder rotationInitial = PropertyValuesHolder.ofFloat(
				View.TRANSLATION_Y, 0);
		PropertyValuesHolder rotationLeft = PropertyValuesHolder.ofFloat(
				View.TRANSLATION_X, new float[] { 0 });
		// With a single X keyframe, the animator starts from the view's current translation and
		// moves to 0, and one reversed repeat then returns it to that starting offset, taking 100
		// ms each way.
		runAnimation = ObjectAnimator.ofPropertyValuesHolder(v, rotationLeft,
				rotationInitial);
		runAnimation.setRepeatCount(1);
		runAnimation.setRepeatMode(ValueAnimator.REVERSE);
		runAnimation.setDuration(100);
		runAnimation.start();
	}

	public static void faceTrackingAnimation(Context context, View v) {
		DisplayMetrics metrics = new DisplayMetrics();
		float density = context.getResources().getDisplayMetrics().density;
		float rangeOffset = density * 150.0F;
		PropertyValuesHolder rotationInitial = PropertyValuesHolder.ofFloat(
				View.TRANSLATION_Y, 0);
		PropertyValuesHolder rotationLeft = PropertyValuesHolder.ofFloat(
				View.TRANSLATION_X, new float[] { rangeOffset });
		// The view moves from its current X to 150 dp and back twice, because three reversed
		// repeats make four 500 ms legs (2000 ms after the 100 ms delay) and the last leg ends at
		// the start position.
		ObjectAnimator runAnimation = ObjectAnimator.ofPropertyValuesHolder(v,
				rotationLeft, rotationInitial);
		runAnimation.setRepeatCount(3);
		runAnimation.setRepeatMode(ValueAnimator.REVERSE);
		runAnimation.setDuration(500);
		runAnimation.setStartDelay(100);
		runAnimation.start();
	}
}
