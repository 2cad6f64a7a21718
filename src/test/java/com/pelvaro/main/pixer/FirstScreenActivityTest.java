package com.pelvaro.main.pixer;

import android.app.Activity;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.Account;
import stubs.server.Frame;
import stubs.server.PixerServer;
import stubs.start.AppDriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FirstScreenActivityTest {
    private PixerServer server;

    @Before
    public void setUp() throws Exception {
        server = AppDriver.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Runs the launcher with the user allowing the permissions; returns the screen it opens. */
    private Activity start() throws Exception {
        FirstScreenActivity a = AppDriver.launch(FirstScreenActivity.class);
        AppDriver.allowPermissions(a);
        Intent next = AppDriver.waitForNextActivity(a, 15000);
        assertNotNull("FirstScreenActivity opened nothing", next);
        assertTrue(a.isFinishing());
        return AppDriver.launch(next);
    }

    private void loggedIn(boolean withFrame) {
        Account a = new Account("ann@example.com", "password1", "Ann");
        a.activated = true;
        a.token = "token-ann";
        server.accounts.put(a.userId, a);
        server.tokens.put(a.token, a);
        if (withFrame) {
            Frame f = new Frame("AA:BB:CC:DD:EE:01");
            f.ownerId = a.userId;
            f.name = "Living room";
            server.frames.put(f.mac, f);
        }
        Preferences.getInstance().setUserId(a.userId);
        Preferences.getInstance().setAccessToken(a.token);
    }

    @Test
    public void nobodyLoggedInLandsOnEntry() throws Exception {
        // The store page cannot be fetched here, so the version check lets the start go on.
        assertEquals(EntryActivity.class, start().getClass());
    }

    @Test
    public void loggedInUserWithFramesLandsOnMain() throws Exception {
        loggedIn(true);
        Activity main = start();
        assertEquals(MainActivity.class, main.getClass());
        assertTrue(AppDriver.visibleText(main).contains("Living room"));
    }

    @Test
    public void loggedInUserWithoutFramesLandsOnNewFrame() throws Exception {
        loggedIn(false);
        assertEquals(NewFrameActivity.class, start().getClass());
    }

    @Test
    public void expiredTokenLandsOnEntry() throws Exception {
        loggedIn(true);
        server.tokens.clear();
        assertEquals(EntryActivity.class, start().getClass());
    }
}
