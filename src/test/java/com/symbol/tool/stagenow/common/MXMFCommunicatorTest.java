/*
 * Exercises the MX plumbing on a Robolectric device. MXMFCommunicator binds, submits provisioning
 * XML and sorts replies into good ones and errors with readable messages. StatusMgrService
 * forwards a status intent to the observer registered under a key, and stops after the key is
 * removed. MXInitialization calls its IMXReadyListener when MX becomes ready, either through the
 * sticky ready broadcast or on a device that is already up.
 */
package com.symbol.tool.stagenow.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.symbol.tool.stagenow.Device;
import com.symbol.tool.stagenow.main.IMXReadyListener;
import com.symbol.tool.stagenow.main.MXInitialization;
import com.symbol.tool.stagenow.main.MxReadyReciver;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MXMFCommunicatorTest {

	@Test
	public void submitsToMxAndReadsItsErrors() throws Exception {
		Device device = new Device();
		MXMFCommunicator mx = MXMFCommunicator.getMxComminicator(device.app);
		// runUntil drives the device until the communicator reports the service available, and the
		// assertion fails if that never happens.
		mx.BindOnStart();
		assertTrue(device.runUntil(mx::isMxServiceAvailable));

		// A Clock TimeZone parm that MX knows: the reply holds no error, and the value is recorded
		// in device.mx.settings under the key "Type/Parm".
		String applied = mx.ProcessInput("<wap-provisioningdoc><characteristic type=\"Clock\">"
				+ "<parm name=\"TimeZone\" value=\"Europe/Berlin\"/></characteristic></wap-provisioningdoc>");
		assertFalse(mx.ErrorsInMXResponse(applied));
		assertEquals("Europe/Berlin", device.mx.settings.get("Clock/TimeZone"));

		// An unknown characteristic type comes back as a characteristic-error, and getErrorMessage
		// prefixes its desc with "Error: ".
		String refused = mx.ProcessInput("<wap-provisioningdoc><characteristic type=\"Gadget\"/></wap-provisioningdoc>");
		assertTrue(mx.ErrorsInMXResponse(refused));
		assertEquals("Error: unknown characteristic type Gadget", mx.getErrorMessage());

		// A known type with an unknown parm: the expected text joins the characteristic-error desc
		// and the parm-error desc into one message.
		String badParm = mx.ProcessInput("<wap-provisioningdoc><characteristic type=\"Clock\">"
				+ "<parm name=\"Zone\" value=\"x\"/></characteristic></wap-provisioningdoc>");
		assertTrue(mx.ErrorsInMXResponse(badParm));
		assertEquals("Error: Clock was not applied. Details: unknown parm Zone of Clock. ", mx.getErrorMessage());

		// The binding time-out constant, passed where a reply is expected, also counts as an
		// error, and its message starts with the generic processing text.
		assertTrue(mx.ErrorsInMXResponse(MXMFCommunicator.MX_BINDING_TIME_OUT));
		assertTrue(mx.getErrorMessage().startsWith("Error While processing MX response"));
	}

	@Test
	public void statusReachesTheRegisteredObserver() {
		List<String> seen = new ArrayList<String>();
		// The lambda records "type message", so the final list checks both extras at once.
		StatusMgrService.registerObserver(1000, (message, type) -> seen.add(type + " " + message));
		Intent status = new Intent().putExtra("StatusMessage", "Applying Clock").putExtra("StatusType", 1);
		// The first start command arrives while key 1000 is registered and must reach the
		// observer.
		Robolectric.buildService(StatusMgrService.class, status).create().startCommand(0, 1);
		StatusMgrService.removeObserver(1000);
		// This command comes after removeObserver, so a registration left behind would add a
		// second entry to the list.
		Robolectric.buildService(StatusMgrService.class, status).create().startCommand(0, 2);
		assertEquals(List.of("1 Applying Clock"), seen);
	}

	/** An MXInitialization on the activity whose listener notes each call in calls. */
	static MXInitialization listening(Activity activity, List<String> calls) {
		MXInitialization init = new MXInitialization(activity);
		init.registerForMXReadyListener(new IMXReadyListener() {
			// calls records which callback fired; a "not installed" entry would mean ISMXInstalled
			// was called instead of MXISReady.
			public void ISMXInstalled() { calls.add("not installed"); }
			public void MXISReady() { calls.add("ready"); }
		});
		return init;
	}

	@Test
	public void mxReadyReachesTheListener() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		List<String> calls = new ArrayList<String>();
		MXInitialization init = listening(activity, calls);
		// Registers under id 7, which removelistener(7) undoes at the end of the test.
		init.registerForMxReady(7);
		// The receiver reports MX as not ready before any ready broadcast has been sent.
		assertFalse(MxReadyReciver.getMXServiceStatus(activity));
		activity.sendStickyBroadcast(new Intent(MxReadyReciver.ACTION_MX_READY));
		// The broadcast is delivered on the main looper, so the looper must be idled before the
		// receiver status and the listener can change.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(MxReadyReciver.getMXServiceStatus(activity));
		assertEquals(List.of("ready"), calls);
		init.removelistener(7);
	}

	@Test
	public void mxReadyOnAReadyDeviceCallsTheListenerOnce() throws Exception {
		Device device = new Device();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Moves the device clock six minutes (6 * 60 * 1000 = 360000 ms) ahead before mxReady is
		// called; the listener must then hear "ready" exactly once.
		device.advance(6 * 60 * 1000L);
		List<String> calls = new ArrayList<String>();
		MXInitialization init = listening(activity, calls);
		init.mxReady(7);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("ready"), calls);
		init.removelistener(7);
	}
}
