/*
 * Sends an edited picture to a frame over the LAN, using a local frame server on the loopback
 * address while the app believes the phone shares the frame's WiFi. A successful send must give
 * the frame the exact encoded bytes and store nothing in the cloud. A frame that never
 * acknowledges, or one that is off, must end on the fail page, from which WiFi retry or cloud
 * retry then completes the send. frameOff holds the frame's port on both TCP and UDP without
 * answering, and frameOn releases it.
 */
package com.pelvaro.main.pixer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

import stubs.frame.FrameStandIn;

/**
 * Edit -> Share by LAN push to a frame that is online on the phone's WiFi (the frame stand-in on
 * 127.0.0.1:6000, the frame's fixed port). Started with the intents GridViewActivity and
 * EditActivity send.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareActivityLanTest {
    private SendFlow flow;
    private FrameStandIn frame;
    /**
     * Encoded bytes of the picture about to be sent, filled in by send before the share screen
     * starts.
     */
    private byte[] expected;
    private ServerSocket silentTcp;
    private DatagramSocket silentUdp;

    @Before
    public void setUp() throws Exception {
        flow = new SendFlow(true);
        // Frame and phone report the same SSID and the frame has a loopback IP; syncFrames then
        // carries these frame details into the app.
        flow.frame.wifiSsid = "HomeWiFi";
        flow.frame.localIp = "127.0.0.1";
        NetUtils.ssid = "HomeWiFi";   // the phone is on the frame's WiFi (MainActivity keeps this)
        flow.syncFrames();
        frame = new FrameStandIn(SendFlow.MAC, "Pixer-F5", flow.server.url());
    }

    @After
    public void tearDown() throws Exception {
        // Any held port is released first so it is free for the next test.
        frameOn();
        frame.stop();
        NetUtils.ssid = null;
        flow.stop();
    }

    private ShareActivity send() throws Exception {
        String path = SendFlow.makePhoto(new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "DCIM"),
                "garden.jpg", 2400, 1800);
        EditActivity edit = SendFlow.openEditor(path, new String[]{SendFlow.MAC});
        edit.findViewById(R.id.next).performClick();
        Intent next = shadowOf(edit).getNextStartedActivity();
        // Captured before the share screen is set up, since a finished send leaves sharebitmap
        // null.
        expected = EditActivity.eternityImage(ShareActivity.sharebitmap);
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, next).setup().get();
        share.findViewById(R.id.send_done).performClick();
        return share;
    }

    /**
     * A frame that is switched off: nothing answers on 127.0.0.1:6000. The port is held (without
     * answering) so that no other run's frame stand-in on this machine answers instead.
     */
    private void frameOff() throws Exception {
        // Binding is retried every 500 ms for up to 120 seconds, in case the port is still held
        // elsewhere.
        long until = System.currentTimeMillis() + 120000;
        while (true) {
            try {
                // Backlog of 1, and connections are never accepted, so nothing sent here is ever
                // read or answered.
                silentTcp = new ServerSocket(FrameStandIn.PORT, 1, InetAddress.getByName("127.0.0.1"));
                silentUdp = new DatagramSocket(FrameStandIn.PORT, InetAddress.getByName("127.0.0.1"));
                return;
            } catch (java.io.IOException e) {
                // If TCP bound but UDP failed, the TCP socket is closed so the next attempt can
                // bind both afresh.
                frameOn();
                if (System.currentTimeMillis() > until) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
    }

    private void frameOn() throws Exception {
        if (silentTcp != null) {
            silentTcp.close();
        }
        if (silentUdp != null) {
            silentUdp.close();
        }
    }

    private File[] cloudPictures() {
        File[] f = new File(flow.server.dataDir, "pictures/" + SendFlow.MAC).listFiles((d, n) -> n.endsWith(".bin"));
        // listFiles gives null when the frame's directory was never created, which is read here as
        // no pictures.
        return f == null ? new File[0] : f;
    }

    @Test
    public void lanPushGivesTheFrameExactlyTheEncodedPicture() throws Exception {
        frame.start();
        final ShareActivity share = send();
        SendFlow.waitUntil(share::isFinishing, 60000);

        assertEquals("com.pelvaro.main.pixer.UPLOADED", shadowOf(share).getNextStartedActivity().getAction());
        assertArrayEquals(expected, frame.lastPicture);
        // A LAN send stores nothing in the server's picture directory.
        assertEquals(0, cloudPictures().length);
        assertNull(ShareActivity.sharebitmap);
    }

    @Test
    public void frameThatNeverAcknowledgesEndsOnTheFailPage() throws Exception {
        // With acknowledgeMove off, the app never gets the frame's acknowledgement and must end on
        // the fail page.
        frame.acknowledgeMove = false;
        frame.start();
        final ShareActivity share = send();
        SendFlow.waitUntil(() -> share.findViewById(R.id.uploadfail).getVisibility() == View.VISIBLE, 60000);
        assertEquals(View.VISIBLE, share.findViewById(R.id.retry_wifi).getVisibility());
    }

    @Test
    public void unreachableFrameOffersWifiRetryWhichSendsOnceTheFrameIsUp() throws Exception {
        frameOff();
        final ShareActivity share = send();   // no answer to #WAKE#
        SendFlow.waitUntil(() -> share.findViewById(R.id.uploadfail).getVisibility() == View.VISIBLE, 60000);
        assertEquals(View.VISIBLE, share.findViewById(R.id.retry_wifi).getVisibility());
        ListView failed = (ListView) share.findViewById(R.id.failed_target_list);
        // The failed-target list names the frame by its display name, not by its MAC.
        assertEquals("Kitchen", failed.getAdapter().getItem(0));

        // The port is released before the frame server starts on it; the retry button then resends
        // over WiFi.
        frameOn();
        frame.start();
        share.findViewById(R.id.retry_wifi).performClick();
        SendFlow.waitUntil(share::isFinishing, 60000);
        assertArrayEquals(expected, frame.lastPicture);
    }

    @Test
    public void unreachableFrameCanBeSentTheCloudWay() throws Exception {
        frameOff();
        final ShareActivity share = send();
        SendFlow.waitUntil(() -> share.findViewById(R.id.uploadfail).getVisibility() == View.VISIBLE, 60000);

        // Cloud retry sends the same encoded bytes to the server instead, where they are stored as
        // a .bin.
        share.findViewById(R.id.send_retry_cloud).performClick();
        SendFlow.waitUntil(share::isFinishing, 60000);
        assertEquals("com.pelvaro.main.pixer.UPLOADED", shadowOf(share).getNextStartedActivity().getAction());
        assertArrayEquals(expected, Files.readAllBytes(cloudPictures()[0].toPath()));
    }
}
