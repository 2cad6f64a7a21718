package com.pelvaro.main.pixer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.Arrays;

import stubs.frame.FrameStandIn;
import stubs.server.Frame;
import stubs.start.AppDriver;

import static com.pelvaro.main.pixer.FramesWorld.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PairingActivityTest {
    private static final String MAC = "Pixer_A0:B1:C2:D3:E4:F5_01";
    /**
     * SSID of the frame's setup access point; it is the only scan result the search list must
     * offer.
     */
    private static final String AP = "Pixer_E4F5";
    private FramesWorld w;
    private FrameStandIn frame;
    private WifiManager wifi;
    private ConnectivityManager conn;

    @Before
    public void setUp() throws Exception {
        w = new FramesWorld();
        // the frame's setup access point answers on this machine
        PreferenceManager.getDefaultSharedPreferences(FramesWorld.app()).edit().putString("frame_ap_host", "127.0.0.1").commit();
        // The frame reports two networks with HomeWifi first, and the choose dialog later checks
        // that order.
        frame = new FrameStandIn(MAC, AP, w.server.url()).addWifi("HomeWifi", "4").addWifi("Cafe", "0");
        frame.start();
        wifi = (WifiManager) FramesWorld.app().getSystemService(Context.WIFI_SERVICE);
        conn = (ConnectivityManager) FramesWorld.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The scan holds the home network and the frame's access point, so the search must filter
        // out HomeWifi on its own.
        wifi.setWifiEnabled(true);
        phoneOn("HomeWifi");
        shadowOf(wifi).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("HomeWifi", "00:00:00:00:00:01", "[WPA2]", -40, 2412),
                ShadowScanResult.newInstance(AP, "00:00:00:00:00:02", "[ESS]", -30, 2437)));
    }

    @After
    public void tearDown() {
        frame.stop();
        w.stop();
    }

    /** The phone's WiFi is now on ssid; the system says so. */
    private void phoneOn(String ssid) {
        // Builds the connection info the shadowed WifiManager reports.
        WifiInfo info = ShadowWifiInfo.newInstance();
        // Android reports SSIDs wrapped in double quotes, so the SSID is stored that way here too.
        shadowOf(info).setSSID("\"" + ssid + "\"");
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifi).setConnectionInfo(info);
        // The connectivity broadcast lets the app's receivers see the change, and idling the main
        // looper runs them before returning.
        FramesWorld.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Search, pick the frame's AP, name it, pick the network and give the password. */
    private PairingActivity pairUpToMac(Intent start) throws Exception {
        // setup() takes the activity through create, start and resume, so its views can be found
        // and clicked at once.
        final PairingActivity a = Robolectric.buildActivity(PairingActivity.class, start).setup().get();
        FramesWorld.findText(a, a.getString(R.string.frames_search)).performClick();
        Dialog scan = ShadowDialog.getLatestDialog();
        ListView list = scan.findViewById(R.id.list_view);
        // the app rescans after each result, so results are taken one broadcast at a time
        for (int i = 0; i < 10 && list.getAdapter().getCount() == 0; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals(1, list.getAdapter().getCount());          // only the frame's AP is offered
        assertEquals(AP, list.getAdapter().getItem(0));
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);

        // the phone joins the frame's AP; the system offers the WiFi network
        phoneOn(AP);
        // Iterates over a copy, so a callback that registers or unregisters during onAvailable
        // does not disturb the loop.
        for (ConnectivityManager.NetworkCallback cb : new ArrayList<>(shadowOf(conn).getNetworkCallbacks())) {
            cb.onAvailable(ShadowNetwork.newInstance(7));
        }
        // Polls for up to 10 s until the Rename fragment is both added and visible.
        waitFor("rename page", () -> a.getFragmentManager().findFragmentByTag("Rename") != null
                && a.getFragmentManager().findFragmentByTag("Rename").isVisible(), 10000);
        ((EditText) a.findViewById(R.id.edit_name)).setText("Living room");
        a.findViewById(R.id.rename).performClick();
        // Runs the work the rename click posted before the next page is used.
        shadowOf(Looper.getMainLooper()).idle();

        // the frame's WiFi list is offered
        FramesWorld.click(a, a.getString(R.string.choose_connect_wifi));
        AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, choose.getListView().getAdapter().getCount());
        assertEquals("HomeWifi", choose.getListView().getAdapter().getItem(0));
        shadowOf(choose).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) a.findViewById(R.id.password)).setText("secret123");
        a.findViewById(R.id.config_btn).performClick();
        waitFor("MAC exchange", () -> frame.macAcknowledged, 10000);
        return a;
    }

    @Test
    public void pairsFrameEndToEnd() throws Exception {
        // from NewFrameActivity's "Add a frame": the chat-app invite page follows
        PairingActivity a = pairUpToMac(new Intent(FramesWorld.app(), PairingActivity.class));
        assertEquals("HomeWifi", frame.pairedSsid);
        assertEquals("secret123", frame.pairedPassword);
        assertEquals(w.me.userId, frame.pairedOwner);

        // the frame reboots onto the home network, so does the phone
        phoneOn("HomeWifi");
        // Waits up to 60 s for the activity to start its next screen once the phone is back on
        // HomeWifi.
        Intent next = AppDriver.waitForNextActivity(a, 60000);
        assertNotNull("pairing did not finish", next);
        assertEquals(ShareFriendByCommunityActivity.class.getName(), next.getComponent().getClassName());

        // The server's record must carry the owner, the token the frame holds and the name typed
        // at the rename step.
        Frame f = w.server.frames.get(MAC);
        assertEquals(w.me.userId, f.ownerId);
        assertEquals(frame.connectionToken, f.connectionToken);
        assertEquals("Living room", f.name);
        assertEquals("Living room", Devices.mDevices.get(MAC).name);

        // the frame is in the frame bar at home
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A fresh home screen must show the new name inside its frame bar.
        assertNotNull(FramesWorld.findText((ViewGroup) home.findViewById(R.id.frame_bar), "Living room"));
    }

    @Test
    public void pairingFromHomeGoesBackHome() throws Exception {
        // home's frame bar starts pairing with SKIP_COMMUNITY_ACTIVITY
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity home = controller.get();
        // The click makes home start PairingActivity, and that intent, with its extras, is taken
        // from the shadow below.
        home.onFrameClick(new View(home));
        // Home is paused as it would be once pairing covers it.
        controller.pause();
        final PairingActivity a = pairUpToMac(shadowOf(home).getNextStartedActivity());
        phoneOn("HomeWifi");
        waitFor("pairing to finish", a::isFinishing, 60000);
        // Pairing finishes without starting another screen, which returns the user to home.
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals(w.me.userId, w.server.frames.get(MAC).ownerId);
    }

    @Test
    public void frameThatNeverConfirmsEndsOnFailPage() throws Exception {
        frame.confirmCloud = false;
        PairingActivity a = pairUpToMac(null);
        phoneOn("HomeWifi");
        // ten polls, 6.5 s apart
        final String failText = a.getString(R.string.frames_pairing_failed);
        // At most 20 steps of 5 s give 100 s of simulated time, enough for ten polls 6.5 s apart
        // (65 s).
        for (int i = 0; i < 20 && FramesWorld.findText(a, failText) == null; i++) {
            FramesWorld.passTime(5000);
        }
        assertNotNull(FramesWorld.findText(a, failText));
        // A failed pairing leaves no frame record on the server.
        assertNull(w.server.frames.get(MAC));
        FramesWorld.click(a, a.getString(R.string.frames_try_again));
        // Try again brings back the first page with its search button.
        assertNotNull(FramesWorld.findText(a, a.getString(R.string.frames_search)));
    }
}
