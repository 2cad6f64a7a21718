/*
 * Stand-in for Google's GCM servers, used because the app's push path (MyGcmListenerService) needs
 * a sender and none can be reached. The server stand-in's new notices for a user whose phone sent
 * its push token (check-zone RegisterId) are handed, as GCM downstream messages with alertTitle and
 * messageBody, to the app's GcmListenerService under Robolectric.
 */
package stubs.server;

import android.app.Service;
import android.content.Intent;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GcmRelay {
    private final Set<String> mSent = new HashSet<String>();

    /** Delivers each notice not yet sent to the phone holding token; returns how many. */
    public int deliver(PixerServer s, String token, Class<? extends Service> listener) {
        List<Notice> out = new ArrayList<Notice>();
        synchronized (s) {
            for (Notice n : s.notices) {
                Account a = s.findAccount(n.userId);
                if (a != null && token.equals(a.gcmRegisterId) && mSent.add(n.id)) {
                    out.add(n);
                }
            }
        }
        for (Notice n : out) {
            Intent i = new Intent("com.google.android.c2dm.intent.RECEIVE")
                    .putExtra("from", "gcm-sender")
                    .putExtra("alertTitle", n.title)
                    .putExtra("messageBody", n.message);
            Robolectric.buildService(listener, i).create().startCommand(0, 1);
        }
        return out.size();
    }
}
