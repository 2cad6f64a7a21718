/*
 * Drives one picture from the home screen all the way to the slideshow in a single Robolectric
 * test, building each activity from the intent the previous one started. The home pager starts
 * with one earlier picture. The album and photo grids read a fake media store, the editor passes
 * the picture to the share screen, and sending it uploads to the test server. The intent the share
 * screen starts is then fed back into the same MainActivity, whose pager must now count two
 * pictures.
 */
package com.pelvaro.main.pixer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.view.ViewPager;
import android.widget.GridView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The whole gallery send from the home screen: albums, frame, album, picture, editor, share by
 * cloud upload, and back home where the picture joins the slideshow.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SendFromHomeTest {
    private SendFlow flow;

    @Before
    public void setUp() throws Exception {
        // The flag is false, as in the cloud-upload share tests, so the send below is expected to
        // reach the server's picture store rather than a frame on the LAN.
        flow = new SendFlow(false);
        Preferences.getInstance().setSkipTutor(true);   // not the first send
    }

    @After
    public void tearDown() {
        flow.stop();
    }

    @Test
    public void galleryPhotoGoesFromHomeToTheFrameAndJoinsTheSlideshow() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // The provider is registered under the media authority, so the app's album and photo
        // queries are answered by it; its one photo sits in a Camera album.
        FakeMediaStore media = Robolectric.buildContentProvider(FakeMediaStore.class).create("media").get();
        media.addImage(SendFlow.makePhoto(new File(ctx.getExternalFilesDir(null), "DCIM/Camera"), "sea.jpg", 2000, 1500), "Camera");
        // One picture was sent before.
        Bitmap earlier = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        try (FileOutputStream o = ctx.openFileOutput("image0.png", 0)) {
            earlier.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        // Position 1 matches the single image0.png written above, so the sent picture is expected
        // to land as image1.png further down.
        Preferences.getInstance().setImagePagePosition(1);

        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = home.get();
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        // With a single picture the pager has one page and no wrap pages; compare the count of
        // four after the send.
        assertEquals(1, pager.getAdapter().getCount());

        main.findViewById(R.id.albums).performClick();
        final AlbumSelectorActivity albums = Robolectric.buildActivity(AlbumSelectorActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        final GridView albumGrid = (GridView) albums.findViewById(R.id.albums);
        // Albums load asynchronously, so the grid is polled for up to 10 seconds before its only
        // item is clicked.
        SendFlow.waitUntil(() -> albumGrid.getAdapter().getCount() == 1, 10000);   // the lone frame is preselected
        albumGrid.performItemClick(null, 0, 0);
        GridViewActivity grid = Robolectric.buildActivity(GridViewActivity.class,
                shadowOf(albums).getNextStartedActivity()).setup().get();
        ((GridView) grid.findViewById(R.id.main_page_gridview)).performItemClick(null, 0, 0);
        Intent editIntent = shadowOf(grid).getNextStartedActivity();

        // The editor gets the path and frame list the photo grid put in its intent, so it edits
        // exactly the photo and frames chosen above.
        EditActivity edit = SendFlow.openEditor(editIntent.getStringExtra("selectIma"),
                editIntent.getStringArrayExtra("frameList"));
        edit.findViewById(R.id.next).performClick();
        final ShareActivity share = Robolectric.buildActivity(ShareActivity.class,
                shadowOf(edit).getNextStartedActivity()).setup().get();
        share.findViewById(R.id.send_done).performClick();
        SendFlow.waitUntil(share::isFinishing, 60000);
        // Exactly one .bin in the frame's directory on the server shows the upload stored the
        // picture once.
        assertEquals(1, new File(flow.server.dataDir, "pictures/" + SendFlow.MAC).list((d, n) -> n.endsWith(".bin")).length);

        // Feeding the intent to the existing controller keeps main and pager pointing at the live
        // instance, so the assertions below see its refreshed state.
        home.newIntent(shadowOf(share).getNextStartedActivity());   // MainActivity is singleTask
        assertTrue(new File(ctx.getFilesDir(), "image1.png").exists());
        assertEquals(4, pager.getAdapter().getCount());   // two pictures: 2 pages + 2 wrap pages
        // The private counter, read by reflection, must agree with the two picture files now on
        // disk.
        assertEquals(2, (int) ReflectionHelpers.getField(main, "mNumberImages"));
    }
}
