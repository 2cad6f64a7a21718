/*
 * Shows a text message inside a RotateLayout added straight to the activity's window decor view
 * rather than through the system toast. Both constructors inflate the layout, attach it, set the
 * text and angle, and create a Handler. show makes the layout visible, and cancel posts the hide
 * task to that handler. fadeOut is a static helper that plays a 400 ms fade on a visible view and
 * sets it to GONE.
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

public class FaceTextToast {
	
	ViewGroup rootView;
	RotateLayout toastLayout;
	/**
	 * Created in the constructor with the no-argument Handler, so it is bound to the looper of the
	 * thread that builds the toast.
	 */
	Handler handler;
	
	/**
	 * The task is given this instance, so it can reach the toast's fields when it runs.
	 */
	private final Runnable fadeOutRunnable = new FaceTextToastHideTask(this);

	public FaceTextToast(Activity activity, int resId, int degree) {
		rootView = (ViewGroup) activity.getWindow().getDecorView();
		LayoutInflater inflater = activity.getLayoutInflater();
		
		int mCustomToastID = ResUtils.getLayoutResIDByName(activity,"custom_rotate_text_toast");
		int mToastLayoutID = ResUtils.getIdResIDByName(activity,"rotate_toast");
		int mMessageID = ResUtils.getIdResIDByName(activity,"message");
		
		// The layout is inflated without attaching, then added, so the RotateLayout is found in
		// this copy only.
		View toastView = inflater.inflate(mCustomToastID, rootView, false);
		rootView.addView(toastView);
		toastLayout = (RotateLayout) toastView.findViewById(mToastLayoutID);
		TextView textView = (TextView) toastLayout.findViewById(mMessageID);
		// resId is a string resource ID, passed to TextView.setText(int).
		textView.setText(resId);
		
		toastLayout.setOrientation(degree);
		handler = new Handler();
	}
	
	/**
	 * Same as the constructor above, with the text passed directly instead of as a resource ID.
	 */
	public FaceTextToast(Activity activity, String str, int degree) {
		rootView = (ViewGroup) activity.getWindow().getDecorView();
		LayoutInflater inflater = activity.getLayoutInflater();
		
		int mCustomToastID = ResUtils.getLayoutResIDByName(activity,"custom_rotate_text_toast");
		int mToastLayoutID = ResUtils.getIdResIDByName(activity,"rotate_toast");
		int mMessageID = ResUtils.getIdResIDByName(activity,"message");
		
		View toastView = inflater.inflate(mCustomToastID, rootView, false);
		rootView.addView(toastView);
		toastLayout = (RotateLayout) toastView.findViewById(mToastLayoutID);
		TextView textView = (TextView) toastLayout.findViewById(mMessageID);
		textView.setText(str);
		
		toastLayout.setOrientation(degree);
		handler = new Handler();
	}
	
	public static void fadeOut(View view) {
		// Returns at once for a view that is not VISIBLE, so repeated calls do not restart the
		// fade.
		if (view.getVisibility() != View.VISIBLE) return;
		Animation fadeOut = new AlphaAnimation(1, 0);
		fadeOut.setDuration(400);
		view.startAnimation(fadeOut);
		view.setVisibility(View.GONE);
	}
	
	public void show(){
		// Does nothing if the RotateLayout was not found in the inflated view.
		if (toastLayout == null) return;
		toastLayout.setVisibility(View.VISIBLE);
	}
	
	public void cancel(){
		// Posts rather than runs the task, so it runs later on the handler's thread even when
		// cancel is called from another thread.
		handler.post(fadeOutRunnable);
	}
}
