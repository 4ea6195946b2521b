/*
 * Entry point that compares the local version file with the server's version and either starts the
 * program directly or shows the update dialog. It sets the system look and feel, then picks the UI
 * language from the default locale: EN, PL or ES, otherwise DE. An IOException shows a localized
 * error and exits with -1. secondaryMain forwards arguments to the loaded program's secondaryMain
 * through reflection.
 */
package de.cyvevel.skatupdater;

import java.awt.SplashScreen;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLClassLoader;
import java.util.Locale;

import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

public class UpdateMain {

	/**
	 * Kept static so the error dialog can use it as parent; it is still null if the failure
	 * happens before the dialog is created, and the message box then has no owner.
	 */
	private static UpdateDialog updateDialog;

	/**
	 * Passes the arguments to the secondaryMain method of the Skat Online
	 * main class, if any arguments are given.
	 * 
	 * @param margs
	 *            Uninterpreted arguments.
	 */
	public static void secondaryMain(String[] margs) {
		// Forwards only non-empty arguments; reflection failures are printed and otherwise
		// ignored.
		if (margs != null && margs.length > 0) {
			try {
				URLClassLoader classLoader = (URLClassLoader) ClassLoader
						.getSystemClassLoader();
				Class<?> mainClass = Class.forName(
						"de.cyvevel.skatonline.gui.SkatOnline", true,
						classLoader);
				Class[] args = new Class[1];
				args[0] = String[].class;
				Method startMethod = mainClass.getDeclaredMethod(
						"secondaryMain", args);
				// Null target because the method is static; the array is wrapped in Object[] so it
				// arrives as the single String[] parameter rather than being spread out as
				// varargs.
				startMethod.invoke(null, new Object[] { margs });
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
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (ClassNotFoundException e1) {
			e1.printStackTrace();
		} catch (InstantiationException e1) {
			e1.printStackTrace();
		} catch (IllegalAccessException e1) {
			e1.printStackTrace();
		} catch (UnsupportedLookAndFeelException e1) {
			e1.printStackTrace();
		}
		String lang = "DE";
		try {
			String osLocal = Locale.getDefault().getLanguage().toUpperCase();
			// Only these locales have TEXTE entries; any other language falls back to DE.
			if("EN".equals(osLocal) || "PL".equals(osLocal) || "ES".equals(osLocal)) {
				lang = osLocal;
			}
			String version = Updater.getLatestVersion();
			String aktVersion = Updater.getActVersion();
			// A missing version file gives null, which always leads to the update dialog.
			if (aktVersion != null && aktVersion.equals(version)) {
				// The splash screen is closed before the program takes over.
				SplashScreen sp = SplashScreen.getSplashScreen();
				if (sp != null) {
					sp.close();
				}
				Updater.runProgram(args);
			} else {
				String whatsnew = Updater.getWhatsNew();
				updateDialog = new UpdateDialog(lang, whatsnew, version, args);
				updateDialog.setVisible(true);
			}
		} catch (IOException e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(updateDialog, Updater.TEXTE.get("ERROR_" + lang) + "\n\n"+Updater.getStackTrace(e),
					Updater.TEXTE.get("ERRTITLE_" + lang), JOptionPane.ERROR_MESSAGE);
			System.exit(-1);
		}
	}
}
