/*
 * Checks that CustomActivity forces the system brightness to 255 in manual mode while a subclass
 * runs. It must also put back the user's values when recoverySystemLightness is called or when a
 * home-key broadcast arrives. Screen is the smallest subclass possible: an empty customOnCreate,
 * plus leave to reach the protected restore. Before each test the user's brightness is set to 100
 * with automatic mode, the values every restore must bring back.
 */
package com.torrodor.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The camera screen's base: full brightness while it runs, the user's brightness back on leaving. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CustomActivityTest {

	public static class Screen extends CustomActivity {
		@Override
		protected void customOnCreate(Bundle savedInstanceState) {
		}

		/**
		 * Exposes the protected restore so the test can call it directly.
		 */
		void leave() {
			recoverySystemLightness();
		}
	}

	private Context context;

	@Before
	public void userBrightness() {
		context = RuntimeEnvironment.getApplication();
		Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 100);
		Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
				Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
	}

	private int system(String name) {
		// -1 is returned for a setting that was never written.
		return Settings.System.getInt(context.getContentResolver(), name, -1);
	}

	@Test
	public void fullBrightnessWhileOpenThenUsersBack() {
		ActivityController<Screen> controller = Robolectric.buildActivity(Screen.class).setup();
		// a configuration change makes the screen again while the brightness is still forced
		controller.recreate();
		Screen screen = controller.get();
		assertEquals(255, system(Settings.System.SCREEN_BRIGHTNESS));
		assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, system(Settings.System.SCREEN_BRIGHTNESS_MODE));

		screen.leave();
		// The restore gives back 100 and automatic even though the screen was created twice, so
		// the second creation did not take the forced 255 and manual as the user's values.
		assertEquals(100, system(Settings.System.SCREEN_BRIGHTNESS));
		assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, system(Settings.System.SCREEN_BRIGHTNESS_MODE));
	}

	@Test
	public void homeKeyClosesTheScreenAndRestoresBrightness() {
		ActivityController<Screen> controller = Robolectric.buildActivity(Screen.class).setup();
		// The extra reason homekey is what the system sends when the Home key is pressed. The
		// broadcast is queued, so idling the main looper is what delivers it.
		context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
		org.robolectric.shadows.ShadowLooper.idleMainLooper();

		// The home key both finishes the screen and restores the user's brightness.
		assertTrue(controller.get().isFinishing());
		assertEquals(100, system(Settings.System.SCREEN_BRIGHTNESS));
	}
}
