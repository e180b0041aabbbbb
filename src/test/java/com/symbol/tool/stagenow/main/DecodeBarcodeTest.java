/*
 * Drives DecodeBarcode with DataWedge-style decode intents. A two-part series scanned out of order
 * is staged through MX, and HomeScreen then shows success. A part from another series shows the
 * invalid-barcode dialog and sends nothing to MX. A first intent that carries no decode data
 * stages the bin file at Constants.BIN_FILE_PATH, and the file is deleted afterwards.
 */
package com.symbol.tool.stagenow.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.symbol.tool.stagenow.Device;
import com.symbol.tool.stagenow.R;
import com.symbol.tool.stagenow.common.Constants;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DecodeBarcodeTest {
	static final String STAGING = "<wap-provisioningdoc><characteristic type=\"Clock\">"
			+ "<parm name=\"TimeZone\" value=\"Europe/Berlin\"/></characteristic></wap-provisioningdoc>";

	/**
	 * Each string becomes one byte[] entry in the decode_data list, so one intent can carry
	 * several barcodes.
	 */
	static Intent scan(String... barcodes) {
		ArrayList<byte[]> data = new ArrayList<byte[]>();
		for (String barcode : barcodes) {
			data.add(Device.bytes(barcode));
		}
		return new Intent("com.symbol.tool.stagenow.DECODE")
				.putExtra("com.motorolasolutions.emdk.datawedge.decode_data", data);
	}

	/** Opens DecodeBarcode over HomeScreen with DataWedge's first intent, as Android would. */
	public static ActivityController<DecodeBarcode> open(Device device, Intent first) throws Exception {
		ActivityController<DecodeBarcode> decode = Robolectric.buildActivity(DecodeBarcode.class, first);
		shadowOf(decode.get()).setIsTaskRoot(false);
		decode.create();
		// onCreate hands the first intent to a thread of its own; let it finish before the window shows.
		TextView title = decode.get().findViewById(R.id.barcode_title_1);
		// Waits until either the title is filled or the activity is finishing, for example when
		// the bin-file intent is staged at once.
		device.runUntil(() -> title.length() > 0 || decode.get().isFinishing());
		return decode.start().resume().visible();
	}

	static String homeStatus(HomeScreen home) {
		// The cast shows that HomeScreen's content view is a single TextView holding the staging
		// status.
		return ((TextView) shadowOf(home).getContentView()).getText().toString();
	}

	@Test
	public void stagesASeriesScannedOutOfOrder() throws Exception {
		Device device = new Device();
		HomeScreen home = device.startHome().get();
		// STAGING is split at half its length, so neither part is a whole XML document on its own.
		int half = STAGING.length() / 2;
		ActivityController<DecodeBarcode> decode = open(device, scan("S1:2/2:" + STAGING.substring(half)));
		// After only part 2 has arrived, the title already reports the series total.
		assertEquals("Number of Barcodes in the series : 2",
				((TextView) decode.get().findViewById(R.id.barcode_title_1)).getText().toString());

		// Part 1 completes the series, so DecodeBarcode is expected to stage the joined document
		// and finish.
		decode.newIntent(scan("S1:1/2:" + STAGING.substring(0, half)));
		assertTrue(device.runUntil(decode.get()::isFinishing));
		decode.pause().stop().destroy();

		assertEquals("Europe/Berlin", device.mx.settings.get("Clock/TimeZone"));
		assertEquals(Constants.STAGE_SUCCESS, homeStatus(home));
	}

	@Test
	public void anInvalidBarcodeShowsTheDialogAndStagingWaits() throws Exception {
		Device device = new Device();
		device.startHome();
		ActivityController<DecodeBarcode> decode = open(device, scan("S1:1/2:<wap-"));
		// Counts the MX exchanges so far, so the test can show later that the rejected barcode
		// sends nothing.
		int exchanges = device.mx.exchanges.size();

		// S2 is a different series from the open S1 series, so this part does not belong.
		decode.newIntent(scan("S2:2/2:other"));
		device.runUntil(() -> ShadowDialog.getLatestDialog() != null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(decode.get().getString(R.string.invalid_barcode_message),
				((TextView) dialog.findViewById(R.id.txt)).getText().toString());
		assertEquals(exchanges, device.mx.exchanges.size());
		assertFalse(decode.get().isFinishing());

		// The activity finishes only when the dialog is dismissed; before that it stays open, as
		// the assertFalse above shows.
		dialog.findViewById(R.id.dismiss_button).performClick();
		assertTrue(decode.get().isFinishing());
	}

	@Test
	public void stagesAndDeletesTheBinFile() throws Exception {
		Device device = new Device();
		HomeScreen home = device.startHome().get();
		File bin = new File(Constants.BIN_FILE_PATH);
		// mkdirs is needed because the bin file's folder may not exist yet in the test file
		// system.
		bin.getParentFile().mkdirs();
		Files.write(bin.toPath(), Device.bytes(STAGING));

		// This intent carries no decode_data, so the staging has to come from the bin file.
		ActivityController<DecodeBarcode> decode = open(device, new Intent("com.symbol.tool.stagenow.DECODE"));
		assertTrue(device.runUntil(decode.get()::isFinishing));
		decode.pause().stop().destroy();

		assertFalse(bin.exists());
		assertEquals("Europe/Berlin", device.mx.settings.get("Clock/TimeZone"));
		assertEquals(Constants.STAGE_SUCCESS, homeStatus(home));
	}
}
