package com.pelvaro.main.pixer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowAlarmManager;

import stubs.server.AccountRoutes;
import stubs.server.GcmRelay;
import stubs.server.PixerServer;
import stubs.start.AppDriver;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private PixerServer server;

    @Before
    public void setUp() throws Exception {
        server = AppDriver.startServer();
        AccountSupport.signIn(server, "amy@example.com", "password1", "Amy");
    }

    @After
    public void tearDown() {
        // zoneCountry is static, so it must be restored before the next test reads it.
        AccountRoutes.zoneCountry = "TW";
        server.stop();
    }

    /** Bob, another member, invites Amy as a friend: the server makes a notification for her. */
    private void invitesAmy(String name) throws Exception {
        // The inviter is written straight into the server's maps, already activated and holding a
        // token, so no sign-up flow is needed.
        stubs.server.Account bob = new stubs.server.Account(name.toLowerCase() + "@example.com", "password1", name);
        bob.activated = true;
        bob.token = name + "-token";
        server.accounts.put(bob.userId, bob);
        // Putting the account under its token lets the server resolve the AccessToken sent in the
        // invite.
        server.tokens.put(bob.token, bob);
        PixerApi.callApi("/Friend/Invite", new JSONObject().put("AccessToken", bob.token)
                .put("UserId", bob.userId).put("FriendId", "amy@example.com").toString());
    }

    private Notification posted() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns the notification posted with id 0, or null if none has been posted yet; the
        // polling test relies on that null.
        return shadowOf(nm).getNotification(0);
    }

    @Test
    public void homeOutsideChinaRegistersThePushToken() throws Exception {
        MainActivity main = AccountSupport.startAtHome().get();
        Intent started;
        // Takes started services in order until the registration service turns up, skipping any
        // others home started.
        do {
            started = shadowOf(main).getNextStartedService();
        } while (started != null && !RegistrationIntentService.class.getName().equals(started.getComponent().getClassName()));
        // Robolectric only records the start, so the test creates the service from that intent and
        // runs its command itself.
        Robolectric.buildService(RegistrationIntentService.class, started).create().startCommand(0, 1);
        // Polls for up to 10 s until the server stores a registration id for Amy.
        assertTrue(AppDriver.waitUntil(() -> server.findAccount("amy@example.com").gcmRegisterId != null, 10000));
        // The id the server stored must equal the token InstanceID returns for this sender and
        // scope.
        assertEquals(InstanceID.getInstance(main).getToken("GCM_SENDER_ID_PLACEHOLDER",
                GoogleCloudMessaging.INSTANCE_ID_SCOPE, null), server.findAccount("amy@example.com").gcmRegisterId);
    }

    @Test
    public void pushedMessageBecomesNotificationAndSync() throws Exception {
        // Runs the registration test first, so Amy's token is on the server before the invitation.
        homeOutsideChinaRegistersThePushToken();
        invitesAmy("Bob");
        String token = server.findAccount("amy@example.com").gcmRegisterId;
        // The relay hands the server's pending message for this token to the listener service and
        // reports one delivery.
        assertEquals(1, new GcmRelay().deliver(server, token, MyGcmListenerService.class));
        // Advances the main looper 1.1 s of simulated time so work posted with a delay up to that
        // runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals("Friend invitation", shadowOf(posted()).getContentTitle().toString());
        assertEquals(0xFFBED62F, posted().color);
        // The pushed message must also trigger a sync, which leaves exactly one friend
        // notification in the tracker.
        assertTrue(AppDriver.waitUntil(() -> PixerDataTracker.getInstance(RuntimeEnvironment.getApplication()).getFriendNotifications().size() == 1, 10000));
    }

    @Test
    public void chinaPollingRegistersAndShowsMessages() throws Exception {
        // Both the server's zone and the app's country preference are CN, so both sides take the
        // polling path.
        AccountRoutes.zoneCountry = "CN";
        Preferences.getInstance().setCountry("CN");
        MainActivity main = AccountSupport.startAtHome().get();
        AlarmManager am = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
        // Home schedules a repeating alarm every 30 s (30000 ms).
        assertEquals(30000, alarm.getIntervalMs());
        // The alarm's PendingIntent must start LocalPollingService; its saved intent starts the
        // service below.
        Intent poll = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(LocalPollingService.class.getName(), poll.getComponent().getClassName());

        // The push server doesn't know Amy yet when the service is made: its registration fails.
        stubs.server.Account amy = server.findAccount("amy@example.com");
        // With Amy gone, the server answers the registration with 102.
        server.accounts.remove(amy.userId);
        // create() alone sends the first registration, which the logged 102 below confirms.
        org.robolectric.android.controller.ServiceController<LocalPollingService> service =
                Robolectric.buildService(LocalPollingService.class, poll).create();
        assertTrue(AppDriver.waitUntil(() -> AccountSupport.logged(server, "/ChinaPush/Register -> 102"), 10000));
        // Amy is put back so the next registration succeeds, and the two invitations give the poll
        // something to fetch.
        server.accounts.put(amy.userId, amy);
        invitesAmy("Bob");
        invitesAmy("Carol");
        // Each alarm tick starts the service again; it registers again, then polls once its
        // registration has come back.
        assertTrue(AppDriver.waitUntil(() -> {
            // The condition itself starts the service again, so each check plays another alarm
            // tick until a notification is posted.
            service.startCommand(0, 1);
            return posted() != null;
        }, 10000));
        // The retried registration must have come back with 200 before the messages were shown.
        assertTrue(AccountSupport.logged(server, "/ChinaPush/Register -> 200"));
        assertEquals("Friend invitation", shadowOf(posted()).getContentTitle().toString());
        assertEquals(0xFFBED62F, posted().color);
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // Both invitations fetched by the one poll must be posted, not only the first.
        assertEquals("both invitations of one poll are shown", 2, shadowOf(nm).size());
    }
}
