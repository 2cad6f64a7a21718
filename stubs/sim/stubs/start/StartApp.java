/*
 * The start (harness, not the app): starts the Pixer server stand-in on 127.0.0.1 and runs the app
 * under Robolectric from its launcher, FirstScreenActivity, as a fresh install on a phone whose
 * user allows the permissions; follows each screen the app starts until it stays on one, then
 * prints that screen's class and visible text.
 *
 *   mvn -q test -Dtest=StartApp
 */
package stubs.start;

import android.app.Activity;
import android.content.Intent;

import com.pelvaro.main.pixer.FirstScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import stubs.server.PixerServer;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        PixerServer server = AppDriver.startServer();
        try {
            say("server stand-in at " + server.url());
            Activity screen = AppDriver.launch(FirstScreenActivity.class);
            say("started " + screen.getClass().getName());
            List<String> allowed = AppDriver.allowPermissions(screen);
            if (!allowed.isEmpty()) {
                say("permissions asked and allowed: " + allowed);
            }
            Intent next;
            while ((next = AppDriver.waitForNextActivity(screen, 15000)) != null) {
                screen = AppDriver.launch(next);
                say("-> " + screen.getClass().getName());
            }
            say("landed on " + screen.getClass().getName());
            for (String line : AppDriver.visibleText(screen)) {
                say("  | " + line);
            }
        } finally {
            server.stop();
        }
    }

    private static void say(String line) {
        System.out.println("[start] " + line);
    }
}
