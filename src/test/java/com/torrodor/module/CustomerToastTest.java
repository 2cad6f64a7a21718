/*
 * Shows the orientation warning toast through CustomerToast.initShow and inspects the view
 * ShadowToast recorded. The message text and its visibility are checked, along with the rotation
 * from the last argument, which is applied to contentLinLay. An empty message must leave the text
 * view GONE rather than showing a blank line.
 */
package com.torrodor.module;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvaro.main.pixer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The camera screen's "Can't DetectOrientation" toast: custom_toast found by name, turned with the phone. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CustomerToastTest {

	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	@Test
	public void showsMessageInCustomLayoutTurnedByRotation() {
		CustomerToast.initShow(activity, "Can't DetectOrientation", Toast.LENGTH_SHORT, 90);

		View view = ShadowToast.getLatestToast().getView();
		TextView message = view.findViewById(R.id.message);
		assertEquals("Can't DetectOrientation", message.getText().toString());
		assertEquals(View.VISIBLE, message.getVisibility());
		// The argument 90 becomes exactly 90 degrees of rotation on contentLinLay (delta 0).
		assertEquals(90f, view.findViewById(R.id.contentLinLay).getRotation(), 0f);
		// A single call must show exactly one toast.
		assertEquals(1, ShadowToast.shownToastCount());
	}

	@Test
	public void emptyMessageHidesTheText() {
		CustomerToast.initShow(activity, "", Toast.LENGTH_SHORT, 0);

		View view = ShadowToast.getLatestToast().getView();
		assertEquals(View.GONE, view.findViewById(R.id.message).getVisibility());
	}
}
