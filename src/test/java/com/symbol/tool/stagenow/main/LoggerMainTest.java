/*
 * Writes a line through HomeScreen's logger under a temporary config, then opens LoggerMain from
 * the settings menu. It checks that the view shows the log file's full text, and that the clearlog
 * menu item empties both the file and the view.
 */
package com.symbol.tool.stagenow.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.symbol.tool.stagenow.Device;
import com.symbol.tool.stagenow.R;
import com.symbol.tool.stagenow.common.Constants;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoggerMainTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@After
	public void removeConfig() {
		// Removes the config so that later tests fall back to the default log location.
		new File(Constants.CONFIG_FILE_FULL_PATH).delete();
	}

	@Test
	public void showsTheLogAndClearsIt() throws Exception {
		Device device = new Device();
		// The config is written before startHome, so the logger created at start-up writes into
		// the temporary folder.
		Device.config(folder.getRoot() + "/", 1, 10);
		HomeScreen home = device.startHome().get();
		HomeScreen.mLog.info("an earlier staging");

		LoggerMain logs = device.openFromMenu(home, Constants.SETTING_ID, LoggerMain.class);
		File log = new File(folder.getRoot(), Constants.STAGE_NOW_LOG_FILE_NAME);
		TextView text = logs.findViewById(R.id.txtLogger);
		assertTrue(text.getText().toString().contains("an earlier staging"));
		// The view must equal the whole file text exactly, not just contain the line.
		assertEquals(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8), text.getText().toString());

		shadowOf(logs).clickMenuItem(R.id.clearlog);
		assertEquals(0, log.length());
		assertEquals("", text.getText().toString());
	}
}
