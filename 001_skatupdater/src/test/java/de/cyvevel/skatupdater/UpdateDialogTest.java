/*
 * Drives the update dialog with version 1 installed and version 2 on the server. It checks the
 * German and English labels, the size on the install button, that install fetches only the changed
 * jar, that a failed download can be retried, and that secondaryMain reaches the started program
 * only with arguments. Before each test the older version is installed again, and after it every
 * window is disposed so waitFor finds no dialog left from an earlier test.
 */
package de.cyvevel.skatupdater;

import static de.cyvevel.skatupdater.Fixture.click;
import static de.cyvevel.skatupdater.Fixture.text;
import static de.cyvevel.skatupdater.Fixture.waitFor;
import static de.cyvevel.skatupdater.Fixture.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Locale;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The update path of both parts: UpdateMain with an older version installed, UpdateDialog and
 * DownloadDialog.
 */
public class UpdateDialogTest {

	@ClassRule
	public static TemporaryFolder server = Fixture.server("skatonline.jar\nlib.jar");

	private ByteArrayOutputStream out;

	/** Version 1 with skatonline.jar as the server has it: only lib.jar (2 KB) is to download. */
	@Before
	public void installOlderVersion() throws IOException {
		Locale.setDefault(Locale.GERMANY);
		// lib.jar is published again because the retry test deletes it from the server folder.
		Fixture.publish("lib.jar", Fixture.LIB);
		Fixture.installed("1", "skatonline.jar");
	}

	@After
	public void closeWindows() {
		for (Window window : Window.getWindows()) {
			window.dispose();
		}
	}

	/** Starts the updater as a user does; what the main program prints comes to out. */
	private void start(String... args) {
		UpdateMain.main(args);
		// Capture begins only after UpdateMain.main returns, so out holds only output printed from
		// then on.
		out = Fixture.captureOut();
	}

	@Test
	public void dialogShowsVersionAndSizeOfChangedJars() throws Exception {
		start();
		waitFor(text("Ein Skat-Online Update ist verfügbar. Version: 2"));
		waitFor(text("installieren (2 KB)"));
	}

	@Test
	public void englishLocaleChoosesEnglish() throws Exception {
		Locale.setDefault(Locale.UK);
		start();
		waitFor(text("cancel"));
		waitFor(text("install (2 KB)"));
	}

	@Test
	public void languageSwitchRelabelsDialog() throws Exception {
		start();
		waitFor(text("installieren (2 KB)"));
		final JComboBox<?> languages = (JComboBox<?>) waitFor(c -> c instanceof JComboBox);
		// Index 1 is the English entry, as the English labels awaited below show.
		SwingUtilities.invokeAndWait(() -> languages.setSelectedIndex(1));
		waitFor(text("cancel"));
		waitFor(text("A Skat-Online update is available. Version: 2"));
		waitFor(text("install (2 KB)"));
	}

	@Test
	public void installDownloadsOnlyChangedJarAndStartsProgram() throws Exception {
		File unchanged = new File(Updater.getProgramFolder(), "skatonline.jar");
		// A fixed timestamp on the jar that already matches the server shows whether the update
		// rewrote it.
		unchanged.setLastModified(1000000000000L);
		start("a", "b");
		click(waitFor(text("installieren (2 KB)")));
		// Besides the program's output, the wait requires the temp folder to be empty.
		waitUntil(() -> out.toString().contains("main [a, b]") && Updater.getTempFolder().list().length == 0);
		assertEquals(1000000000000L, unchanged.lastModified());
		assertEquals(Updater.getChecksum(new File(Fixture.jars, "lib.jar")),
				Updater.getChecksum(new File(Updater.getProgramFolder(), "lib.jar")));
		assertEquals(Fixture.VERSION, Updater.getActVersion());
		for (Window window : Window.getWindows()) {
			assertFalse(window.isShowing());
		}
	}

	@Test
	public void yesAfterFailedDownloadRetriesUpdate() throws Exception {
		// skatonline.jar is downloaded first, then lib.jar is missing on the server
		Fixture.installed(null);
		new File(Fixture.jars, "lib.jar").delete();
		start("r");
		click(waitFor(text("installieren")));
		final JOptionPane question = (JOptionPane) waitFor(c -> c instanceof JOptionPane);
		// lib.jar is put back before yes is answered, so the retry can fetch it.
		Fixture.publish("lib.jar", Fixture.LIB);
		SwingUtilities.invokeAndWait(() -> question.setValue(JOptionPane.YES_OPTION));
		waitUntil(() -> out.toString().contains("main [r]"));
		assertEquals(Fixture.VERSION, Updater.getActVersion());
	}

	@Test
	public void secondaryMainReachesStartedProgramOnlyWithArgs() throws Exception {
		Fixture.installed(Fixture.VERSION, "skatonline.jar", "lib.jar");
		start("a");
		UpdateMain.secondaryMain(new String[0]);
		// Without arguments nothing reaches the program, so out stays empty.
		assertEquals("", out.toString());
		UpdateMain.secondaryMain(new String[] { "x", "y" });
		assertEquals("secondaryMain [x, y]", out.toString().trim());
	}
}
