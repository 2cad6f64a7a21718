/*
 * Checks the settings screen against a test server with a signed-in account that owns one frame.
 * Two switches must reach the server and survive a pause and resume, and each entry or link must
 * start the expected intent. setUp signs in, registers the frame, opens home and its drawer, and
 * builds SettingsActivity from the intent the drawer entry starts; tearDown stops the server.
 */
package com.pelvaro.main.pixer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.server.Frame;
import stubs.server.PixerServer;
import stubs.start.AppDriver;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private PixerServer server;
    private ActivityController<MainActivity> home;
    private ActivityController<SettingsActivity> controller;
    private SettingsActivity settings;

    @Before
    public void setUp() throws Exception {
        server = AppDriver.startServer();
        AccountSupport.signIn(server, "amy@example.com", "password1", "Amy");
        // Amy has a frame, so home shows the tutorial rather than the add-a-frame suggestions.
        Frame f = new Frame("AA:BB:CC:DD:EE:02");
        f.ownerId = "amy@example.com";
        // Frames are stored under their MAC, and ownerId links this one to the signed-in account.
        server.frames.put(f.mac, f);
        home = AccountSupport.startAtHome();
        AccountSupport.openDrawer(home.get());
        FramesWorld.click(home.get(), home.get().getString(R.string.frames_settings));
        controller = Robolectric.buildActivity(SettingsActivity.class, shadowOf(home.get()).getNextStartedActivity()).setup();
        settings = controller.get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Returns the next intent the click started, or null if none was; callers that read its
     * component or action would then fail with a NullPointerException.
     */
    private Intent clickAndFollow(int id) {
        settings.findViewById(id).performClick();
        return shadowOf(settings).getNextStartedActivity();
    }

    @Test
    public void emailBackupSwitchReachesServerAndShowsState() throws Exception {
        assertFalse(settings.findViewById(R.id.emailswitch).isSelected());
        settings.findViewById(R.id.emailswitch).performClick();
        // The switch updates asynchronously, so the stored preference is polled for up to 10
        // seconds before the server's own record is checked.
        assertTrue(AppDriver.waitUntil(() -> Preferences.getInstance().getBackupStatus(), 10000));
        assertTrue(server.findAccount("amy@example.com").backupStatus);
        // The check after this pause and resume shows the selected state survives onResume, not
        // merely the toggle from the click.
        controller.pause().resume();
        assertTrue(settings.findViewById(R.id.emailswitch).isSelected());
    }

    @Test
    public void subscriptionSwitchReachesServerAndShowsState() throws Exception {
        settings.findViewById(R.id.subscription_switch).performClick();
        assertTrue(AppDriver.waitUntil(() -> Preferences.getInstance().getSubscriptionStatus(), 10000));
        assertTrue(server.findAccount("amy@example.com").subscription);
        controller.pause().resume();
        assertTrue(settings.findViewById(R.id.subscription_switch).isSelected());
    }

    @Test
    public void segmentedUploadEntryShowsStatusAndOpensSetting() {
        // With no segmented setting made yet, the status line reads the off string.
        assertEquals(settings.getString(R.string.switch_state_off),
                ((TextView) settings.findViewById(R.id.segmented_status)).getText().toString());
        assertEquals(SegmentedUploadingSettingActivity.class.getName(),
                clickAndFollow(R.id.segmented).getComponent().getClassName());
    }

    @Test
    public void linksOpenTheirIntents() {
        Intent privacy = clickAndFollow(R.id.privacy);
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals("http://vendor.example/product/Pixer/privacypolicy\\", privacy.getDataString());
        assertEquals("http://vendor.example/product/Pixer/FAQ", clickAndFollow(R.id.faq).getDataString());
        Intent contact = clickAndFollow(R.id.contactus);
        assertEquals(Intent.ACTION_CHOOSER, contact.getAction());
        // The contact entry wraps its mail intent in a chooser, so the mailto intent is taken out
        // of EXTRA_INTENT.
        Intent mail = contact.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:service@vendor.example", mail.getDataString());
        assertEquals(AboutUsActivity.class.getName(), clickAndFollow(R.id.aboutus).getComponent().getClassName());
    }

    @Test
    public void replayTutorialRestartsMainActivityTutorial() throws Exception {
        // Skip is set first, so its being false afterwards proves the click cleared it.
        Preferences.getInstance().setSkipTutor(true);
        Intent main = clickAndFollow(R.id.teaching);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("pixer.START_TUTORIAL", main.getAction());
        assertFalse(Preferences.getInstance().getSkipTutor());
        assertTrue(settings.isFinishing());
        // The tutorial replay is also reported to the server, which must log it as an event within
        // 10 seconds.
        assertTrue(AppDriver.waitUntil(() -> AccountSupport.logged(server, "event tutorial"), 10000));
        // The intent is delivered to the existing home while it is paused, so the tutorial's first
        // overlay must be visible once it resumes.
        home.pause().newIntent(main).resume();
        assertEquals(View.VISIBLE, home.get().findViewById(R.id.tutorial_01_shadow).getVisibility());
    }
}
