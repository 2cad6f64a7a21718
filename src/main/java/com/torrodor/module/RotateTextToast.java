/*
 * Shows a line of text inside a RotateLayout added to the activity's decor view and schedules a
 * hide task one second after each show. Both constructors inflate and attach the layout, set the
 * text and angle, and create a Handler on the constructing thread. show makes the layout visible
 * and reschedules the hide task on that handler. fadeOut is a static helper that fades a visible
 * view over 400 ms and sets it to GONE.
 */
package com.torrodor.module;

import android.app.Activity;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

import com.torrodor.rotate.ui.RotateLayout;
import com.torrodor.tools.ResUtils;

public class RotateTextToast {

	ViewGroup rootView;
	RotateLayout toastLayout;
	Handler handler;
	
	/**
	 * Kept in a final field so show can remove the same instance it posted before.
	 */
	private final Runnable hideRunnable = new RotateTextToastHideTask(this);

	/**
	 * Make a rotated dialog of toast that unique has a textView.
	 * 
	 * RotateTextToast = dialog + (one) textView
	 * 
	 * @param activity
	 * @param resId
	 * @param degree
	 */
	public RotateTextToast(Activity activity,int resId, int degree) {
		rootView = (ViewGroup) activity.getWindow().getDecorView();
		LayoutInflater inflater = activity.getLayoutInflater();
		
		int  mRotateToastResID      = ResUtils.getLayoutResIDByName(activity,"custom_rotate_text_toast");
        int  mRotateToastLayoutID   = ResUtils.getIdResIDByName(activity,"rotate_toast");
        int  mCustomizeMessageID    = ResUtils.getIdResIDByName(activity,"message");
		
		// The layout is inflated without attaching, then added, so the RotateLayout is found in
		// this copy only.
		View toastView = inflater.inflate(mRotateToastResID, rootView, false);
		rootView.addView(toastView);
		toastLayout = (RotateLayout) toastView.findViewById(mRotateToastLayoutID);
		TextView textView = (TextView) toastLayout.findViewById(mCustomizeMessageID);
		// resId is a string resource ID, passed to TextView.setText(int).
		textView.setText(resId);
		toastLayout.setOrientation(degree);
		
		handler = new Handler();
	}

	/**
	 * Same as the constructor above, with the text passed directly instead of as a resource ID.
	 */
	public RotateTextToast(Activity activity, String str, int degree) {
		rootView = (ViewGroup) activity.getWindow().getDecorView();
		LayoutInflater inflater = activity.getLayoutInflater();
		
		int  mRotateToastResID      = ResUtils.getLayoutResIDByName(activity,"custom_rotate_text_toast");
        int  mRotateToastLayoutID   = ResUtils.getIdResIDByName(activity,"rotate_toast");
        int  mCustomizeMessageID    = ResUtils.getIdResIDByName(activity,"message");
		
		View toastView = inflater.inflate(mRotateToastResID, rootView, false);
		rootView.addView(toastView);
		toastLayout = (RotateLayout) toastView.findViewById(mRotateToastLayoutID);
		TextView textView = (TextView) toastLayout.findViewById(mCustomizeMessageID);
		textView.setText(str);
		toastLayout.setOrientation(degree);
		
		handler = new Handler();
	}
	
	public static void fadeOut(View view) {
		// Only a VISIBLE view is faded; any other returns at once.
		if (view.getVisibility() != View.VISIBLE) return;
		Animation fadeOut = new AlphaAnimation(1, 0);
		fadeOut.setDuration(400);
		view.startAnimation(fadeOut);
		view.setVisibility(View.GONE);
	}
	
	public void show(){
		// Returns when the RotateLayout was not found in the inflated view.
		if (toastLayout == null) return;
		toastLayout.setVisibility(View.VISIBLE);
		// Each call replaces any queued run, so the latest call decides when it hides.
		handler.removeCallbacks(hideRunnable);
		// Example: show at 0 ms and again at 600 ms leaves one queued task, which runs at about
		// 1600 ms.
		handler.postDelayed(hideRunnable, 1000); //1 seconds
	}
}
