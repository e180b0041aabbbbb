/*
 * Tests staging by sound, from HomeScreen through to MX. play writes the room's transmissions, one
 * per line, to a temporary file named by audiodecoder.INPUT_PROPERTY, and each advance of
 * TRANSMISSION_MS lets one be heard. HomeScreen hears the first and asks for AudioStagingActivity,
 * which startForResult opens and returnResult hands back with request code 2. Outcomes are checked
 * through the settings MX received and the text HomeScreen shows.
 */
package com.symbol.tool.stagenow.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.util.Base64;
import android.widget.TextView;

import com.symbol.libaudioservice.audiodecoder;
import com.symbol.tool.stagenow.Device;
import com.symbol.tool.stagenow.R;
import com.symbol.tool.stagenow.common.Constants;
import com.symbol.tool.stagenow.main.HomeScreen;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AudioStagingActivityTest {
	static final String STAGING = "<wap-provisioningdoc><characteristic type=\"Clock\">"
			+ "<parm name=\"TimeZone\" value=\"Asia/Tokyo\"/></characteristic></wap-provisioningdoc>";
	/**
	 * The staging document Base64-encoded after a one-character prefix; DAMAGED puts '!' before it
	 * and serves as a transmission that fails.
	 */
	static final String SOUND = "A" + Base64.encodeToString(Device.bytes(STAGING), Base64.NO_WRAP);
	static final String DAMAGED = "!" + SOUND;

	/**
	 * The property is JVM-wide, so each test clears it to keep its sound from reaching the next
	 * test.
	 */
	@After
	public void silence() {
		System.clearProperty(audiodecoder.INPUT_PROPERTY);
	}

	/** The room plays these transmissions, each lasting a second, to whoever listens. */
	static void play(List<String> transmissions) throws Exception {
		File file = File.createTempFile("sound", ".audio");
		file.deleteOnExit();
		Files.write(file.toPath(), transmissions);
		System.setProperty(audiodecoder.INPUT_PROPERTY, file.getPath());
	}

	static List<String> times(int count, String line) {
		List<String> lines = new ArrayList<String>();
		for (int i = 0; i < count; i++) {
			lines.add(line);
		}
		return lines;
	}

	/** Lets HomeScreen hear a hail, opens the staging screen it asks for, then hears six damaged transmissions end. */
	static ActivityController<AudioStagingActivity> failFiveTimes(Device device, HomeScreen home) {
		// The first transmission reaches HomeScreen, which then asks for the staging screen.
		device.advance(audiodecoder.TRANSMISSION_MS);
		ActivityController<AudioStagingActivity> audio = device.startForResult(home, AudioStagingActivity.class);
		assertNotNull(audio);
		// Six more transmissions of listening on the staging screen; callers then expect the
		// failure dialog.
		for (int i = 0; i < 6; i++) {
			device.advance(audiodecoder.TRANSMISSION_MS);
		}
		return audio;
	}

	static Dialog failureDialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Fails unless a dialog exists and is showing; the text check tells the failure dialog
		// from any other.
		assertTrue(dialog.isShowing());
		assertEquals(dialog.getContext().getString(R.string.audio_staging_failure_msg),
				((TextView) dialog.findViewById(R.id.txt)).getText().toString());
		return dialog;
	}

	@Test
	public void aSoundHeardOnHomeScreenIsStaged() throws Exception {
		Device device = new Device();
		play(times(1, SOUND));
		HomeScreen home = device.startHome().get();
		// The first advance lets HomeScreen hear the sound and ask for the staging screen; the
		// second gives that screen its listening time.
		device.advance(audiodecoder.TRANSMISSION_MS);
		ActivityController<AudioStagingActivity> audio = device.startForResult(home, AudioStagingActivity.class);
		device.advance(audiodecoder.TRANSMISSION_MS);
		assertTrue(device.returnResult(audio, home, 2));
		// Tokyo comes only from the STAGING parm, so finding it shows the document reached MX.
		assertEquals("Asia/Tokyo", device.mx.settings.get("Clock/TimeZone"));
		assertEquals(Constants.STAGE_SUCCESS, ((TextView) shadowOf(home).getContentView()).getText().toString());
	}

	@Test
	public void tryAgainListensAnewAfterTheFailureDialog() throws Exception {
		Device device = new Device();
		// Six damaged transmissions fill the failed attempts; the good one follows for the retry.
		List<String> sound = times(6, DAMAGED);
		sound.add(SOUND);
		play(sound);
		HomeScreen home = device.startHome().get();
		ActivityController<AudioStagingActivity> audio = failFiveTimes(device, home);
		Dialog dialog = failureDialog();
		// While the dialog is up the decoder is not listening.
		assertFalse(DataObserver.audiodecoder.isListening());

		dialog.findViewById(R.id.tryagain_button).performClick();
		assertFalse(dialog.isShowing());
		// The attempt counter starts again at one after Try again.
		assertEquals("Attempt #1/5", ((TextView) audio.get().findViewById(R.id.audio_attempt1)).getText().toString());
		// Two transmission lengths give the retry time to finish staging.
		device.advance(2 * audiodecoder.TRANSMISSION_MS);
		assertTrue(device.returnResult(audio, home, 2));
		assertEquals("Asia/Tokyo", device.mx.settings.get("Clock/TimeZone"));
	}

	/** Fails five times, presses the dialog's button and returns HomeScreen with what it got back. */
	static HomeScreen giveUpWith(int button) throws Exception {
		Device device = new Device();
		// Only damaged transmissions, so every attempt fails and no setting reaches MX.
		play(times(6, DAMAGED));
		HomeScreen home = device.startHome().get();
		ActivityController<AudioStagingActivity> audio = failFiveTimes(device, home);
		failureDialog().findViewById(button).performClick();
		assertTrue(device.returnResult(audio, home, 2));
		assertTrue(device.mx.settings.isEmpty());
		return home;
	}

	@Test
	public void cancelLeavesStagingNotCompleted() throws Exception {
		HomeScreen home = giveUpWith(R.id.cancel_button);
		assertEquals(Constants.STAGING_NOT_COMPLETED, ((TextView) shadowOf(home).getContentView()).getText().toString());
	}

	@Test
	public void learnMoreShowsHowToStageBySound() throws Exception {
		giveUpWith(R.id.learnmore_button);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}
}
