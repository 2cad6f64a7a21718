/*
 * Exercises EditActivity's tools on one generated 2400x1800 photo opened with frame SendFlow.MAC.
 * Tests open a tool, change it and press Next once through apply(), then read the private working
 * bitmap editbmp by reflection. next() presses Next expecting ShareActivity to start and takes the
 * result from the static ShareActivity.sharebitmap. Steps done on the GL thread are followed by
 * SendFlow.render before any pixels are read. grey() insists that sampled pixels are neutral, so
 * one channel value stands for brightness. run() measures the height of a drawn stroke.
 */
package com.pelvaro.main.pixer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/**
 * EditActivity on a photo the test makes (2400x1800, see SendFlow.makePhoto), opened with the
 * intent GridViewActivity sends.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditActivityTest {
    private SendFlow flow;
    private EditActivity edit;

    @Before
    public void setUp() throws Exception {
        flow = new SendFlow(false);
        String path = SendFlow.makePhoto(new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "DCIM"),
                "photo.jpg", 2400, 1800);
        edit = SendFlow.openEditor(path, new String[]{SendFlow.MAC});
    }

    @After
    public void tearDown() {
        flow.stop();
    }

    private Bitmap editbmp() {
        // editbmp is the activity's working bitmap; its size follows rotations and its pixels
        // follow every applied tool.
        return ReflectionHelpers.getField(edit, "editbmp");
    }

    private static int grey(Bitmap b, int x, int y) {
        // Fails on any pixel whose channels differ, so an effect that tints the picture is caught.
        // Otherwise it returns the shared channel value.
        int c = b.getPixel(x, y);
        assertEquals(Color.red(c), Color.green(c));
        assertEquals(Color.red(c), Color.blue(c));
        return Color.red(c);
    }

    private void apply() {
        // A single Next click, used here to commit the tool that is open. No new activity is
        // expected.
        edit.findViewById(R.id.next).performClick();
    }

    private Bitmap next() {
        edit.findViewById(R.id.next).performClick();
        Intent share = shadowOf(edit).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        // The finished bitmap is passed through a static field, not through the intent.
        return ShareActivity.sharebitmap;
    }

    private void pickOrientation(int item) {
        edit.onOrientationClick(edit.findViewById(R.id.orientation));
        // The orientation menu is the PopupWindow held in mOrientationMenu. As the crop test
        // shows, item 0 is landscape and item 1 is portrait.
        PopupWindow menu = ReflectionHelpers.getField(edit, "mOrientationMenu");
        ((ListView) menu.getContentView().findViewById(R.id.list_view)).performItemClick(null, item, 0);
    }

    @Test
    public void cropsPortraitAndLandscapeForTheFrame() {
        assertEquals(2400, editbmp().getWidth());
        pickOrientation(1);
        Bitmap portrait = next();
        // The 2400x1800 photo is cropped to the frame's 4:3 box, 1872x1404, for landscape;
        // portrait swaps it to 1404x1872 (1872/1404 = 4/3 either way).
        assertEquals(1404, portrait.getWidth());
        assertEquals(1872, portrait.getHeight());
        pickOrientation(0);
        Bitmap landscape = next();
        assertEquals(1872, landscape.getWidth());
        assertEquals(1404, landscape.getHeight());
    }

    /** Picks an item of the optimise menu; returns the label the menu shows for it. */
    private String pickOptimize(int item) {
        edit.onOptimizeClick(edit.findViewById(R.id.optimize));
        PopupWindow menu = ReflectionHelpers.getField(edit, "mOptimizeMenu");
        ListView list = (ListView) menu.getContentView().findViewById(R.id.list_view);
        // The label is read from the adapter's view for that position before clicking, so the test
        // also checks which effect each position stands for.
        CharSequence label = ((TextView) list.getAdapter().getView(item, null, list).findViewById(R.id.item_text)).getText();
        list.performItemClick(null, item, 0);
        // Optimize effects run on the GL thread; render waits for a frame so editbmp holds the
        // result.
        SendFlow.render(edit);
        return label.toString();
    }

    @Test
    public void optimizeRunsTheGlEffectsOrLeavesThePhoto() {
        int portrait = grey(editbmp(), 2000, 1000);   // item 0, the default: sharpen, contrast, brightness
        assertEquals("None", pickOptimize(1));
        int plain = grey(editbmp(), 2000, 1000);
        // The default Portrait effect brightens, so the sample grows darker once None is chosen.
        assertTrue(portrait > plain);
        assertEquals("Landscape", pickOptimize(2));
        assertTrue(grey(editbmp(), 2000, 1000) != portrait);
        assertEquals("Portrait", pickOptimize(0));
        // Going back to Portrait gives exactly the first value, so effects are reapplied to the
        // source, not stacked on the previous result.
        assertEquals(portrait, grey(editbmp(), 2000, 1000));
    }

    @Test
    public void rotatesAndFlipsThePhoto() {
        // Samples near the top-left and bottom-left corners; y 1790 lies just inside the 1800-high
        // picture.
        int yellow = grey(editbmp(), 10, 10);
        int green = grey(editbmp(), 10, 1790);
        edit.onRotatesClick(null);
        edit.onRotateBtn(null);
        apply();
        SendFlow.render(edit);   // the GL thread rebuilds the picture from the turned source
        // A quarter turn swaps 2400x1800 to 1800x2400.
        assertEquals(1800, editbmp().getWidth());
        assertEquals(2400, editbmp().getHeight());
        // The delta of 3 allows for resampling. Turned clockwise, the old top-left lands at the
        // top-right and the old bottom-left becomes the new top-left.
        assertEquals(yellow, grey(editbmp(), 1790, 10), 3);   // a quarter turn clockwise
        assertEquals(green, grey(editbmp(), 10, 10), 3);

        edit.onRotatesClick(null);
        edit.onRotateImageLR(null);
        apply();
        SendFlow.render(edit);
        // Mirroring the turned picture swaps its sides, bringing the first sample back to the
        // top-left and moving the second to the top-right.
        assertEquals(yellow, grey(editbmp(), 10, 10), 3);   // mirrored left-right
        assertEquals(green, grey(editbmp(), 1790, 10), 3);
    }

    @Test
    public void brightnessSliderBrightensTheGreyPicture() {
        int before = grey(editbmp(), 2000, 1000);
        edit.onLightClick(null);
        assertEquals(View.VISIBLE, edit.findViewById(R.id.lightseekbar).getVisibility());
        ((SeekBar) edit.findViewById(R.id.seekBarSaturation)).setProgress(100);   // +40
        apply();
        // Math.min caps the value at 255, so a sample that is already near white ends at 255.
        assertEquals(Math.min(255, before + 40), grey(editbmp(), 2000, 1000));
    }

    @Test
    public void greyFiltersWeighTheColoursDifferently() throws Exception {
        int none = grey(editbmp(), 10, 1790);   // the green quarter
        edit.onFilterClick(null);
        // The filter panel is ready only once mLastSelectedFilter is non-null, so this polls for
        // it for up to 20 s.
        SendFlow.waitUntil(() -> ReflectionHelpers.getField(edit, "mLastSelectedFilter") != null, 20000);
        apply();   // no filter tapped: the picture stays as it was
        assertEquals(none, grey(editbmp(), 10, 1790));
        edit.onFilterClick(null);
        edit.findViewById(R.id.filter_green).performClick();
        apply();
        assertTrue(edit.findViewById(R.id.filter_green).isSelected());
        // The green filter weighs green heavily, so the green quarter becomes lighter by more than
        // 15.
        assertTrue(grey(editbmp(), 10, 1790) > none + 15);

        edit.onFilterClick(null);
        edit.findViewById(R.id.filter_red).performClick();
        apply();
        int red = grey(editbmp(), 10, 1790);
        // The red filter weighs red, so the same green quarter falls below half its plain value.
        assertTrue(red < none / 2);

        edit.onFilterClick(null);
        edit.findViewById(R.id.filter_green).performClick();
        edit.onBackPressed();   // green is cancelled, red stays
        edit.onLightClick(null);
        ((SeekBar) edit.findViewById(R.id.seekBarSaturation)).setProgress(100);   // +40
        apply();
        // Brightness is added on top of the kept red result. red is below none/2, at most 127, so
        // red + 40 stays under 255 and is exact.
        assertEquals(red + 40, grey(editbmp(), 10, 1790));
    }

    private void stroke(View v, float x0, float y, float x1) {
        // DOWN at x0, a MOVE every 10 px while x <= x1, then UP at x1, all on one row and one
        // timestamp. For x0 = cx-60 and x1 = cx+60 that gives 12 moves, at cx-50 through cx+60.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
        for (float x = x0 + 10; x <= x1; x += 10) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x1, y, 0));
    }

    @Test
    public void doodlesInBlackAndErasesThem() {
        View crop = edit.findViewById(R.id.cropimage);
        // Touch coordinates are relative to the view, so its centre is half its width and height.
        float cx = crop.getWidth() / 2f, cy = crop.getHeight() / 2f;
        edit.onDoodleClick(null);
        edit.findViewById(R.id.pen_color4).performClick();   // black
        edit.findViewById(R.id.pen_degree).performClick();
        edit.findViewById(R.id.thick).performClick();
        // pen_degree opens the thickness panel, and picking a width closes it again.
        assertEquals(View.GONE, edit.findViewById(R.id.thickness).getVisibility());
        stroke(crop, cx - 60, cy, cx + 60);
        apply();
        edit.onRotatesClick(null);   // Rotate, then Apply without turning: the doodle stays
        apply();
        SendFlow.render(edit);
        Bitmap drawn = next();
        // (936, 702) is the centre of the 1872x1404 landscape output, where a stroke through the
        // view's centre lands. Black leaves red at 0.
        assertEquals(0, Color.red(drawn.getPixel(936, 702)));

        edit.onDoodleClick(null);
        edit.findViewById(R.id.pen_color5).performClick();   // eraser
        stroke(crop, cx - 60, cy, cx + 60);
        apply();
        Bitmap erased = next();
        // After erasing, the photo underneath shows through again, so red is back above 40.
        assertTrue(Color.red(erased.getPixel(936, 702)) > 40);
    }

    /** Length of the run of pixels of exactly this colour through (x, y), going down. */
    private static int run(Bitmap b, int x, int y, int color) {
        // Extends up and down while the neighbouring pixels match exactly, stopping at rows 0 and
        // height-1. Matching rows 10 to 14 give 14 - 10 + 1 = 5.
        int top = y, bottom = y;
        while (top > 0 && b.getPixel(x, top - 1) == color) {
            top--;
        }
        while (bottom < b.getHeight() - 1 && b.getPixel(x, bottom + 1) == color) {
            bottom++;
        }
        return bottom - top + 1;
    }

    @Test
    public void doodlesInEachGreyAndWidth() {
        View crop = edit.findViewById(R.id.cropimage);
        // mCropBounds is the crop area on screen. s converts view pixels to the 1872-wide output;
        // a bounds width of 936 would give s = 2.
        android.graphics.Rect bounds = ReflectionHelpers.getField(crop, "mCropBounds");
        float cx = bounds.centerX(), cy = bounds.centerY();
        float s = 1872f / bounds.width();
        int[] pens = {R.id.pen_color1, R.id.pen_color2, R.id.pen_color3};
        int[] widths = {R.id.thin, R.id.normal, R.id.thick};
        int[] greys = {Color.WHITE, Color.LTGRAY, Color.DKGRAY};
        edit.onDoodleClick(null);
        for (int i = 0; i < 3; i++) {
            edit.findViewById(pens[i]).performClick();
            edit.findViewById(R.id.pen_degree).performClick();
            edit.findViewById(widths[i]).performClick();
            // Three strokes 30 px apart, at cy-30, cy and cy+30, each with its own pen and width.
            float y = cy - 30 + 30 * i;
            stroke(crop, cx - 60, y, cx + 60);
        }
        apply();
        Bitmap b = next();
        // Maps the view point to output coordinates: subtract the bounds' left (or top), then
        // scale by s.
        int ox = Math.round((cx - bounds.left) * s);
        int[] runs = new int[3];
        for (int i = 0; i < 3; i++) {
            int oy = Math.round((cy - 30 + 30 * i - bounds.top) * s);
            // Exact colours at the stroke centre show each pen drew unblended.
            assertEquals(greys[i], b.getPixel(ox, oy));
            runs[i] = run(b, ox, oy, greys[i]);
        }
        // Thin, normal and thick must give strictly growing heights; the message lists the three
        // runs.
        assertTrue(runs[0] + " " + runs[1] + " " + runs[2], runs[0] < runs[1] && runs[1] < runs[2]);
    }
}
