/*
 * Checks StagingSharedPreferences, which reads and writes preferences in the Android preferences
 * XML format at a path it is given. A missing file, or a file with a malformed value, yields only
 * the defaults. Each typed entry reads back with its type, and committed edits are written to the
 * file so that a new instance sees them.
 */
package com.symbol.tool.stagenow.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.symbol.tool.stagenow.Device;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StagingSharedPreferencesTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void aMissingOrMalformedFileGivesTheDefaults() throws Exception {
		File broken = folder.newFile("broken.xml");
		// "one" is not a valid int. The loop below shows that the whole file then reads as empty,
		// not just that one entry.
		Files.write(broken.toPath(), Device.bytes("<map><int name=\"logLevel\" value=\"one\" /></map>"));
		for (File file : new File[] { new File(folder.getRoot(), "none.xml"), broken }) {
			StagingSharedPreferences prefs = new StagingSharedPreferences(file.getPath());
			assertEquals("/logs/", prefs.getString("logPath", "/logs/"));
			assertEquals(2, prefs.getInt("logLevel", 2));
			assertTrue(prefs.getAll().isEmpty());
		}
	}

	@Test
	public void readsEachTypeAndWritesEditsBackToTheFile() throws Exception {
		File file = folder.newFile("config.xml");
		// One entry of each type the format has: string, int, long, float, boolean and string set.
		Files.write(file.toPath(), Device.bytes("<map><string name=\"logPath\">/sdcard/</string>"
				+ "<int name=\"logLevel\" value=\"1\" /><long name=\"since\" value=\"5\" />"
				+ "<float name=\"ratio\" value=\"1.5\" /><boolean name=\"on\" value=\"true\" />"
				+ "<set name=\"tags\"><string>a</string></set></map>"));
		StagingSharedPreferences prefs = new StagingSharedPreferences(file.getPath());
		assertEquals("/sdcard/", prefs.getString("logPath", null));
		assertEquals(1, prefs.getInt("logLevel", 2));
		assertEquals(5L, prefs.getLong("since", 0));
		assertEquals(1.5f, prefs.getFloat("ratio", 0), 0);
		assertTrue(prefs.getBoolean("on", false));
		assertEquals(Collections.singleton("a"), prefs.getStringSet("tags", null));
		// Reading logPath as an int gives the default 10, because the stored value is a string.
		assertEquals(10, prefs.getInt("logPath", 10));

		// The new path contains '<' and '>', so it must be escaped on writing and read back
		// unchanged. remove drops the "on" entry.
		assertTrue(prefs.edit().putInt("logSize", 20).putString("logPath", "/data/<x>/").remove("on").commit());
		// A fresh instance rereads the file, so these checks see what commit wrote, including the
		// float and set that were left untouched.
		StagingSharedPreferences reread = new StagingSharedPreferences(file.getPath());
		assertEquals(20, reread.getInt("logSize", 10));
		assertEquals("/data/<x>/", reread.getString("logPath", null));
		assertFalse(reread.contains("on"));
		assertEquals(1.5f, reread.getFloat("ratio", 0), 0);
		assertEquals(Collections.singleton("a"), reread.getStringSet("tags", null));
	}
}
