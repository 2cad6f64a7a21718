/*
 * Covers EntryActivity, reached from FirstScreenActivity through
 * AccountSupport.startFromFirstScreen, against a fresh PixerServer stub. The cases are registering
 * and activating with the code the server logs as mailed, a mismatched confirmation, resending a
 * code from an unactivated login and resetting a forgotten password. The guest and staff choices
 * offered after a non-formal account logs in are covered too. Helpers type into fields, wait for
 * scenes and seed activated accounts keyed by email. Success paths wait for NewFrameActivity, and
 * most also check the token or user type in Preferences.
 */
package com.pelvaro.main.pixer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import stubs.server.Account;
import stubs.server.PixerServer;
import stubs.start.AppDriver;

/** EntryActivity jobs from the start: register + activate, resend, forgot password, guest, staff. */
@RunWith(RobolectricTestRunner.class)
public class EntryRegisterTest {
    private PixerServer server;
    private EntryActivity entry;

    @Before
    public void setUp() throws Exception {
        server = AppDriver.startServer();
        entry = (EntryActivity) AccountSupport.startFromFirstScreen();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static void waitShown(Activity a, int id) throws Exception {
        // Polls for up to 10 s and fails the test if the view never becomes visible.
        assertTrue(AppDriver.waitUntil(() -> a.findViewById(id).getVisibility() == View.VISIBLE, 10000));
    }

    /**
     * The formal value is set by the caller: 1 for a regular account, 2 for one whose login ends
     * on the guest scene. The account is stored keyed by email.
     */
    static Account activated(PixerServer server, String email, String pwd, int formal) {
        Account a = new Account(email, pwd, "Ann");
        a.activated = true;
        a.formal = formal;
        server.accounts.put(email, a);
        return a;
    }

    private void register(String email, String pwd, String confirm) {
        FramesWorld.click(entry, entry.getString(R.string.api_register));
        type(entry, R.id.reg_name, "Ann");
        type(entry, R.id.reg_email, email);
        type(entry, R.id.reg_pwd, pwd);
        type(entry, R.id.reg_confirm_pwd, confirm);
        entry.findViewById(R.id.btn_register).performClick();
    }

    @Test
    public void registerActivateLandsOnNewFrame() throws Exception {
        register("ann@example.com", "password1", "password1");
        waitShown(entry, R.id.activate_scene);
        // mailedCode takes the last code logged for this address and subject, so it is read only
        // after the activate scene shows that registration reached the server.
        type(entry, R.id.act_code, AccountSupport.mailedCode(server, "ann@example.com", "Pixer activation code"));
        entry.findViewById(R.id.btn_activate).performClick();
        Intent next = AppDriver.waitForNextActivity(entry, 10000);
        assertEquals(NewFrameActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(server.findAccount("ann@example.com").token, Preferences.getInstance().getAccessToken());
        // The entry screen finishes itself after starting the next one.
        assertTrue(entry.isFinishing());
    }

    @Test
    public void mistypedConfirmationShowsMessage() {
        register("ann@example.com", "password1", "password2");
        assertEquals(entry.getString(R.string.confirm_password), ShadowToast.getTextOfLatestToast());
        // A mismatched confirmation is caught before any request: besides the toast, no account
        // exists on the server.
        assertEquals(null, server.findAccount("ann@example.com"));
    }

    @Test
    public void resendFromAnUnactivatedLoginMailsANewCode() throws Exception {
        Account a = new Account("ann@example.com", "password1", "Ann");
        // This code is set directly and never logged as mailed, so the code typed below can only
        // come from the resend.
        a.activationCode = "111111";
        server.accounts.put(a.userId, a);
        FramesWorld.click(entry, entry.getString(R.string.api_login));
        type(entry, R.id.login_email, "ann@example.com");
        type(entry, R.id.login_pwd, "password1");
        entry.findViewById(R.id.btn_login).performClick();
        waitShown(entry, R.id.activate_scene);
        entry.findViewById(R.id.btn_resend).performClick();
        assertTrue(AppDriver.waitUntil(() -> entry.getString(R.string.successfully_sent).equals(ShadowToast.getTextOfLatestToast()), 10000));
        type(entry, R.id.act_code, AccountSupport.mailedCode(server, "ann@example.com", "Pixer activation code"));
        entry.findViewById(R.id.btn_activate).performClick();
        assertEquals(NewFrameActivity.class.getName(), AppDriver.waitForNextActivity(entry, 10000).getComponent().getClassName());
    }

    @Test
    public void forgotPasswordResetLogsIn() throws Exception {
        activated(server, "ann@example.com", "oldpassword", 1);
        FramesWorld.click(entry, entry.getString(R.string.api_login));
        type(entry, R.id.login_email, "ann@example.com");
        // Forgot-password needs only the email; revive then asks the server for a reset code, and
        // the renew scene shows once it is sent.
        entry.findViewById(R.id.btn_forget_pwd).performClick();
        entry.findViewById(R.id.btn_revive).performClick();
        waitShown(entry, R.id.renew_scene);
        type(entry, R.id.renew_code, AccountSupport.mailedCode(server, "ann@example.com", "Pixer password reset code"));
        type(entry, R.id.renew_pwd, "newpassword");
        type(entry, R.id.renew_confirm_pwd, "newpassword");
        entry.findViewById(R.id.btn_renew).performClick();
        Intent next = AppDriver.waitForNextActivity(entry, 10000);
        assertEquals(NewFrameActivity.class.getName(), next.getComponent().getClassName());
        // The server now holds the new password, and the reset also signs the user in with the
        // server's token.
        assertEquals("newpassword", server.findAccount("ann@example.com").password);
        assertEquals(server.findAccount("ann@example.com").token, Preferences.getInstance().getAccessToken());
    }

    /** A non-formal account's login ends on the guest scene. */
    private void loginNonFormal() throws Exception {
        activated(server, "guest@example.com", "password1", 2);
        FramesWorld.click(entry, entry.getString(R.string.api_login));
        type(entry, R.id.login_email, "guest@example.com");
        type(entry, R.id.login_pwd, "password1");
        entry.findViewById(R.id.btn_login).performClick();
        waitShown(entry, R.id.guest_scene);
    }

    @Test
    public void guestContinues() throws Exception {
        loginNonFormal();
        FramesWorld.click(entry, entry.getString(R.string.api_guest));
        // Choosing guest stores user type 2 before the next screen starts.
        assertEquals(2, Preferences.getInstance().getUserType());
        assertEquals(NewFrameActivity.class.getName(), AppDriver.waitForNextActivity(entry, 1000).getComponent().getClassName());
    }

    @Test
    public void staffModeNeedsThePassword() throws Exception {
        loginNonFormal();
        entry.findViewById(R.id.btn_staff).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's password field is found by walking its view tree, not by id.
        EditText pwd = editIn(dialog.getWindow().getDecorView());
        pwd.setText("wrong");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(entry.getString(R.string.incorrect_password), ShadowToast.getTextOfLatestToast());
        // A wrong password keeps the dialog open and the activity running, with only a toast.
        assertTrue(dialog.isShowing());
        assertFalse(entry.isFinishing());

        pwd.setText("STAFF_PASSWORD_PLACEHOLDER");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The accepted password sets user type 3 and moves on to NewFrameActivity.
        assertEquals(3, Preferences.getInstance().getUserType());
        assertEquals(NewFrameActivity.class.getName(), AppDriver.waitForNextActivity(entry, 1000).getComponent().getClassName());
    }

    /** The EditText the staff dialog holds. */
    private static EditText editIn(View v) {
        // Depth-first search that returns the first EditText found, or null if the tree holds
        // none.
        if (v instanceof EditText) {
            return (EditText) v;
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                EditText e = editIn(g.getChildAt(i));
                if (e != null) {
                    return e;
                }
            }
        }
        return null;
    }
}
