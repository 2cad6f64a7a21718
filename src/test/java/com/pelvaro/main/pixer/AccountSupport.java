package com.pelvaro.main.pixer;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONObject;

import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.server.PixerServer;

/** Test support for the account tests: the server stand-in, its mailed codes and waiting. */
final class AccountSupport {
    private AccountSupport() {
    }

    static PixerServer startServer() throws Exception {
        PixerServer server = PixerServer.start(0, null);
        PixerApi.setServerUrl(server.url(), null, null);
        return server;
    }

    /** Runs the main looper until cond holds (AsyncTask replies arrive from real threads). */
    static void waitFor(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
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
}
