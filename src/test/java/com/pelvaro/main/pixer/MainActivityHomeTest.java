/*
 * Drives MainActivity's home screen against a FramesWorld fixture, which is created before and
 * stopped after each test and holds the server, the signed-in account `me` and helpers for
 * accounts, friendships and frames. The main test seeds two frames, one notification and two local
 * PNG pictures. It waits for sync to fill the frame bar, then checks the badge, the slideshow
 * paging and its blurred backgrounds, and last the activities started from the drawer and the
 * frame bar. The second test syncs an empty frame list and expects the suggestions panel.
 */
package com.pelvaro.main.pixer;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;

import stubs.server.Account;

import static com.pelvaro.main.pixer.FramesWorld.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityHomeTest {
    private FramesWorld w;

    @Before
    public void setUp() throws Exception {
        w = new FramesWorld();
    }

    @After
    public void tearDown() {
        w.stop();
    }

    /**
     * Counts the children of the bar's first child, where the frame items and the trailing add
     * item sit, so two frames give 3.
     */
    private static int frameCount(FrameBar bar) {
        return ((ViewGroup) bar.getChildAt(0)).getChildCount();
    }

    /** The largest change of red between neighbours along a bitmap's middle row. */
    private static int largestStep(Bitmap b) {
        // Compares every neighbouring pair on the middle row. A hard black-to-white edge gives 255
        // (red 0 against 255), while a blurred edge spreads that change over several pixels and
        // gives a smaller step.
        int step = 0, y = b.getHeight() / 2;
        for (int x = 1; x < b.getWidth(); x++) {
            step = Math.max(step, Math.abs(Color.red(b.getPixel(x, y)) - Color.red(b.getPixel(x - 1, y))));
        }
        return step;
    }

    private static ImageView pageImage(ViewPager pager, int i) {
        return pager.getChildAt(i).findViewById(R.id.image);
    }

    @Test
    public void homeShowsFramesSlideshowBadgeAndDrawer() throws Exception {
        Account bob = w.account("bob@example.com", "Bob");
        w.befriend(w.me, bob);
        w.frame("Pixer_00:11:22:33:44:55_01", "Kitchen", w.me);
        // The second frame is owned by the other account and shared with `me` through its shares
        // map, so the bar must list it as well.
        w.frame("Pixer_00:11:22:33:44:66_01", "Bob's hall", bob).shares.put(w.me.userId, true);
        // Queues one notification for the signed-in user, which the badge below must show as "1".
        w.server.notify(w.me.userId, 101, 3, "Hello", "Bob says hi", null);
        for (int i = 0; i < 2; i++) {
            // white with a sharp edge a quarter across: black, then blue
            Bitmap b = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
            b.eraseColor(Color.WHITE);
            for (int y = 0; y < 60; y++) {
                for (int x = 0; x < 20; x++) {
                    // Columns 0 to 19 of the 80-pixel width get the edge colour. Black and blue
                    // both have red 0, so along a row red jumps from 0 to 255 at x = 20 for either
                    // picture.
                    b.setPixel(x, y, i == 0 ? Color.BLACK : Color.BLUE);
                }
            }
            // Writes the pictures as image0.png and image1.png into the app's private files. The
            // page checks below expect them to be what the slideshow shows.
            try (FileOutputStream o = w.app().openFileOutput("image" + i + ".png", 0)) {
                b.compress(Bitmap.CompressFormat.PNG, 100, o);
            }
        }

        // setup() runs create, start and resume, but the first sync finishes later, so the checks
        // below wait rather than assert at once.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        final FrameBar bar = a.findViewById(R.id.frame_bar);
        // the first sync fills the frame bar: two frames and the "add" item
        waitFor("frame bar", () -> frameCount(bar) == 3, 10000);
        assertTrue(FramesWorld.findText(bar, "Kitchen") != null);
        assertTrue(FramesWorld.findText(bar, "Bob's hall") != null);
        // notification badge
        final TextView badge = a.findViewById(R.id.notification_badge);
        waitFor("badge", () -> badge.getVisibility() == View.VISIBLE, 10000);
        assertEquals("1", badge.getText().toString());
        // slideshow of the two last sent pictures: 2 pages + 2 wrap pages, flipping every 5 s
        ViewPager pager = a.findViewById(R.id.pager);
        assertEquals(4, pager.getAdapter().getCount());
        int page = pager.getCurrentItem();
        // Advancing exactly one 5000 ms interval must move the current item by exactly one.
        FramesWorld.passTime(5000);
        assertEquals(page + 1, pager.getCurrentItem());
        // each page shows its picture over a background blurred from it
        waitFor("slideshow pictures", () -> {
            for (int i = 0; i < pager.getChildCount(); i++) {
                if (!(pageImage(pager, i).getBackground() instanceof BitmapDrawable)) {
                    return false;
                }
            }
            return true;
        }, 10000);
        for (int i = 0; i < pager.getChildCount(); i++) {
            Bitmap fg = ((BitmapDrawable) pageImage(pager, i).getDrawable()).getBitmap();
            Bitmap bg = ((BitmapDrawable) pageImage(pager, i).getBackground()).getBitmap();
            // The foreground stays sharp: its top-right pixel is white and its top-left pixel has
            // red 0, from the black or blue strip.
            assertEquals(Color.WHITE, fg.getPixel(fg.getWidth() - 1, 0));
            assertEquals(0, Color.red(fg.getPixel(0, 0)));
            // Builds an unfiltered quarter-size reference (an 80-pixel wide picture gives 20)
            // whose width the background must match. A background that is brighter on the right
            // but has a smaller largest step than this reference proves it was blurred and not
            // only scaled.
            Bitmap scaled = Bitmap.createScaledBitmap(fg, fg.getWidth() / 4, fg.getHeight() / 4, false);
            assertEquals(scaled.getWidth(), bg.getWidth());
            int y = bg.getHeight() / 2;
            assertTrue(Color.red(bg.getPixel(0, y)) < Color.red(bg.getPixel(bg.getWidth() - 1, y)));
            assertTrue(largestStep(bg) < largestStep(scaled));
        }
        // check-zone on resume reached the server
        waitFor("check-zone", () -> w.server.log.stream().anyMatch(l -> l.startsWith("/Member/CheckZone")), 5000);

        // drawer entries
        a.findViewById(R.id.invite_friend).performClick();
        // getNextStartedActivity takes the started intents one at a time, so each click is checked
        // against the activity it started itself.
        assertEquals(InviteFriendActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        a.findViewById(R.id.settings).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        FramesWorld.click(a, a.getString(R.string.frames_selfie));
        assertEquals(GplusSelfieActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // tapping a frame opens its info, the add item opens pairing
        ((View) FramesWorld.findText(bar, "Kitchen").getParent()).performClick();
        Intent info = shadowOf(a).getNextStartedActivity();
        assertEquals(FrameInfoActivity.class.getName(), info.getComponent().getClassName());
        // The info screen is told which frame to show through the MAC_ADDRESS extra, which holds
        // the frame's full identifier.
        assertEquals("Pixer_00:11:22:33:44:55_01", info.getStringExtra("MAC_ADDRESS"));
        ((View) FramesWorld.findText(bar, a.getString(R.string.new_frame)).getParent()).performClick();
        assertEquals(PairingActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void noFramesShowsSuggestions() throws Exception {
        // Syncs with no frames added, so MainActivity starts with an empty frame list and must
        // show the suggestions panel.
        w.syncFrames();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, a.findViewById(R.id.suggestions).getVisibility());
        a.findViewById(R.id.add_friend).performClick();
        assertEquals(InviteFriendGroupActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}
