/*
 * Checks the 002 updater's start when the installed version equals the server's: the program runs
 * with the given arguments and prints to System.out, which the test captures. It also checks that
 * Updater.main lists checksums of jars only.
 */
package de.cyvevel.skatupdater;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * 002's start with the version installed, and its Updater.main.
 */
public class ConsoleStartTest {

	@ClassRule
	public static TemporaryFolder server = Fixture.server("skatonline.jar\nlib.jar");

	@Test
	public void upToDateStartsProgramWithArgs() throws Exception {
		Fixture.installed(Fixture.VERSION, "skatonline.jar", "lib.jar");
		ByteArrayOutputStream out = Fixture.captureOut();
		UpdateMain.main(new String[] { "a", "b" });
		// skatonline.dir=null shows that the program is started without a skatonline.dir system
		// property.
		assertEquals("main [a, b] skatonline.dir=null", out.toString().trim());
	}

	@Test
	public void mainPrintsChecksumOfEachReleaseJar() throws Exception {
		// Only a.jar is listed, not notes.txt from the same folder; the value is the lowercase MD5
		// hex of abc.
		assertEquals("a.jar: 900150983cd24fb0d6963f7d28e17f72",
				Fixture.printReleaseChecksums("C:/Users/devuser/workspace/app/dist/lib"));
	}
}
