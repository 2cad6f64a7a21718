package com.torrodor.camera;

import android.app.Activity;
import android.provider.Settings;

import com.torrodor.lib.DebugLog;

/**
 * System screen brightness (0-255) and its automatic mode, in Settings.System. Writing them needs
 * the WRITE_SETTINGS grant that FirstScreenActivity asks for; without it the write is logged and
 * skipped.
 */
public class LightnessControl {

	/**
	 * The system brightness, 255 when it cannot be read.
	 */
	public static int GetLightness(Activity activity) {
		return Settings.System.getInt(activity.getContentResolver(),
				Settings.System.SCREEN_BRIGHTNESS, 255);
	}

	public static void SetLightness(Activity activity, int lightness) {
		try {
			Settings.System.putInt(activity.getContentResolver(),
					Settings.System.SCREEN_BRIGHTNESS, lightness);
		} catch (SecurityException e) {
			DebugLog.logShow("SetLightness " + e);
		}
	}

	public static boolean isAutoBrightness(Activity activity) {
		return Settings.System.getInt(activity.getContentResolver(),
				Settings.System.SCREEN_BRIGHTNESS_MODE,
				Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
	}

	public static void startAutoBrightness(Activity activity) {
		setBrightnessMode(activity, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
	}

	public static void stopAutoBrightness(Activity activity) {
		setBrightnessMode(activity, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
	}

	private static void setBrightnessMode(Activity activity, int mode) {
		try {
			Settings.System.putInt(activity.getContentResolver(),
					Settings.System.SCREEN_BRIGHTNESS_MODE, mode);
		} catch (SecurityException e) {
			DebugLog.logShow("setBrightnessMode " + e);
		}
	}
}
