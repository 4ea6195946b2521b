/*
 * Checks that, with a file list naming skatonline.jar and ../x.jar and with ../x.jar published,
 * the updater logs the escaping entry, shows it again in a question after install is pressed, and
 * writes no x.jar into the main folder.
 */
package de.cyvevel.skatupdater;

import static de.cyvevel.skatupdater.Fixture.text;
import static de.cyvevel.skatupdater.Fixture.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Locale;

import javax.swing.JOptionPane;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * 001 refuses a file-list entry that leaves the program folder.
 */
public class FolderCheckTest {

	@ClassRule
	public static TemporaryFolder server = Fixture.server("skatonline.jar\n../x.jar");

	@BeforeClass
	public static void publishOutsideJar() throws IOException {
		// The name is resolved against the jars folder, so x.jar and its checksum land one level
		// above it, where a request for the entry's path finds them.
		Fixture.publish("../x.jar", Fixture.LIB);
	}

	@Test
	public void entryOutsideProgramFolderIsRefused() throws Exception {
		// German is set so the button text installieren and the German message text matched below
		// appear.
		Locale.setDefault(Locale.GERMANY);
		Fixture.installed("1");
		UpdateMain.main(new String[0]);
		// the size thread reports it to err.log
		final File errLog = new File(Updater.getMainFolder(), "logs/err.log");
		// Waiting for this log line first means the entry has already been reported before install
		// is pressed.
		Fixture.waitUntil(() -> new String(Files.readAllBytes(errLog.toPath())).contains("Update-Liste: ../x.jar"));
		Fixture.click(waitFor(text("installieren")));
		JOptionPane question = (JOptionPane) waitFor(c -> c instanceof JOptionPane);
		assertTrue(question.getMessage().toString().contains("Update-Liste: ../x.jar"));
		assertFalse(new File(Updater.getMainFolder(), "x.jar").exists());
	}
}
