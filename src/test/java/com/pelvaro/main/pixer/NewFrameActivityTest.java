/*
 * Checks NewFrameActivity's two buttons under Robolectric: add starts PairingActivity and leaves
 * the screen open, while pass starts MainActivity, finishes the screen and turns off the
 * show-new-frame preference, which must still read off after AppDriver.freshProcess.
 */
package com.pelvaro.main.pixer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.start.AppDriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NewFrameActivityTest {
    private FramesWorld w;

    @Before
    public void setUp() throws Exception {
        // A new FramesWorld for each test; tearDown stops it so nothing carries into the next
        // test.
        w = new FramesWorld();
    }

    @After
    public void tearDown() {
        w.stop();
    }

    @Test
    public void addOpensPairingAndSkipGoesHomeForGood() throws Exception {
        NewFrameActivity a = Robolectric.buildActivity(NewFrameActivity.class).setup().get();
        // The flag starts true, so the false read at the end shows that a click turned it off.
        assertTrue(Preferences.getInstance().getShowNewFrame());

        a.findViewById(R.id.addnewframe).performClick();
        assertEquals(PairingActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertFalse(a.isFinishing());

        a.findViewById(R.id.pass).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
        // not shown again, also in a new process
        AppDriver.freshProcess();
        assertFalse(Preferences.getInstance().getShowNewFrame());
    }
}
