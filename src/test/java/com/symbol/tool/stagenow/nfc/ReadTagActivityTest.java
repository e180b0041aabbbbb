/*
 * Stages a provisioning document read from an NFC tag. holdTag writes a tag memory image to a temp
 * file and names it in the ShadowNfcV.IMAGE_PROPERTY system property. tap builds the
 * tag-discovered intent, and ReadTagActivity must have MX apply the document and finish with
 * result code 3. Other tests check that a tag without the marker or with cut-off data is refused
 * with a toast, and that reads work with and without multi-block reads and for long files. The
 * last test covers the address and block-count helpers.
 */
package com.symbol.tool.stagenow.nfc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.widget.TextView;

import com.symbol.tool.stagenow.Device;
import com.symbol.tool.stagenow.common.Constants;
import com.symbol.tool.stagenow.main.HomeScreen;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.ShadowNfcV;

@RunWith(RobolectricTestRunner.class)
public class ReadTagActivityTest {
	static final String STAGING = "<wap-provisioningdoc><characteristic type=\"Clock\">"
			+ "<parm name=\"TimeZone\" value=\"Europe/Berlin\"/></characteristic></wap-provisioningdoc>";

	@After
	public void forgetTheTag() {
		// System properties outlive a test, so both are cleared; otherwise the next test would see
		// this test's tag and multi-read setting.
		System.clearProperty(ShadowNfcV.IMAGE_PROPERTY);
		System.clearProperty(ShadowNfcV.MULTIREAD_PROPERTY);
	}

	static void holdTag(byte[] image) throws Exception {
		File file = File.createTempFile("tag", ".img");
		// The property only names the file; the file itself is removed when the JVM exits.
		file.deleteOnExit();
		Files.write(file.toPath(), image);
		System.setProperty(ShadowNfcV.IMAGE_PROPERTY, file.getPath());
	}

	static Intent tap() {
		return new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, Device.nfcTag());
	}

	/** Reads the tag through ReadTagActivity and returns what MX applied as the time zone. */
	static String stage(Device device, String staging) throws Exception {
		holdTag(Device.tagImage(Device.bytes(staging)));
		ActivityController<ReadTagActivity> read = Robolectric.buildActivity(ReadTagActivity.class, tap()).setup();
		assertTrue(device.runUntil(read.get()::isFinishing));
		// 3 is the result code ReadTagActivity must finish with after a successful staging.
		assertEquals(3, shadowOf(read.get()).getResultCode());
		return device.mx.settings.get("Clock/TimeZone");
	}

	@Test
	public void aTagTappedOnHomeScreenIsStaged() throws Exception {
		Device device = new Device();
		holdTag(Device.tagImage(Device.bytes(STAGING)));
		ActivityController<HomeScreen> controller = device.startHome();
		HomeScreen home = controller.get();
		// Delivers the tap to HomeScreen as a new intent; HomeScreen is then expected to start
		// ReadTagActivity for a result.
		controller.newIntent(tap());

		ActivityController<ReadTagActivity> read = device.startForResult(home, ReadTagActivity.class);
		// Hands result code 3 back to HomeScreen, which must then show STAGE_SUCCESS.
		assertTrue(device.returnResult(read, home, 3));
		assertEquals("Europe/Berlin", device.mx.settings.get("Clock/TimeZone"));
		assertEquals(Constants.STAGE_SUCCESS, ((TextView) shadowOf(home).getContentView()).getText().toString());
	}

	@Test
	public void aTagWithoutTheMarkerOrWithTooMuchDataIsNotStaged() throws Exception {
		Device device = new Device();
		byte[] unmarked = Device.tagImage(Device.bytes(STAGING));
		// Zeroing byte 4 of the image must make the activity reject the tag with "Invalid Tag".
		unmarked[4] = 0;
		holdTag(unmarked);
		Robolectric.buildActivity(ReadTagActivity.class, tap()).setup();
		assertTrue(device.runUntil(() -> "Invalid Tag".equals(ShadowToast.getTextOfLatestToast())));

		// Cutting the image to 40 bytes must give "Invalid Data".
		holdTag(Arrays.copyOf(Device.tagImage(Device.bytes(STAGING)), 40));
		Robolectric.buildActivity(ReadTagActivity.class, tap()).setup();
		assertTrue(device.runUntil(() -> "Invalid Data".equals(ShadowToast.getTextOfLatestToast())));
		// Neither refused tag changed any setting.
		assertTrue(device.mx.settings.isEmpty());
	}

	@Test
	public void readsSingleBlocksMultipleBlocksAndLongFiles() throws Exception {
		Device device = new Device();
		// An XML comment of 307 characters keeps the document valid but makes it longer than 400
		// bytes.
		String padding = "<!--" + "x".repeat(300) + "-->";
		String longStaging = STAGING.replace("Europe/Berlin", "Europe/Paris").replace("</wap", padding + "</wap");
		assertEquals("Europe/Paris", stage(device, longStaging));
		// Multi-block reads are turned off from here on. Because each staging overwrites
		// Clock/TimeZone, alternating Berlin and Paris proves that each read took effect.
		System.setProperty(ShadowNfcV.MULTIREAD_PROPERTY, "false");
		assertEquals("Europe/Berlin", stage(device, STAGING));
		assertEquals("Europe/Paris", stage(device, longStaging));
	}

	@Test
	public void helperConvertsAddressesAndBlockCounts() throws Exception {
		holdTag(new byte[64]);
		DataDevice device = new DataDevice(Device.nfcTag());
		assertEquals("10", device.getMemorySize());
		assertArrayEquals(new byte[] { 0, 2 }, Helper.ConvertStringToHexBytes("0002"));
		assertEquals("0010", Helper.StringForceDigit("10", 4));
		// For the 64-byte image, these assertions fix the results: block 0007 with 0002 gives "5",
		// and block 0040 with 0002 gives "14".
		assertEquals("5", Helper.FormatStringNbBlockInteger("0007", "0002", device));
		assertEquals("14", Helper.FormatStringNbBlockInteger("0040", "0002", device));
		// 300 must come back unchanged after a round trip through the two-byte hex form.
		assertEquals(300, Helper.Convert2bytesHexaFormatToInt(Helper.ConvertIntTo2bytesHexaFormat(300)));
	}
}
