package com.torrodor.tools;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.util.Log;
import android.view.View;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class SystemUi {

	/**
	 * XOR flips each flag, so two calls in a row restore the original bits. Flags that start out
	 * of step stay out of step.
	 */
	public static void toggleHideyBar(Activity activity) {

		// The UI options currently enabled are represented by a bitfield.
		// getSystemUiVisibility() gives us that bitfield.
		int uiOptions = activity.getWindow().getDecorView().getSystemUiVisibility();
		int newUiOptions = uiOptions;
		// True when the sticky bit is already set. This only chooses the log message and does not
		// decide which bits change.
		boolean isImmersiveModeEnabled = ((uiOptions | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) == uiOptions);
		if (isImmersiveModeEnabled) {
			Log.i("TorroDor", "Turning immersive mode mode off. ");
		} else {
			Log.i("TorroDor", "Turning immersive mode mode on.");
		}
		// Navigation bar hiding: Backwards compatible to ICS.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			newUiOptions ^= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		}

		// Status bar hiding: Backwards compatible to Jellybean
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			newUiOptions ^= View.SYSTEM_UI_FLAG_FULLSCREEN;
		}

		// Sticky immersive mode.
		// Note that this flag doesn't do anything by itself, it only augments
		// the behavior of HIDE_NAVIGATION and FLAG_FULLSCREEN.
		// All three flags are being toggled together.
		// Sticky immersive mode makes the navigation and status bars
		// semi-transparent, and the UI flag does not get cleared when the user
		// interacts with the screen.
		if (Build.VERSION.SDK_INT >= 18) {
			newUiOptions ^= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		}

		activity.getWindow().getDecorView().setSystemUiVisibility(newUiOptions);

	}

	/**
	 * Non-sticky immersive mode: a swipe from the edge brings the bars back and clears these
	 * flags.
	 */
	public static void hideSystemUI(Activity activity) {
		// Set the IMMERSIVE flag.
		// Set the content to appear under the system bars so that the
		// content doesn't resize when the system bars hide and show.
		activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | // hide nav bar
				View.SYSTEM_UI_FLAG_FULLSCREEN | // hide status bar
				View.SYSTEM_UI_FLAG_IMMERSIVE);
	}

	// Shows the system bars by removing all the flags
	// except for the ones that make the content appear under the system bars.
	public static void showSystemUI(Activity activity) {
		activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
	}

	/**
	 * Sticky variant of hideSystemUI. Each call also replaces any earlier visibility listener on
	 * the decor view.
	 */
	public static void hideNavigationBar(Activity activity) {

		// This uses decor view, but you can use any visible view.
		View decorView = activity.getWindow().getDecorView();
		decorView.setSystemUiVisibility(// 隱藏虛擬按鍵(建議使用)
				View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
						View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
						View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
						View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | // hide nav bar
						View.SYSTEM_UI_FLAG_FULLSCREEN | // hide status bar
						View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
		);

		decorView.setOnSystemUiVisibilityChangeListener(new HeightLoggingListener(decorView));

	}
}
