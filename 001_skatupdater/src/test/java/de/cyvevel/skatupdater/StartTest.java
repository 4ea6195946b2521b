/*
 * Checks the start when the installed version equals the server's: the program runs with the given
 * arguments, and a props folder and logs/out.log appear in the main folder. It also checks that
 * Updater.main lists checksums of jars only.
 */
package de.cyvevel.skatupdater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * 001's start with the version installed, and its Updater.main.
 */
public class StartTest {

	@ClassRule
	public static TemporaryFolder server = Fixture.server("skatonline.jar\nlib.jar");

	@Test
	public void upToDateStartsProgramAndLogsInMainFolder() throws Exception {
		File main = Updater.getMainFolder();
		// The main folder is deleted first, so props and out.log can only come from this run.
		Fixture.delete(main);
		Fixture.installed(Fixture.VERSION, "skatonline.jar", "lib.jar");
		UpdateMain.main(new String[] { "a", "b" });
		assertTrue(new File(main, "props").isDirectory());
		assertEquals("main [a, b] skatonline.dir=" + main.getAbsolutePath(),
				new String(Files.readAllBytes(new File(main, "logs/out.log").toPath())).trim());
	}

	@Test
	public void mainPrintsChecksumOfEachReleaseJar() throws Exception {
		// Only a.jar is listed, not notes.txt from the same folder; the value is the lowercase MD5
		// hex of abc.
		assertEquals("a.jar: 900150983cd24fb0d6963f7d28e17f72",
				Fixture.printReleaseChecksums("C:/Users/jdoe/workspace/Skat-Online/dist/lib"));
	}
}
