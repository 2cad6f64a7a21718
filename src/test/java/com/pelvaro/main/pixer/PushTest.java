package com.pelvaro.main.pixer;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.PixerServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private PixerServer server;

    @Before
    public void setUp() throws Exception {
        server = AccountSupport.startServer();
        AccountSupport.signIn(server, "amy@example.com", "password1", "Amy");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void registrationSendsPushTokenToServer() {
        Robolectric.buildService(RegistrationIntentService.class,
                new Intent(RuntimeEnvironment.getApplication(), RegistrationIntentService.class)).create().startCommand(0, 1);
        AccountSupport.waitFor(() -> server.findAccount("amy@example.com").gcmRegisterId != null);
        assertEquals(InstanceID.getInstance(RuntimeEnvironment.getApplication())
                        .getToken("GCM_SENDER_ID_PLACEHOLDER", GoogleCloudMessaging.INSTANCE_ID_SCOPE, null),
                server.findAccount("amy@example.com").gcmRegisterId);
    }
}
