/*
 * Follows the home screen's camera button through a full camera round trip. MainActivity starts an
 * ACTION_IMAGE_CAPTURE intent for result and is then recreated. The test writes a 1600x1200 photo
 * where the media store's first row points and delivers RESULT_OK with no data. It then checks
 * that the file was renamed to IMG_, eight digits, underscore, six digits, .jpg, that it was sent
 * to the media scanner and that it was handed to EditActivity. Opened with no frames, the editor
 * must show its frame selector.
 */
package com.pelvaro.main.pixer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;

/** Camera button on the home screen: the camera app's photo is renamed, scanned and edited. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraSendTest {
    private SendFlow flow;
    private FakeMediaStore media;

    @Before
    public void setUp() throws Exception {
        flow = new SendFlow(false);
        // FakeMediaStore keeps inserted rows in rows, which lets the test find the row
        // MainActivity inserts before launching the camera.
        media = Robolectric.buildContentProvider(FakeMediaStore.class).create("media").get();
    }

    @After
    public void tearDown() {
        flow.stop();
    }

    @Test
    public void photoFromTheCameraAppIsRenamedScannedAndOpensTheEditor() throws Exception {
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = home.get();
        main.onCameraClick(main.findViewById(R.id.camera));

        // The intent is taken as the one started for result, so receiveResult below can be matched
        // to it.
        Intent capture = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The result is delivered to the recreated instance, so whatever the capture needs
        // afterwards must survive the rebuild.
        main = home.recreate().get();   // the home screen is rebuilt while the camera app is in front
        // The camera app writes the photo where the placeholder row points.
        ContentValues row = media.rows.get(0);
        // The row's DATA column holds the path the camera output was pointed at.
        File shot = new File(row.getAsString(MediaStore.Images.Media.DATA));
        SendFlow.makePhoto(shot.getParentFile(), shot.getName(), 1600, 1200);
        // The result intent is null, so the activity must rely on the location it stored itself
        // and not on returned data.
        shadowOf(main).receiveResult(capture, Activity.RESULT_OK, null);

        // The same first row now carries the new name, so the rename updated the row instead of
        // adding one.
        String renamed = media.rows.get(0).getAsString(MediaStore.Images.Media.DATA);
        assertTrue(new File(renamed).getName().matches("IMG_\\d{8}_\\d{6}\\.jpg"));
        assertTrue(new File(renamed).exists());
        // The original file is gone, which shows the photo was moved, not copied.
        assertFalse(shot.exists());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(new File(renamed).getAbsolutePath()));
        Intent editIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(EditActivity.class.getName(), editIntent.getComponent().getClassName());
        assertEquals(renamed, editIntent.getStringExtra("selectIma"));

        // No frames were chosen yet: the editor offers them, the lone one preselected.
        EditActivity edit = SendFlow.openEditor(renamed, null);
        assertEquals(View.VISIBLE, edit.findViewById(R.id.frame_selector_layer).getVisibility());
        // The first Next confirms the preselected frame and hides the selector. The second Next
        // goes on to the share screen with that frame.
        edit.findViewById(R.id.next).performClick();
        assertEquals(View.GONE, edit.findViewById(R.id.frame_selector_layer).getVisibility());
        edit.findViewById(R.id.next).performClick();
        Intent share = shadowOf(edit).getNextStartedActivity();
        assertEquals(SendFlow.MAC, share.getStringArrayExtra("frameList")[0]);
    }
}
