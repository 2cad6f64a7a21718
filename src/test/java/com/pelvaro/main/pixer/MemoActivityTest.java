/*
 * Drives MemoActivity as opened from MainActivity's memo button, with a SendFlow fixture for one
 * owned frame created in setUp and stopped in tearDown. setUp closes the frame picker with Next.
 * Tests then call the activity's click handlers, send touch events to the MemoView and read its
 * private fields by reflection to find text boxes and handles. They end with next(), which asserts
 * that ShareActivity is started for the frame and returns ShareActivity.sharebitmap. Native
 * graphics mode makes the rendered pixels real enough to check.
 */
package com.pelvaro.main.pixer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** MemoActivity, opened from the home screen's memo button; the user owns one frame. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MemoActivityTest {
    private SendFlow flow;
    private MemoActivity memo;
    private MemoView view;

    @Before
    public void setUp() throws Exception {
        flow = new SendFlow(false);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.memo).performClick();
        // MemoActivity is built from the intent home actually started, so it receives the extras
        // the app passes.
        memo = Robolectric.buildActivity(MemoActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        view = (MemoView) memo.findViewById(R.id.memo_view);
        // The lone frame is preselected; Next closes the frame picker.
        memo.findViewById(R.id.next).performClick();
        assertEquals(View.GONE, memo.findViewById(R.id.frame_selector_layer).getVisibility());
    }

    @After
    public void tearDown() {
        flow.stop();
    }

    private Object focused() {
        return ReflectionHelpers.getField(view, "mFocusedText");
    }

    /** The screen shows the view (handles are placed while drawing). */
    private void show() {
        // Draws into a throwaway bitmap the size of the view. The mZoom and mClose bounds are only
        // placed during a draw, so show() must run before they are read and again after the text
        // moves.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** Screen position of the focused text's centre. */
    private float[] textCentre() {
        RectF r = ReflectionHelpers.getField(focused(), "rect");
        RectF area = ReflectionHelpers.getField(view, "mArea");
        float s = ReflectionHelpers.getField(view, "mScale");
        // Maps from memo space to the screen: the coordinate is times mScale plus the mArea
        // offset. For example, centre x 100 at scale 0.5 in an area starting at 20 gives 70.
        return new float[]{r.centerX() * s + area.left, r.centerY() * s + area.top};
    }

    private void drag(float x, float y, float dx, float dy) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten equal steps, so the view sees intermediate moves and not a jump. All events share
        // the time t.
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    private void pick(String menuField, int item) {
        PopupWindow menu = ReflectionHelpers.getField(memo, menuField);
        ((ListView) menu.getContentView().findViewById(R.id.list_view)).performItemClick(null, item, 0);
    }

    private Bitmap next() {
        memo.findViewById(R.id.next).performClick();
        Intent share = shadowOf(memo).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        assertEquals(SendFlow.MAC, share.getStringArrayExtra("frameList")[0]);
        // The bitmap comes from a static field, so it is whatever the latest share set.
        return ShareActivity.sharebitmap;
    }

    @Test
    public void textBoxesAreAddedEditedAlignedMovedResizedAndDeleted() {
        memo.onTextClick(null);   // text mode starts with one text box
        Object first = focused();

        memo.onEditTextClick(null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Hello");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the dialog button before the text is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Hello", ReflectionHelpers.callInstanceMethod(first, "getText"));

        memo.onAlignClick(null);
        Drawable align = memo.findViewById(R.id.text_align).getBackground();
        assertEquals(R.drawable.btn_align_center, shadowOf(align).getCreatedFromResId());

        show();
        float[] c = textCentre();
        drag(c[0], c[1], 40, 30);
        // The 2-pixel tolerance allows for rounding through mScale.
        assertEquals(c[0] + 40, textCentre()[0], 2);
        assertEquals(c[1] + 30, textCentre()[1], 2);
        c = textCentre();
        drag(c[0], c[1], -40, 0);   // straight sideways
        assertEquals(c[0] - 40, textCentre()[0], 2);

        show();
        Drawable zoom = ReflectionHelpers.getField(view, "mZoom");
        Rect z = zoom.getBounds();
        float size = ReflectionHelpers.getField(first, "textSize");
        // Dragging the zoom handle 30 pixels down must make newTextSize larger than the textSize
        // read before.
        drag(z.centerX(), z.centerY(), 0, 30);
        assertTrue((float) ReflectionHelpers.getField(first, "newTextSize") > size);

        memo.onPlusClick(null);
        Object second = focused();
        assertNotEquals(first, second);
        show();
        Drawable close = ReflectionHelpers.getField(view, "mClose");
        Rect x = close.getBounds();
        // A zero-length drag acts as a tap on the close handle. After the confirmation the box is
        // only marked isDeleted and still exists.
        drag(x.centerX(), x.centerY(), 0, 0);
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue((boolean) ReflectionHelpers.getField(second, "isDeleted"));

        // The first Next ends text mode, and next() presses Next again to go on to sharing.
        memo.findViewById(R.id.next).performClick();   // done: the text is kept, the deleted one dropped
        Bitmap b = next();
        // In the default orientation the output is 1872 wide; the portrait test expects 1404 by
        // 1872.
        assertEquals(1872, b.getWidth());
        assertEquals(Color.WHITE, b.getPixel(5, 5));
        int ink = 0;
        // Samples every fourth pixel in both directions and counts those with red below 128 as
        // ink. More than 50 shows the kept text was drawn dark on the white paper.
        for (int y = 0; y < b.getHeight(); y += 4) {
            for (int xx = 0; xx < b.getWidth(); xx += 4) {
                if (Color.red(b.getPixel(xx, y)) < 128) {
                    ink++;
                }
            }
        }
        assertTrue(ink > 50);
    }

    @Test
    public void undoingADeletedPlaceholderGivesANewOneNextTime() {
        memo.onTextClick(null);
        show();
        Rect x = ((Drawable) ReflectionHelpers.getField(view, "mClose")).getBounds();
        drag(x.centerX(), x.centerY(), 0, 0);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // onBackPressed serves as undo here. The next onTextClick must still leave a focused text
        // box.
        memo.onBackPressed();   // undo
        memo.onTextClick(null);
        assertNotNull(focused());
    }

    @Test
    public void doodleOnBlackPaperInPortraitGoesToShare() {
        memo.onSceneClick(memo.findViewById(R.id.scene));
        pick("mSceneMenu", 1);   // black paper
        memo.onOrientationClick(memo.findViewById(R.id.orientation));
        pick("mOrientationMenu", 1);   // portrait

        memo.onDoodleClick(null);
        memo.findViewById(R.id.pen_color1).performClick();   // white
        memo.findViewById(R.id.pen_degree).performClick();
        memo.findViewById(R.id.thick).performClick();
        float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f;
        // A vertical stroke from 60 above to 60 below the view centre. The output's centre pixel
        // (702, 936), half of 1404 by 1872, must be white, while the corner shows the black paper.
        drag(cx, cy - 60, 0, 120);
        memo.findViewById(R.id.next).performClick();   // done

        Bitmap b = next();
        assertEquals(1404, b.getWidth());
        assertEquals(1872, b.getHeight());
        assertEquals(Color.BLACK, b.getPixel(5, 5));
        assertEquals(Color.WHITE, b.getPixel(702, 936));
    }
}
