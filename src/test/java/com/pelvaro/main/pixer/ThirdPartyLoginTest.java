/*
 * Drives each third-party sign-in button on EntryActivity end to end against a local PixerServer.
 * A button click must start WXEntryActivity; the test launches it and then fills in whichever
 * register, login or activation scene follows, until entry starts NewFrameActivity. setUp starts
 * the server, opens the first screen and clicks the api_more label, so every test starts from the
 * same entry activity; tearDown stops the server. Seeded accounts key their thirdParty maps to the
 * ids the SDK classes expose as constants, which is how a returning sign-in matches a known
 * account. A login counts as done only when the next activity is right and the stored access token
 * matches the server's.
 */
package com.pelvaro.main.pixer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.facebook.login.LoginManager;
import com.pelvaro.main.pixer.wxapi.WXEntryActivity;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.Account;
import stubs.server.PixerServer;
import stubs.start.AppDriver;

/** Third-party login through WXEntryActivity and the sign-in stand-ins, from the start. */
@RunWith(RobolectricTestRunner.class)
public class ThirdPartyLoginTest {
    private PixerServer server;
    private EntryActivity entry;

    @Before
    public void setUp() throws Exception {
        server = AppDriver.startServer();
        entry = (EntryActivity) AccountSupport.startFromFirstScreen();
        // Each test then clicks a provider label on this same entry activity, so this click has to
        // come first.
        FramesWorld.click(entry, entry.getString(R.string.api_more));
    }

    @After
    public void tearDown() {
        // Each setUp starts its own server, so stopping it here keeps only one running at a time.
        server.stop();
    }

    /** Follows the sign-in screen EntryActivity opened; returns it. */
    private Activity signIn(String button) throws Exception {
        FramesWorld.click(entry, button);
        // Robolectric only records the intent the click produced; getNextStartedActivity pops it,
        // and the test has to launch it itself below.
        Intent login = shadowOf(entry).getNextStartedActivity();
        assertEquals(WXEntryActivity.class.getName(), login.getComponent().getClassName());
        // The launched activity is returned because the WeChat test reads what that activity
        // starts next.
        return AppDriver.launch(login);
    }

    private void assertLandsOnNewFrame(String email) throws Exception {
        Intent next = AppDriver.waitForNextActivity(entry, 10000);
        assertEquals(NewFrameActivity.class.getName(), next.getComponent().getClassName());
        // The saved access token must equal the token the server holds for that account, so the
        // login went through the server and not only through the screens.
        assertEquals(server.findAccount(email).token, Preferences.getInstance().getAccessToken());
    }

    @Test
    public void facebookNewUserRegistersThenLogsIn() throws Exception {
        // No account is seeded, so a Facebook sign-in with LoginManager.STANDIN_USER_ID finds no
        // linked user.
        signIn(entry.getString(R.string.api_facebook));
        // 106: the server asks to register first.
        EntryRegisterTest.waitShown(entry, R.id.register_scene);
        EntryRegisterTest.type(entry, R.id.reg_name, "Fay");
        EntryRegisterTest.type(entry, R.id.reg_email, "fay@example.com");
        EntryRegisterTest.type(entry, R.id.reg_pwd, "password1");
        EntryRegisterTest.type(entry, R.id.reg_confirm_pwd, "password1");
        entry.findViewById(R.id.btn_register).performClick();
        EntryRegisterTest.waitShown(entry, R.id.activate_scene);
        // Registration stores the Facebook user id under the Login_Facebook key before activation
        // is done.
        assertEquals(LoginManager.STANDIN_USER_ID, server.findAccount("fay@example.com").thirdParty.get("Login_Facebook"));
        // The code is read from the mail the server sent to that address with the subject Pixer
        // activation code.
        EntryRegisterTest.type(entry, R.id.act_code, AccountSupport.mailedCode(server, "fay@example.com", "Pixer activation code"));
        entry.findViewById(R.id.btn_activate).performClick();
        assertLandsOnNewFrame("fay@example.com");
    }

    @Test
    public void weiboKnownEmailLogsInWithPassword() throws Exception {
        Account a = new Account("wes@example.com", "password1", "Wes");
        // Linking the id from the SsoHandler class to this account is what lets the Weibo sign-in
        // find a known email.
        a.thirdParty.put("Login_Weibo", SsoHandler.STANDIN_UID);
        // After the password login the activation scene still appears, and this fixed code is the
        // one the test types there.
        a.activationCode = "123456";
        server.accounts.put(a.userId, a);
        signIn(entry.getString(R.string.api_weibo));
        // 105: the email is known; the login scene opens with it.
        EntryRegisterTest.waitShown(entry, R.id.login_scene);
        assertEquals("wes@example.com", ((EditText) entry.findViewById(R.id.login_email)).getText().toString());
        EntryRegisterTest.type(entry, R.id.login_pwd, "password1");
        entry.findViewById(R.id.btn_login).performClick();
        EntryRegisterTest.waitShown(entry, R.id.activate_scene);
        EntryRegisterTest.type(entry, R.id.act_code, "123456");
        entry.findViewById(R.id.btn_activate).performClick();
        assertLandsOnNewFrame("wes@example.com");
    }

    @Test
    public void wechatLinkedUserLogsIn() throws Exception {
        // The account is already activated, so no register or activation scene is expected after
        // the WeChat sign-in.
        Account a = EntryRegisterTest.activated(server, "wen@example.com", "password1", 1);
        a.thirdParty.put("Login_Wechat", WXAPIFactory.STANDIN_OPEN_ID);
        Activity wx = signIn(entry.getString(R.string.api_wechat));
        // WeChat answers by starting WXEntryActivity again with its reply.
        Intent reply = shadowOf(wx).getNextStartedActivity();
        // The first WXEntryActivity must already be finishing once it has handed off the reply.
        assertTrue(wx.isFinishing());
        // Only launching the reply completes the login; entry then starts NewFrameActivity.
        AppDriver.launch(reply);
        assertLandsOnNewFrame("wen@example.com");
    }
}
