/*
 * Follows a staging's analytics record to where it leaves the app. On the default device, a
 * barcode staging's record is broadcast as a B2M intent. With ro.sys.brand overridden, a
 * pipe-separated record given to uploadData is sent as a started service to the
 * com.symbol.dataanalytics package, its fields split into a Bundle by key.
 */
package com.symbol.tool.stagenow.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import com.symbol.tool.stagenow.Device;
import com.symbol.tool.stagenow.main.DecodeBarcode;
import com.symbol.tool.stagenow.main.DecodeBarcodeTest;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsUploaderTest {

	@Test
	public void aStagingsRecordReachesB2M() throws Exception {
		Device device = new Device();
		device.startHome();
		File bin = new File(Constants.BIN_FILE_PATH);
		bin.getParentFile().mkdirs();
		// An empty provisioning document goes where DecodeBarcode reads it; the DECODE intent
		// below carries no scan data.
		Files.write(bin.toPath(), Device.bytes("<wap-provisioningdoc></wap-provisioningdoc>"));
		ActivityController<DecodeBarcode> decode = DecodeBarcodeTest.open(device, new Intent("com.symbol.tool.stagenow.DECODE"));
		assertTrue(device.runUntil(decode.get()::isFinishing));

		Intent upload = shadowOf(device.app).getBroadcastIntents().stream()
				.filter(i -> B2M.B2M_ACTION.equals(i.getAction())).findFirst().get();
		// Pipes on both sides show these fields sit mid-record.
		assertTrue(upload.getStringExtra(B2M.B2M_DATA).contains("|STAGE_MODALITY=BAR_CODE_STAGE|STAGE_STATUS=Success|"));
	}

	@Test
	public void aRebrandedDeviceHandsTheRecordToTheAnalyticsService() throws Exception {
		Device device = new Device();
		ShadowSystemProperties.override("ro.sys.brand", "Symbol");
		AnalyticsUploader.getUploaderInstance().uploadData(device.app,
				new StringBuilder("STAGE_MODALITY=NFC_STAGE|STAGE_STATUS=Success"));

		Intent started = shadowOf(device.app).getNextStartedService();
		assertEquals("com.symbol.dataanalytics", started.getComponent().getPackageName());
		// Each key=value field of the record arrives as one Bundle entry.
		Bundle record = started.getBundleExtra("dataanalytics.intent.extra.DATA");
		assertEquals("NFC_STAGE", record.getString("STAGE_MODALITY"));
		assertEquals("Success", record.getString("STAGE_STATUS"));
	}
}
