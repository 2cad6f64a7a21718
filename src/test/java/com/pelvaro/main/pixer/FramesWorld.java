/*
 * Sets up what the frame and friend screens need: the constructor starts a stub server and creates
 * Ann with a server token. It writes her id, name, token, skip-tutor flag and language into
 * Preferences, so screens open as her without a login. account, befriend and frame add records to
 * the server's maps, and syncFrames loads the frame list into Devices through the app's own API
 * call. Static helpers wait for a condition, advance the main looper, read the last toast, and
 * find or tap a visible TextView by exact text.
 */
package com.pelvaro.main.pixer;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.server.Account;
import stubs.server.Frame;
import stubs.server.PixerServer;
import stubs.start.AppDriver;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Test helper for the frame screens: a signed-in user on the server stand-in, frames, friends. */
class FramesWorld {
    final PixerServer server;
    final Account me;

    FramesWorld() throws Exception {
        // The server must exist before account(), which writes into its account map.
        server = AppDriver.startServer();
        me = account("ann@example.com", "Ann");
        me.token = server.token();
        // Registering the token makes the server recognise requests that carry it.
        server.tokens.put(me.token, me);
        Preferences p = Preferences.getInstance();
        p.setUserId(me.userId);
        p.setUserName(me.name);
        p.setAccessToken(me.token);
        p.setSkipTutor(true);
        p.setLanguage(PixerApi.getLang());
    }

    Account account(String email, String name) {
        Account a = new Account(email, "password1", name);
        a.activated = true;
        // Accounts made here are keyed by email.
        server.accounts.put(email, a);
        return a;
    }

    /** Makes a and b friends who accepted each other. */
    void befriend(Account a, Account b) {
        // Both sides are set to true; the friend tests show a pending invite as FALSE.
        a.friends.put(b.userId, true);
        b.friends.put(a.userId, true);
    }

    Frame frame(String mac, String name, Account owner) {
        Frame f = new Frame(mac);
        f.name = name;
        f.ownerId = owner.userId;
        server.frames.put(mac, f);
        return f;
    }

    /** The app's frame list as a sync would leave it. */
    void syncFrames() throws Exception {
        // Calls the device-status API with Ann's stored token and feeds the JSON reply into
        // Devices, so the server must be running and Preferences filled.
        Devices.updateFromJSONObject(PixerApi.callApi(PixerApi.DEVICE_ALL_STATUS, PixerApi.requestDeviceStatus()));
    }

    void stop() {
        server.stop();
    }

    static void waitFor(String what, BooleanSupplier done, long timeoutMs) throws InterruptedException {
        // Fails the test with the awaited thing's name when the condition is still false at the
        // timeout.
        assertTrue("timed out waiting for " + what, AppDriver.waitUntil(done, timeoutMs));
    }

    /** Lets main-thread time pass in bigger steps (for the pairing poll). */
    static void passTime(long ms) throws InterruptedException {
        // Advances in 500 ms steps with 10 ms of real sleep between them: 2000 ms is four steps,
        // and 1200 ms is three steps, or 1500 ms of looper time.
        for (long t = 0; t < ms; t += 500) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            // The real sleep gives background threads time to run between looper steps.
            Thread.sleep(10);
        }
    }

    static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The shown view whose text is exactly text, under root. */
    static View findText(View root, String text) {
        // Searches depth first and returns the first match in child order. Only each view's own
        // visibility is checked, so children of a hidden group are still searched.
        if (root.getVisibility() == View.VISIBLE && root instanceof TextView
                && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                View v = findText(g.getChildAt(i), text);
                if (v != null) {
                    return v;
                }
            }
        }
        return null;
    }

    static View findText(Activity a, String text) {
        return findText(a.getWindow().getDecorView(), text);
    }

    static View findText(Dialog d, String text) {
        return findText(d.getWindow().getDecorView(), text);
    }

    /** Taps the shown view with this text. */
    static void click(Activity a, String text) {
        View v = findText(a, text);
        // Fails with the text and the activity when no visible view matches.
        assertTrue("no view \"" + text + "\" on " + a, v != null);
        v.performClick();
        // Idling runs the work the click posted before the caller checks results.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
