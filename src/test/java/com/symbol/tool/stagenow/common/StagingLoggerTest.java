/*
 * Checks that StagingLogger takes its folder, level and size limit from the config that
 * Device.config writes. With that config, entries below the level are dropped and the log rolls
 * over to a ".1" file as it grows. With no config file, it writes to the default location.
 */
package com.symbol.tool.stagenow.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.symbol.tool.stagenow.Device;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StagingLoggerTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@After
	public void removeConfig() {
		// Deletes the config so that later tests, such as the default-location one, run without
		// it.
		new File(Constants.CONFIG_FILE_FULL_PATH).delete();
	}

	static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void logsWhereAtWhatLevelAndHowMuchConfigSays() throws Exception {
		Device.config(folder.getRoot() + "/", 3, 1);
		StagingLogger logger = StagingLogger.getIntstance(RuntimeEnvironment.getApplication());
		logger.info("below the level");
		logger.error("staging failed");
		File log = new File(folder.getRoot(), Constants.STAGE_NOW_LOG_FILE_NAME);
		assertTrue(read(log).contains("staging failed"));
		assertFalse(read(log).contains("below the level"));

		for (int i = 0; i < 30; i++) {
			// %0100d zero-pads i to 100 digits, so 0 becomes 100 zeros. Thirty such lines are
			// about 3000 bytes, more than the 2048-byte bound, so a roll to ".1" must have
			// happened.
			logger.error(String.format("%0100d", i));
		}
		assertTrue(log.length() < 2048);
		assertTrue(new File(log.getPath() + ".1").exists());
	}

	@Test
	public void withoutConfigLogsToTheDefaultLocation() throws Exception {
		String line = "default place " + System.nanoTime();
		StagingLogger.getIntstance(RuntimeEnvironment.getApplication()).info(line);
		File log = new File(Constants.STAGE_NOW_LOG_FILE_LOCATION + Constants.STAGE_NOW_LOG_FILE_NAME);
		File rolled = new File(log.getPath() + ".1");
		// The default file can already be large from earlier runs, so the line may have been
		// rolled into ".1" right after it was written; either file counts.
		assertTrue(read(log).contains(line) || rolled.exists() && read(rolled).contains(line));
	}
}
