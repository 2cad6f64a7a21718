package com.pelvaro.main.pixer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.server.PixerServer;
import stubs.start.AppDriver;

import static org.junit.Assert.assertNotNull;

/** Test support for the account tests: signed-in members, the server's mailed codes, home. */
final class AccountSupport {
    private AccountSupport() {
    }

    /** The last code the server stand-in mailed to email with this subject, read from its log. */
    static String mailedCode(PixerServer server, String email, String subject) {
        String code = null;
        Pattern p = Pattern.compile("mail to " + Pattern.quote(email) + ": " + Pattern.quote(subject) + ": (\\d{6})");
        synchronized (server) {
            for (String line : server.log) {
                Matcher m = p.matcher(line);
                if (m.find()) {
                    code = m.group(1);
                }
            }
        }
        return code;
    }

    static boolean logged(PixerServer server, String text) {
        synchronized (server) {
            for (String line : server.log) {
                if (line.contains(text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * An activated account signed in through the server's own register, verify and login calls,
     * stored in Preferences the way EntryActivity stores a login.
     */
    static void signIn(PixerServer server, String email, String pwd, String name) throws Exception {
        PixerApi.callApi(PixerApi.MEMBER_REGISTER, PixerApi.requestRegister(email, pwd, name));
        PixerApi.callApi("/Verify/Email",
                PixerApi.requestRegisterVerify(email, mailedCode(server, email, "Pixer activation code")));
        JSONObject data = PixerApi.callApi(PixerApi.MEMBER_LOGIN, PixerApi.requestLogin(email, pwd)).getJSONObject("Data");
        Preferences pref = Preferences.getInstance();
        pref.setUserType(1);
        pref.setUserName(data.getString("Name"));
        pref.setAccessToken(data.getString("AccessToken"));
        pref.setUserId(data.getString("UserId"));
    }

    /** FirstScreenActivity, permissions allowed, until it opens the next screen. */
    static Activity startFromFirstScreen() throws Exception {
        Activity first = AppDriver.launch(FirstScreenActivity.class);
        AppDriver.allowPermissions(first);
        Intent next = AppDriver.waitForNextActivity(first, 15000);
        assertNotNull(next);
        return AppDriver.launch(next);
    }

    /**
     * A signed-in user who has seen the tutorial starts the app: the launcher, then (with no frame
     * yet) the new-frame screen, skipped, then home.
     */
    static ActivityController<MainActivity> startAtHome() throws Exception {
        Preferences.getInstance().setSkipTutor(true);
        Activity first = AppDriver.launch(FirstScreenActivity.class);
        AppDriver.allowPermissions(first);
        Intent home = AppDriver.waitForNextActivity(first, 15000);
        if (NewFrameActivity.class.getName().equals(home.getComponent().getClassName())) {
            Activity newFrame = AppDriver.launch(home);
            newFrame.findViewById(R.id.pass).performClick();
            home = AppDriver.waitForNextActivity(newFrame, 1000);
        }
        return Robolectric.buildActivity(MainActivity.class, home).setup();
    }

    /** Opens home's drawer; it slides open as frames are drawn. */
    static void openDrawer(MainActivity main) throws Exception {
        FramesWorld.click(main, main.getString(R.string.frames_menu));
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        Canvas frame = new Canvas(Bitmap.createBitmap(drawer.getWidth(), drawer.getHeight(), Bitmap.Config.ARGB_8888));
        if (!AppDriver.waitUntil(() -> {
            main.getWindow().getDecorView().draw(frame);
            return drawer.isDrawerOpen(Gravity.START);
        }, 3000)) {
            throw new AssertionError("drawer stays closed");
        }
    }
}
