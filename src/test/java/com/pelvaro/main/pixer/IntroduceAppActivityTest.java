/*
 * Tests the introduce-app screen after reaching it as a user would. Each setUp signs Amy in on a
 * fresh stub server, opens home and its drawer, taps the invite entry and then the introduce-app
 * item, launching each started intent along the way. The tests send an email invite and look for
 * the server's mail log line, send a bad address and check the error toast, and tap LINE without
 * and with the app installed.
 */
package com.pelvaro.main.pixer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.server.PixerServer;
import stubs.start.AppDriver;

@RunWith(RobolectricTestRunner.class)
public class IntroduceAppActivityTest {
    private PixerServer server;
    private IntroduceAppActivity activity;

    @Before
    public void setUp() throws Exception {
        server = AppDriver.startServer();
        AccountSupport.signIn(server, "amy@example.com", "password1", "Amy");
        MainActivity home = AccountSupport.startAtHome().get();
        AccountSupport.openDrawer(home);
        home.findViewById(R.id.invite_friend).performClick();
        // The home screen only queues the invite intent, so it is launched here to carry on the
        // path.
        Activity invite = AppDriver.launch(shadowOf(home).getNextStartedActivity());
        FramesWorld.click(invite, invite.getString(R.string.frames_introduce_app));
        activity = (IntroduceAppActivity) AppDriver.launch(shadowOf(invite).getNextStartedActivity());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void inviteByEmailReachesServer() throws Exception {
        EditText email = activity.findViewById(R.id.inputfriendemail);
        email.setText("bob@example.com");
        activity.findViewById(R.id.done).performClick();
        // The server logs a line for each mail it would send, and the test waits for the one
        // addressed to Bob.
        assertTrue(AppDriver.waitUntil(() -> AccountSupport.logged(server, "mail to bob@example.com: Invitation to Pixer"), 10000));
        // A successful invite empties the email field.
        assertTrue(AppDriver.waitUntil(() -> email.length() == 0, 10000));
        assertEquals(activity.getString(R.string.successfully_sent), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void badEmailShowsServerError() throws Exception {
        ((EditText) activity.findViewById(R.id.inputfriendemail)).setText("bob");
        activity.findViewById(R.id.done).performClick();
        assertTrue(AppDriver.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null, 10000));
        // The error toast is built from the code 102 and the "Invalid email" message the server
        // returned.
        assertEquals(activity.getString(R.string.general_request_error, 102, "Invalid email"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void chatAppMissingSaysSo() {
        activity.findViewById(R.id.line).performClick();
        // With no LINE package installed, the button only shows the missing-app toast.
        assertEquals(activity.getString(R.string.no_Line), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void lineSendsInviteTextAndLink() {
        PackageInfo line = new PackageInfo();
        line.packageName = IntroduceAppActivity.Line_PACKAGE_NAME;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(line);
        activity.findViewById(R.id.line).performClick();
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(IntroduceAppActivity.Line_CLASS_NAME, sent.getComponent().getClassName());
        String text = sent.getStringExtra(Intent.EXTRA_TEXT);
        // The text is the invite string, a space, then the link carrying Amy's address as Id,
        // followed by a Language parameter.
        assertTrue(text, text.startsWith(activity.getString(R.string.invite_3rd_friends) + " http://www.invite-site.example/applink/?Id=amy@example.com&Language="));
    }
}
