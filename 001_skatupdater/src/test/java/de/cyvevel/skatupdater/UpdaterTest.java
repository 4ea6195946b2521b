/*
 * Checks Updater.getChecksum on temporary files: the three bytes abc give a lowercase MD5 hex
 * string, and a file that does not exist gives null.
 */
package de.cyvevel.skatupdater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UpdaterTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void checksumIsLowercaseMd5HexAndNullForMissingFile() throws Exception {
		File file = folder.newFile("abc.jar");
		Files.write(file.toPath(), "abc".getBytes("US-ASCII"));
		// 32 hex digits, one pair for each of the 16 digest bytes.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", Updater.getChecksum(file));
		assertNull(Updater.getChecksum(new File(folder.getRoot(), "missing.jar")));
	}
}
