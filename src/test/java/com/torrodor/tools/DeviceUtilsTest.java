/*
 * Checks DeviceUtils.checkDockProductConnect for Product.Stick_Agan with devices built by named.
 * Only the name Stick-Robot is accepted; FieBot-Dock and a null name are rejected.
 */
package com.torrodor.tools;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;

/** Connect takes the first scanned device whose name belongs to the saved product. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeviceUtilsTest {

	private static BluetoothDevice named(String name) {
		// BLUETOOTH_CONNECT is granted first because recent Android levels require it to read a
		// device's name.
		shadowOf((Application) RuntimeEnvironment.getApplication())
				.grantPermissions(android.Manifest.permission.BLUETOOTH_CONNECT);
		// Every device gets the same address, so only the name decides the result.
		BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(device).setName(name);
		return device;
	}

	@Test
	public void selfieStickAcceptsOnlyTheStickRobot() {
		assertTrue(DeviceUtils.checkDockProductConnect(Product.Stick_Agan, named("Stick-Robot")));
		assertFalse(DeviceUtils.checkDockProductConnect(Product.Stick_Agan, named("FieBot-Dock")));
		assertFalse(DeviceUtils.checkDockProductConnect(Product.Stick_Agan, named(null)));
	}
}
