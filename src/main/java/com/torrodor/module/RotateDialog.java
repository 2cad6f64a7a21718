/*
 * Implements a rotatable alert or waiting box drawn inside the activity's window instead of a
 * system Dialog. ensureViewsInflated inflates the layout into the decor view on first use, caches
 * the child views and two 150 ms fade animations, and sizes the content area. Every public method
 * but dismissDialog calls it, directly or through resetRotateDialog, before touching those fields;
 * dismissDialog returns when nothing was inflated. showAlertDialog and showWaitingDialog each
 * reset the box to a bare message, show only the parts they need, then fade it in. The box is
 * reused, so each show replaces the previous content.
 */
package com.torrodor.module;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torrodor.rotate.ui.Rotatable;
import com.torrodor.rotate.ui.RotateLayout;
import com.torrodor.tools.ResUtils;

public class RotateDialog implements Rotatable {

	private Activity activity;
	private int layoutResId;
	private DisplayMetrics displayMetrics;

	/**
	 * Null until ensureViewsInflated runs; its null state decides that the layout is inflated only
	 * once.
	 */
	private View rootView;
	private RotateLayout rotateLayout;// 当前layout
	private View titleLayout;// title区域
	private View buttonLayout;// 按钮区域
	private TextView titleText;// title内容
	private ProgressBar spinner;
	private TextView messageText;
	private TextView button1;
	private TextView button2;

	private Animation fadeInAnimation;
	private Animation fadeOutAnimation;

	public RotateDialog(Activity activity, int layoutResId) {
		this.activity = activity;
		this.layoutResId = layoutResId;

		displayMetrics = new DisplayMetrics();
		displayMetrics = activity.getResources().getDisplayMetrics();
	}

	private void ensureViewsInflated() {
		//只初始化一次
		if (rootView == null) {
			ViewGroup root = (ViewGroup) activity.getWindow().getDecorView();
			// With the decor view as root, inflate attaches the layout to it and returns the root,
			// so the lookups below search the whole window.
			View alertDialog = activity.getLayoutInflater().inflate(
					layoutResId, root);

			int rotate_dialog_root_layout_id = ResUtils.getIdResIDByName(
					activity, "rotate_dialog_root_layout");
			int rotate_dialog_layout_id = ResUtils.getIdResIDByName(activity,
					"rotate_dialog_layout");
			int rotate_dialog_title_layout_id = ResUtils.getIdResIDByName(
					activity, "rotate_dialog_title_layout");
			int rotate_dialog_button_layout_id = ResUtils.getIdResIDByName(
					activity, "rotate_dialog_button_layout");
			int rotate_dialog_title_id = ResUtils.getIdResIDByName(activity,
					"rotate_dialog_title");
			int rotate_dialog_spinner_id = ResUtils.getIdResIDByName(activity,
					"rotate_dialog_spinner");
			int rotate_dialog_text_id = ResUtils.getIdResIDByName(activity,
					"rotate_dialog_text");
			int rotate_dialog_button1_id = ResUtils.getIdResIDByName(activity,
					"rotate_dialog_button1");
			int rotate_dialog_button2_id = ResUtils.getIdResIDByName(activity,
					"rotate_dialog_button2");
			int rotate_dialog_layout_content_id = ResUtils.getIdResIDByName(
					activity, "dialog_layout");

			rootView = alertDialog.findViewById(rotate_dialog_root_layout_id);
			rotateLayout = (RotateLayout) alertDialog
					.findViewById(rotate_dialog_layout_id);
			titleLayout = alertDialog.findViewById(rotate_dialog_title_layout_id);
			buttonLayout = alertDialog
					.findViewById(rotate_dialog_button_layout_id);
			titleText = (TextView) alertDialog.findViewById(rotate_dialog_title_id);
			spinner = (ProgressBar) alertDialog
					.findViewById(rotate_dialog_spinner_id);
			messageText = (TextView) alertDialog.findViewById(rotate_dialog_text_id);
			button1 = (Button) alertDialog.findViewById(rotate_dialog_button1_id);
			button2 = (Button) alertDialog.findViewById(rotate_dialog_button2_id);

			fadeInAnimation = AnimationUtils.loadAnimation(activity,
					android.R.anim.fade_in);
			fadeOutAnimation = AnimationUtils.loadAnimation(activity,
					android.R.anim.fade_out);

			// Overrides the platform fade durations so showing and dismissing each take 150 ms.
			fadeInAnimation.setDuration(150);
			fadeOutAnimation.setDuration(150);

			// Width is half the longer screen side and height a quarter of that: at 1080 by 1920
			// pixels the content area is 960 by 240 pixels.
			int dialog_length = 0;
			if (displayMetrics.widthPixels > displayMetrics.heightPixels) {
				dialog_length = displayMetrics.widthPixels / 2;
			} else {
				dialog_length = displayMetrics.heightPixels / 2;
			}

			LinearLayout contentLayout = (LinearLayout) alertDialog
					.findViewById(rotate_dialog_layout_content_id);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dialog_length,
					(int) (dialog_length * 0.25f));
			contentLayout.setLayoutParams(params);
		}
	}

	// 旋转dialog对象的角度
	@Override
	public void setOrientation(int degree) {
		// Inflates on the first call, so the angle can be set before anything is shown.
		ensureViewsInflated();
		rotateLayout.setOrientation(degree);
	}

	/**
	 * Hides the title row, spinner, both buttons and the button bar; the message text is kept and
	 * each show method overwrites it.
	 */
	public void resetRotateDialog() {
		ensureViewsInflated();
		titleLayout.setVisibility(View.GONE);
		spinner.setVisibility(View.GONE);
		button1.setVisibility(View.GONE);
		button2.setVisibility(View.GONE);
		buttonLayout.setVisibility(View.GONE);
	}

	private void showWithAnimation() {
		rootView.startAnimation(fadeInAnimation);
		rootView.setVisibility(View.VISIBLE);
	}

	public void dismissDialog() {
		// Returns when nothing was ever inflated or the box is already hidden, so repeated
		// dismissals do not replay the fade.
		if (rootView == null || rootView.getVisibility() == View.GONE) {
			return;
		}
		rootView.startAnimation(fadeOutAnimation);
		rootView.setVisibility(View.GONE);
	}

	public void showAlertDialog(String titlestr, String messagestr, String left,
			Runnable leftCallback, String right, Runnable rightCallback) {
		
		/*************** title *****************/
		resetRotateDialog();
		titleText.setText(titlestr);
		// The title row is shown here whatever titlestr holds, even null or empty.
		titleLayout.setVisibility(View.VISIBLE);

		/*************** message ****************/
		messageText.setText(messagestr);

		/*************** button ******************/
		if (left != null) {
			// Reached only for a non-null label; with both labels null the reset leaves the button
			// bar hidden.
			button1.setText(left);
			button1.setVisibility(View.VISIBLE);
			// The listener gets this dialog and the callback; a new listener replaces any set by
			// an earlier call.
			button1.setOnClickListener(new RotateDialogButtonListener(this,
					leftCallback));
			buttonLayout.setVisibility(View.VISIBLE);
		}

		if (right != null) {
			button2.setText(right);
			button2.setVisibility(View.VISIBLE);
			// The right button uses its own listener class with the same two arguments.
			button2.setOnClickListener(new RotateDialogButtonListenerAlt(this,
					rightCallback));
			buttonLayout.setVisibility(View.VISIBLE);
		}
		/*************** show dialog ****************/
		showWithAnimation();
	}

	/**
	 * Shows only the message and the spinner, since the reset has hidden the title and buttons.
	 */
	public void showWaitingDialog(String str) {
		/*************** message string ****************/
		resetRotateDialog();
		messageText.setText(str);

		/*************** spinner ****************/
		spinner.setVisibility(View.VISIBLE);

		/*************** show dialog ****************/
		showWithAnimation();
	}
}
