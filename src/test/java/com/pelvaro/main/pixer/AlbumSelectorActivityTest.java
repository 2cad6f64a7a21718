/*
 * Drives the album-to-editor path with Robolectric on real picture files. setUp starts a SendFlow,
 * installs FakeMediaStore under the "media" authority and writes two photos into DCIM/Camera,
 * adding each as an image row. Each test opens AlbumSelectorActivity and polls its GridView
 * adapter until the expected number of albums is listed. One test follows the started intents into
 * GridViewActivity and then EditActivity. The other adds a photo in a second bucket and notifies
 * the media scanner URI so the list reloads. tearDown stops the flow.
 */
package com.pelvaro.main.pixer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/**
 * Albums -> album -> picture -> EditActivity, started with MainActivity.onAlbumsClick's intent,
 * on pictures the test makes and lists in the media store.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlbumSelectorActivityTest {
    private SendFlow flow;
    private FakeMediaStore media;
    private Context ctx;
    private File dcim;

    @Before
    public void setUp() throws Exception {
        flow = new SendFlow(false);
        ctx = RuntimeEnvironment.getApplication();
        // The provider is registered under the "media" authority, so the activity's media store
        // queries reach this fake and its rows.
        media = Robolectric.buildContentProvider(FakeMediaStore.class).create("media").get();
        dcim = new File(ctx.getExternalFilesDir(null), "DCIM");
        // Both photos share the "Camera" bucket: a.jpg is 800x600 and b.jpg is 600x800. The grid
        // therefore shows one album holding two pictures.
        media.addImage(SendFlow.makePhoto(new File(dcim, "Camera"), "a.jpg", 800, 600), "Camera");
        media.addImage(SendFlow.makePhoto(new File(dcim, "Camera"), "b.jpg", 600, 800), "Camera");
    }

    @After
    public void tearDown() {
        flow.stop();
    }

    private AlbumSelectorActivity open() throws Exception {
        // setup() runs the whole create/start/resume lifecycle. The album list fills later, so
        // callers wait on the adapter count.
        AlbumSelectorActivity a = Robolectric.buildActivity(AlbumSelectorActivity.class,
                new Intent(ctx, AlbumSelectorActivity.class)).setup().get();
        return a;
    }

    @Test
    public void pickFrameOpenAlbumAndTapPictureOpensTheEditor() throws Exception {
        final AlbumSelectorActivity a = open();
        final GridView albums = (GridView) a.findViewById(R.id.albums);
        // Albums are not listed at once, so this polls for up to 10 s until the single "Camera"
        // bucket appears.
        SendFlow.waitUntil(() -> albums.getAdapter().getCount() == 1, 10000);
        // A new user is shown the tutorial and picks the frame on the frame bar.
        assertEquals(View.VISIBLE, a.findViewById(R.id.tutorial_02_1_messgae).getVisibility());
        // Tapping the frame tagged SendFlow.MAC selects it. The shadow layer then hides and the
        // tutorial moves on to its second message.
        a.findViewById(R.id.frame_bar).findViewWithTag(SendFlow.MAC).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.shadow_layer).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.tutorial_02_2_messgae).getVisibility());

        // performItemClick with a null view only needs a position. Position 0 is the lone album.
        albums.performItemClick(null, 0, 0);
        Intent gridIntent = shadowOf(a).getNextStartedActivity();
        assertEquals(GridViewActivity.class.getName(), gridIntent.getComponent().getClassName());
        GridViewActivity g = Robolectric.buildActivity(GridViewActivity.class, gridIntent).setup().get();
        assertEquals("Camera", ((TextView) g.findViewById(R.id.album_name)).getText().toString());
        GridView pictures = (GridView) g.findViewById(R.id.main_page_gridview);
        assertEquals(2, pictures.getAdapter().getCount());

        // Position 1 is b.jpg, the portrait picture. The editor should therefore decode a
        // 600-wide, 800-high source, which shows the orientation is not swapped.
        pictures.performItemClick(null, 1, 1);
        Intent editIntent = shadowOf(g).getNextStartedActivity();
        assertEquals(EditActivity.class.getName(), editIntent.getComponent().getClassName());
        assertEquals(new File(new File(dcim, "Camera"), "b.jpg").getPath(), editIntent.getStringExtra("selectIma"));
        // The frame chosen on the frame bar travels to the editor as the first element of the
        // "frameList" extra.
        assertEquals(SendFlow.MAC, editIntent.getStringArrayExtra("frameList")[0]);

        final EditActivity edit = Robolectric.buildActivity(EditActivity.class, editIntent).setup().get();
        // The editor loads the photo after setup. The private mPhoto is read by reflection and
        // polled for up to 20 s.
        SendFlow.waitUntil(() -> ReflectionHelpers.getField(edit, "mPhoto") != null, 20000);
        Bitmap source = ReflectionHelpers.getField(ReflectionHelpers.getField(edit, "mPhoto"), "source");
        // source is the bitmap held inside mPhoto. Its 600x800 size matches b.jpg as written.
        assertEquals(600, source.getWidth());
        assertEquals(800, source.getHeight());
    }

    @Test
    public void albumListReloadsWhenTheMediaStoreChanges() throws Exception {
        final AlbumSelectorActivity a = open();
        final GridView albums = (GridView) a.findViewById(R.id.albums);
        SendFlow.waitUntil(() -> albums.getAdapter().getCount() == 1, 10000);

        // Adding the row alone is not what the test relies on. The notifyChange on the media
        // scanner URI is what should make the activity query again.
        media.addImage(SendFlow.makePhoto(new File(dcim, "Pixer"), "c.jpg", 800, 600), "Pixer");
        ctx.getContentResolver().notifyChange(MediaStore.getMediaScannerUri(), null);
        SendFlow.waitUntil(() -> albums.getAdapter().getCount() == 2, 10000);
        // The new "Pixer" bucket appears second in mList, after "Camera".
        assertEquals("Pixer", a.mList.get(1).getBucketName());
    }
}
