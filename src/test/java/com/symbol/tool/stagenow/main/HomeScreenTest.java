/*
 * Checks HomeScreen start-up: MX is bound, the audio decoder is set up and listening, no enabling
 * dialog is left showing, and the logger exists. It also checks how HomeScreen handles results
 * from child activities. When NFC is off, HomeScreen must turn it on by having MX apply NfcMgr
 * NfcState 1 and then show a toast.
 */
package com.symbol.tool.stagenow.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.widget.TextView;

import com.symbol.libaudioservice.audiodecoder;
import com.symbol.tool.stagenow.Device;
import com.symbol.tool.stagenow.audio.DataObserver;
import com.symbol.tool.stagenow.common.MXMFCommunicator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

	@Test
	public void startsBindsMxListensAndTakesResults() throws Exception {
		Device device = new Device();
		ActivityController<HomeScreen> controller = device.startHome();
		HomeScreen home = controller.get();
		assertTrue(MXMFCommunicator.getMxComminicator(home).isMxServiceAvailable());
		// The audio decoder is a static field on DataObserver, so the test waits for it to be set
		// and listening.
		assertTrue(device.runUntil(() -> DataObserver.audiodecoder != null && DataObserver.audiodecoder.isListening()));
		Dialog enabling = ShadowDialog.getLatestDialog();
		// Either no dialog was ever shown, or the one shown has been closed by now.
		assertTrue(enabling == null || !enabling.isShowing());
		assertNotNull(HomeScreen.mLog);

		// Request 1 with result code 1 and Result false must give the success text.
		home.onActivityResult(1, 1, new Intent().putExtra("Result", false));
		assertEquals("Staging Successful", ((TextView) shadowOf(home).getContentView()).getText().toString());

		// Result code 6 on request 0 must make HomeScreen finish.
		home.onActivityResult(0, 6, new Intent());
		assertTrue(home.isFinishing());
	}

	@Test
	public void turnsNfcOnThroughMxWhenItIsOff() throws Exception {
		Device device = new Device();
		// The NFC adapter shadow is turned off before start-up so that HomeScreen sees NFC as
		// disabled.
		shadowOf(NfcAdapter.getDefaultAdapter(device.app)).setEnabled(false);
		device.startHome();
		assertTrue(device.runUntil(() -> "NFC is Enabled".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals("1", device.mx.settings.get("NfcMgr/NfcState"));
	}
}
