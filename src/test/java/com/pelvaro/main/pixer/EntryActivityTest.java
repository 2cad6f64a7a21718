/*
 * Tests EntryActivity's login against a PixerServer stub started by AppDriver. setUp seeds the
 * stub with one activated account. logIn opens the login scene, fills password then email, and
 * clicks the login button. A correct password leads to NewFrameActivity, with the server's token
 * and the account name stored in Preferences. A wrong password shows the server's error as a
 * toast, keeps the login scene and stores no token. tearDown stops the server.
 */
package com.pelvaro.main.pixer;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.server.Account;
import stubs.server.PixerServer;
import stubs.start.AppDriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class EntryActivityTest {
    private PixerServer server;
    private EntryActivity entry;

    @Before
    public void setUp() throws Exception {
        server = AppDriver.startServer();
        Account a = new Account("ann@example.com", "password1", "Ann");
        a.activated = true;
        // The account is stored under its userId. The tests later look it up by email with
        // findAccount.
        server.accounts.put(a.userId, a);
        entry = AppDriver.launch(EntryActivity.class);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void logIn(String email, String pwd) {
        FramesWorld.click(entry, "Log in");
        // The password is typed first: the button follows the email field too.
        ((EditText) entry.findViewById(R.id.login_pwd)).setText(pwd);
        ((EditText) entry.findViewById(R.id.login_email)).setText(email);
        // The filled fields must have enabled the button before it is clicked.
        assertTrue(entry.findViewById(R.id.btn_login).isEnabled());
        entry.findViewById(R.id.btn_login).performClick();
    }

    @Test
    public void logInWithEmailAndPassword() throws Exception {
        logIn("ann@example.com", "password1");
        // Login completes only after the server answers, so this waits up to 15 s for the next
        // activity.
        Intent next = AppDriver.waitForNextActivity(entry, 15000);
        assertNotNull(next);
        assertEquals(NewFrameActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(server.findAccount("ann@example.com").token, Preferences.getInstance().getAccessToken());
        assertEquals("Ann", Preferences.getInstance().getUserName());
    }

    @Test
    public void wrongPasswordShowsServerError() throws Exception {
        logIn("ann@example.com", "password2");
        AppDriver.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null, 15000);
        // The toast shows the server's error code and message in the form "Request failed (code):
        // message".
        assertEquals("Request failed (101): Incorrect email or password", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, entry.findViewById(R.id.login_scene).getVisibility());
        // The token stays null: nothing is stored when login fails.
        assertNull(Preferences.getInstance().getAccessToken());
    }
}
