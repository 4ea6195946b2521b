/*
 * Starts the updater. It switches to the system look and feel, prepares the data folders and log
 * files, and picks a language from the OS locale. It then launches the program at once when the
 * installed version matches the latest, or shows UpdateDialog otherwise. secondaryMain forwards
 * arguments by reflection to a static method of the main program's class.
 */
package de.cyvevel.skatupdater;

import java.awt.SplashScreen;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLClassLoader;
import java.util.Locale;

import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

public class UpdateMain {

	private static UpdateDialog updateDialog;

	/**
	 * Ruft per Reflection die Methode secondaryMain des Hauptprogramms (SkatOnline) mit den
	 * übergebenen Parametern auf.
	 * 
	 * @param margs
	 */
	public static void secondaryMain(String[] margs) {
		// Does nothing for null or empty arguments. Every reflection failure, including an
		// exception thrown by the target method, is only printed.
		if (margs != null && margs.length > 0) {
			try {
				URLClassLoader classLoader = (URLClassLoader)ClassLoader.getSystemClassLoader();
				Class<?> cSkatOnline = Class.forName("de.cyvevel.skatonline.gui.SkatOnline", true, classLoader);

				Class<?>[] parameterTypes = new Class[1];
				parameterTypes[0] = String[].class;

				Method m = cSkatOnline.getDeclaredMethod("secondaryMain", parameterTypes);
				m.invoke(null, (Object)margs);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
	}

	public static void main(String[] args) {
		// All these steps share one try, so a look-and-feel failure also skips creating the
		// folders and redirecting the logs.
		try {
			// Look and Feel auf Systemstandard ändern
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());

			File mainFolder = Updater.getMainFolder();
			if (!mainFolder.exists()) {
				mainFolder.mkdirs();
			}

			// Logs
			File logDir = new File(mainFolder, "logs");
			if (!logDir.exists()) {
				logDir.mkdir();
			}
			// From here stdout and stderr go to files that are truncated on each start, so later
			// printStackTrace output lands in err.log instead of the console.
			if (logDir.exists()) {
				System.setOut(new PrintStream(new File(logDir, "out.log")));
				System.setErr(new PrintStream(new File(logDir, "err.log")));
			}

			// Propertys
			File propDir = new File(mainFolder, "props");
			if (!propDir.exists()) {
				propDir.mkdir();
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (UnsupportedLookAndFeelException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		// Sprache
		String lang = "DE";

		try {
			// Betriebssystemlocale holen
			String osLocal = Locale.getDefault().getLanguage().toUpperCase();
			// Only EN, PL and ES replace the DE default: a Polish locale gives PL, while a French
			// one stays DE.
			if ("EN".equals(osLocal) || "PL".equals(osLocal) || "ES".equals(osLocal)) {
				lang = osLocal;
			}
			
			// Prüfen, ob ein Update überhaupt notwendig ist. 
			String version = Updater.getLatestVersion();
			String aktVersion = Updater.getActVersion();
			// A null installed version never matches, so the update dialog is shown. On a match
			// the splash screen closes and the program runs with no updater window.
			if (aktVersion != null && aktVersion.equals(version)) {
				SplashScreen sp = SplashScreen.getSplashScreen();
				if (sp != null) {
					sp.close();
				}
				Updater.runProgram(args);
			} else {
				// Ermittle die Änderungen
				String whatsnew = Updater.getWhatsNew();
				updateDialog = new UpdateDialog(lang, whatsnew, version, args);
				updateDialog.setVisible(true);
			}
		} catch (IOException e) {
			e.printStackTrace();
			// updateDialog is still null if the failure happens before the dialog exists, so the
			// message then has no parent. The process ends with -1 once the message is dismissed.
			JOptionPane.showMessageDialog(updateDialog, 
					Updater.TEXTE.get("ERROR_" + lang) + "\n\n" + Updater.getStackTrace(e),
					Updater.TEXTE.get("ERRTITLE_" + lang), JOptionPane.ERROR_MESSAGE);
			System.exit(-1);
		}

	}

}
