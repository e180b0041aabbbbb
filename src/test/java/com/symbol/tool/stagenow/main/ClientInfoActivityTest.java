/*
 * Opens ClientInfoActivity from the HomeScreen menu. It then checks that each info field shows ":
 * " followed by the OSX version, the MX version, the functionality level, the app version, the OS
 * release, the model and the serial.
 */
package com.symbol.tool.stagenow.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Build;
import android.widget.TextView;

import com.symbol.tool.stagenow.Device;
import com.symbol.tool.stagenow.R;
import com.symbol.tool.stagenow.common.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.MxService;

@RunWith(RobolectricTestRunner.class)
public class ClientInfoActivityTest {

	static String field(ClientInfoActivity info, int id) {
		return ((TextView) info.findViewById(id)).getText().toString();
	}

	@Test
	public void showsTheDeviceAndItsMxAndOsxVersions() throws Exception {
		Device device = new Device();
		HomeScreen home = device.startHome().get();
		ClientInfoActivity info = device.openFromMenu(home, Constants.CLIENT_INFO, ClientInfoActivity.class);
		// The functionality field reads "Initializing" at first, so the test waits for it to
		// change before it reads any field.
		assertTrue(device.runUntil(() -> !field(info, R.id.txt_functionality).equals("Initializing")));

		assertEquals(": 4.5", field(info, R.id.txt_osx));
		// The expected value is MxService.VERSION, which MX returns for a characteristic-query of
		// type MX.
		assertEquals(": " + MxService.VERSION, field(info, R.id.txt_mx_version));
		assertEquals(": Full", field(info, R.id.txt_functionality));
		assertEquals(": 1.0", field(info, R.id.txt_version));
		// The field txt_devicecodename is expected to hold the OS release, not a code name.
		assertEquals(": " + Build.VERSION.RELEASE, field(info, R.id.txt_devicecodename));
		assertEquals(": " + Build.MODEL, field(info, R.id.txt_deviceName));
		assertEquals(": " + Build.SERIAL, field(info, R.id.txt_serial));
	}
}
