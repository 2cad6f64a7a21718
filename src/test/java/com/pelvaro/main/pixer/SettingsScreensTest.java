/*
 * Exercises settings screens against a shared test world that holds a server and frames. It covers
 * the selfie switch toggling a button on home, the segmented upload switches reaching the server
 * and the local device list, and LAN discovery of a frame. Each test registers a frame under MAC
 * for the world's own account and syncs before building activities, and tearDown stops the world.
 * The discovery test fakes the bound service, the Wi-Fi state and the NSD callbacks by hand,
 * idling the main looper after each posted step.
 */
package com.pelvaro.main.pixer;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.InetAddress;

import stubs.server.Frame;

import static com.pelvaro.main.pixer.FramesWorld.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    /**
     * Device key used both on the server and in Devices.mDevices; the discovery test advertises
     * the service name without the trailing _01.
     */
    private static final String MAC = "Pixer_00:11:22:33:44:55_01";
    private FramesWorld w;

    @Before
    public void setUp() throws Exception {
        w = new FramesWorld();
    }

    @After
    public void tearDown() {
        w.stop();
    }

    @Test
    public void selfieSwitchShowsAndHidesTheSelfieButton() throws Exception {
        w.frame(MAC, "Kitchen", w.me);
        w.syncFrames();
        // Bluetooth LE is declared before the selfie screen is built, so the feature is present
        // throughout its setup.
        shadowOf(FramesWorld.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        GplusSelfieActivity s = Robolectric.buildActivity(GplusSelfieActivity.class).setup().get();
        View sw = s.findViewById(R.id.mySwitch);
        assertFalse(sw.isSelected());
        sw.performClick();
        assertTrue(sw.isSelected());

        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(View.VISIBLE, home.get().findViewById(R.id.g_plus_selfie).getVisibility());
        // Home is paused while the switch is turned off and resumed afterwards, so the GONE state
        // shows that home re-reads the setting on resume.
        home.pause();
        sw.performClick();
        home.resume();
        assertEquals(View.GONE, home.get().findViewById(R.id.g_plus_selfie).getVisibility());
    }

    @Test
    public void segmentedSwitchesReachTheServer() throws Exception {
        final Frame f = w.frame(MAC, "Kitchen", w.me);
        w.syncFrames();
        SegmentedUploadingSettingActivity s = Robolectric.buildActivity(SegmentedUploadingSettingActivity.class).setup().get();
        s.findViewById(R.id.segmented).performClick();
        // Both the account's resume lock on the server and the local segmented preference must be
        // set before the list is inspected.
        waitFor("resume lock", () -> w.me.resumeLock && Preferences.getInstance().getSegmentedUploadStatus(), 10000);
        ListView list = s.findViewById(R.id.device_list);
        // Row 0 is built straight from the adapter; it must show the frame's name and start
        // checked.
        CheckBox box = (CheckBox) list.getAdapter().getView(0, null, list);
        assertEquals("Kitchen", box.getText().toString());
        assertTrue(box.isChecked());
        box.performClick();
        // Unchecking must clear the resume flag both on the server's frame and on the app's device
        // entry for that MAC.
        waitFor("frame resume", () -> !f.enableResume && !Devices.mDevices.get(MAC).isEnableResume, 10000);
    }

    @Test
    public void nsdDiscoveryHandsTheFrameToTheFrameList() throws Exception {
        Frame f = w.frame(MAC, "Kitchen", w.me);
        f.wifiSsid = "HomeWifi";
        w.syncFrames();
        // NsdService is bound by MainActivity when the phone is on the frame's WiFi
        ServiceController<NsdService> svc = Robolectric.buildService(NsdService.class).create();
        // Any bindService for NsdService now receives this service's binder, so MainActivity
        // connects to the service created above.
        shadowOf(FramesWorld.app()).setComponentNameAndServiceForBindService(
                new ComponentName(FramesWorld.app(), NsdService.class), svc.get().onBind(null));
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        ConnectivityManager cm = (ConnectivityManager) FramesWorld.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // The SSID is given in quotes, as Android reports it; the last assertion expects
        // NetUtils.ssid without them.
        shadowOf(wifi).setExtraInfo("\"HomeWifi\"");
        shadowOf(cm).setActiveNetworkInfo(wifi);
        // The connectivity broadcast is handled on the main looper, so the looper is idled before
        // discovery is inspected.
        FramesWorld.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();

        // the frame advertises itself on the LAN as _pelvaro._tcp
        NsdManager nsd = (NsdManager) FramesWorld.app().getSystemService(Context.NSD_SERVICE);
        NsdServiceInfo ad = new NsdServiceInfo();
        ad.setServiceName("Pixer_00:11:22:33:44:55");
        ad.setServiceType("_pelvaro._tcp");
        // By now exactly one discovery listener must be registered for the frame's service type.
        assertEquals(1, shadowOf(nsd).getDiscoveryListeners("_pelvaro._tcp").size());
        shadowOf(nsd).getDiscoveryListeners("_pelvaro._tcp").get(0).onServiceFound(ad);
        shadowOf(Looper.getMainLooper()).idle();
        NsdServiceInfo resolved = new NsdServiceInfo();
        resolved.setServiceName(ad.getServiceName());
        resolved.setServiceType(ad.getServiceType());
        resolved.setHost(InetAddress.getByName("127.0.0.1"));
        resolved.setPort(6000);
        // The resolve listener registered for the found service receives a loopback address and
        // port 6000 as the frame's resolved location.
        shadowOf(nsd).getResolveListeners(ad).get(0).onServiceResolved(resolved);

        // The service name lacks the _01 suffix of the device key, yet the resolved host must end
        // up on that device entry.
        assertEquals("127.0.0.1", Devices.mDevices.get(MAC).mNsdServiceInfo.getHost().getHostAddress());
        assertEquals("HomeWifi", NetUtils.ssid);
    }
}
