/*
 * Builds FaceTrackingRotateDialog on a plain Activity with the face-rotate layout and checks what
 * it shows. The root layout becomes visible with the given title and message, and the dialog
 * ShadowDialog recorded is showing. dialogDismiss must both hide the root and close that dialog,
 * and an empty title hides the title view.
 */
package com.torrodor.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.pelvaro.main.pixer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The camera screen's face-mode notice: its ids and the ProgressHUD style are found by name. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FaceTrackingRotateDialogTest {

	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	@Test
	public void showsTitleAndMessageThenDismisses() {
		FaceTrackingRotateDialog dialog =
				new FaceTrackingRotateDialog(activity, R.layout.allproj_magicwand_face_rotate_dialog);
		// Both tests pass -1 as the third argument; only the title and the message are asserted.
		dialog.showDialog("Face Mode", "Auto tracking face", -1);

		// Views are looked up in the activity's decor view, so the test expects the layout to be
		// found there.
		View decor = activity.getWindow().getDecorView();
		View root = decor.findViewById(R.id.face_rotate_dialog_root_layout);
		assertEquals(View.VISIBLE, root.getVisibility());
		assertEquals("Face Mode", ((TextView) decor.findViewById(R.id.face_rotate_dialog_title)).getText().toString());
		assertEquals("Auto tracking face", ((TextView) decor.findViewById(R.id.face_rotate_dialog_message)).getText().toString());
		Dialog shown = ShadowDialog.getLatestDialog();
		assertTrue(shown.isShowing());

		dialog.dialogDismiss();
		// Dismissing must do both: the root goes GONE and the dialog stops showing.
		assertEquals(View.GONE, root.getVisibility());
		assertFalse(shown.isShowing());
	}

	@Test
	public void emptyTitleIsHidden() {
		new FaceTrackingRotateDialog(activity, R.layout.allproj_magicwand_face_rotate_dialog)
				.showDialog("", "Exit manual mode by taking picture", -1);

		View decor = activity.getWindow().getDecorView();
		assertEquals(View.GONE, decor.findViewById(R.id.face_rotate_dialog_title).getVisibility());
	}
}
