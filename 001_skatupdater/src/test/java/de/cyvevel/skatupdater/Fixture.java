package de.cyvevel.skatupdater;

import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import de.cyvevel.stubs.UpdateServer;

/**
 * Lays the stand-in update server's folder for a test class and starts the server on it; installs
 * into the program folder and finds what the updater shows.
 */
public class Fixture {

	public static final String VERSION = "2";
	/** lib.jar as the server has it: 2 KB. */
	public static final byte[] LIB = new byte[2048];
	/**
	 * Set by startServer, so publish and installed work only after a server rule has run; each
	 * test class's rule replaces it.
	 */
	public static File jars;

	/** The stand-in server of a test class, on a folder laid for it. */
	public static TemporaryFolder server(final String fileList) {
		// super.before() creates the root folder, so it must run before startServer lays files
		// into it.
		return new TemporaryFolder() {
			@Override
			protected void before() throws Throwable {
				super.before();
				startServer(getRoot(), fileList);
			}
		};
	}

	/**
	 * Lays version, whatsnew, the file list, skatonline.jar (the main program stand-in) and lib.jar,
	 * starts the server and sends the updater's requests to it.
	 */
	private static void startServer(File folder, String fileList) throws IOException {
		File installer = new File(folder, "installer");
		jars = new File(installer, "jars");
		jars.mkdirs();
		write(new File(installer, "version"), VERSION);
		write(new File(installer, "whatsnew"), "<html><body><a name=\"DE\">Neu</a> <a name=\"EN\">New</a> "
				+ "<a name=\"PL\">Nowe</a> <a name=\"ES\">Nuevo</a></body></html>");
		write(new File(installer, "filelist"), fileList);
		// The real jar's path comes from the skatonline.jar system property; Paths.get throws if
		// it is unset.
		publish("skatonline.jar", Files.readAllBytes(Paths.get(System.getProperty("skatonline.jar"))));
		publish("lib.jar", LIB);
		HttpServer server = UpdateServer.start(folder);
		// The updater's HTTP requests go through this port as proxy, so they reach the stub server
		// whatever host their URLs name; the port is a free one picked at start.
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	/** Puts a jar and its checksum on the server. */
	public static void publish(String name, byte[] content) throws IOException {
		File file = new File(jars, name);
		Files.write(file.toPath(), content);
		// The checksum is computed from the file just written, so content and .checksum always
		// agree.
		write(new File(jars, name + ".checksum"), Updater.getChecksum(file));
	}

	/** Empties the program folder, then installs the jars as the server has them and the version. */
	public static void installed(String version, String... names) throws IOException {
		// Removes the whole folder so no jar or version file from an earlier test remains.
		File folder = Updater.getProgramFolder();
		delete(folder);
		folder.mkdirs();
		for (String name : names) {
			// Throws if publish has not put the jar into jars first.
			Files.copy(new File(jars, name).toPath(), new File(folder, name).toPath());
		}
		// null writes no version file, as for a program never installed.
		if (version != null) {
			write(new File(folder, "version"), version);
		}
	}

	public static void delete(File file) {
		// listFiles gives null for a plain file or an unreadable folder; failed deletes are
		// ignored.
		File[] files = file.listFiles();
		if (files != null) {
			for (File f : files) {
				delete(f);
			}
		}
		file.delete();
	}

	public static void write(File file, String text) throws IOException {
		Files.write(file.toPath(), text.getBytes("UTF-8"));
	}

	/** Sends System.out to the stream returned. */
	public static ByteArrayOutputStream captureOut() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Autoflush, so output shows in the stream without a close; System.out is never restored.
		System.setOut(new PrintStream(out, true));
		return out;
	}

	/** Lays the release folder that Updater.main names with a jar and another file, runs it. */
	public static String printReleaseChecksums(String releaseFolder) throws IOException {
		File release = new File(releaseFolder);
		release.mkdirs();
		// notes.txt has the same bytes, so a result naming only a.jar shows other files are
		// skipped.
		write(new File(release, "a.jar"), "abc");
		write(new File(release, "notes.txt"), "abc");
		ByteArrayOutputStream out = captureOut();
		Updater.main(new String[0]);
		return out.toString().trim();
	}

	public static void waitUntil(Callable<Boolean> condition) throws Exception {
		// 200 tries 50 ms apart: about 10 s, as the failure message says.
		for (int i = 0; i < 200; i++) {
			if (condition.call()) {
				return;
			}
			Thread.sleep(50);
		}
		fail("not reached in 10 s");
	}

	/** Waits until a showing window holds a component that matches, and returns it. */
	public static Component waitFor(final Predicate<Component> match) throws Exception {
		final Component[] found = new Component[1];
		waitUntil(() -> {
			// Components are read on the event thread; found is an array so the lambda can set it.
			SwingUtilities.invokeAndWait(() -> {
				for (Window window : Window.getWindows()) {
					if (found[0] == null && window.isShowing()) {
						found[0] = find(window, match);
					}
				}
			});
			return found[0] != null;
		});
		return found[0];
	}

	private static Component find(Component component, Predicate<Component> match) {
		if (match.test(component)) {
			return component;
		}
		if (component instanceof Container) {
			for (Component child : ((Container) component).getComponents()) {
				Component found = find(child, match);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** A label or button with this text. */
	public static Predicate<Component> text(final String text) {
		return c -> c instanceof JLabel && text.equals(((JLabel) c).getText())
				|| c instanceof AbstractButton && text.equals(((AbstractButton) c).getText());
	}

	public static void click(final Component button) {
		// invokeLater, not invokeAndWait: a click that opens a modal dialog would otherwise block
		// the test until it closes.
		SwingUtilities.invokeLater(() -> ((AbstractButton) button).doClick());
	}
}
