/*
 * Checks for and installs program updates, then starts the installed program. Update metadata
 * (latest version, release notes, the list of jar names) is read as text from fixed HTTP addresses
 * and cached in static fields after the first successful fetch. Jars are downloaded into a per-run
 * temp folder under the main folder and then moved into the program folder. Local files are
 * compared by MD5 hex digest. runProgram relies on the same cached jar list to put each jar on the
 * system class loader before calling the program's main method reflectively.
 */
package de.cyvevel.skatupdater;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Updater
{
	/**
	 * Keys are a message type, an underscore and an upper-case language code (DE, PL, ES, EN), so
	 * a lookup such as "ERROR_EN" must build the key in exactly that form.
	 */
	public static final Map<String, String> TEXTE = new HashMap<String, String>();
	private final static String USER_DIR = System.getProperty("user.dir");
	/**
	 * Fixed once at class load from the clock, so every call in one JVM run uses the same temp
	 * folder, while separate runs get separate folders.
	 */
	private final static String TMP_FOLDER = "tmp" + System.currentTimeMillis();
	private final static String VERSION_URL = "http://download.updates.example/installer/version";
	private final static String WHATSNEW_URL = "http://download.updates.example/installer/whatsnew";
	private final static String FILELIST_URL = "http://download.updates.example/installer/filelist";
	private final static String JARS_URL = "http://download.updates.example/installer/jars";
	/**
	 * Null means not fetched yet; a failed fetch throws before assignment, so the next call
	 * retries.
	 */
	private static String latestVersion;
	private static String whatsNew;
	private static List<String> fileList;

	static
	{
		TEXTE.put("INSTALL_DE", "installieren");
		TEXTE.put("INSTALL_PL", "zainstalowa\u0107");
		TEXTE.put("INSTALL_ES", "instale");
		TEXTE.put("INSTALL_EN", "install");

		TEXTE.put("ERROR_DE", "Bei der Installation des Updates ist ein Fehler aufgetreten.\n\n" + "Wende Dich bitte an den Support, wenn der Fehler bestehen bleibt.\n\n" + "Soll die Installation wiederholt werden?");
		TEXTE.put("ERROR_PL", "Wyst\u0105pi\u0142 b\u0142\u0105d podczas instalowania aktualizacji.\n" + "prosz\u0119 Je\u015bli b\u0142\u0105d b\u0119dzie si\u0119 powtarza\u0142, skontaktuj si\u0119 z pomoc\u0105 Skat-online.\n\n" + "Instalacja powinna by\u0107 powt\u00f3rzony?");
		TEXTE.put("ERROR_ES", "Se produjo un error durante la instalaci\u00f3n de la actualizaci\u00f3n.\n" + "Por favor, si el error persiste, p\u00f3ngase en contacto con el Soporte Skat-Online.\n\nSe debe repetir la instalaci\u00f3n?");
		TEXTE.put("ERROR_EN", "There was an error installing the update. \n" + "If the error persists, please contact Skat-Online Support.\n\nRetry installation?");

		TEXTE.put("ERRTITLE_DE", "Fehler");
		TEXTE.put("ERRTITLE_PL", "b\u0142\u0105d");
		TEXTE.put("ERRTITLE_ES", "error");
		TEXTE.put("ERRTITLE_EN", "Error");

		TEXTE.put("CANCEL_DE", "abbrechen");
		TEXTE.put("CANCEL_PL", "przerwa\u0107");
		TEXTE.put("CANCEL_ES", "abortar");
		TEXTE.put("CANCEL_EN", "cancel");

		TEXTE.put("INFO_DE", "Ein Skat-Online Update ist verf\u00fcgbar. Version: ");
		TEXTE.put("INFO_PL", "Aktualizacja Skat-Online jest dost\u0119pna. Wersja: ");
		TEXTE.put("INFO_ES", "Una actualizaci\u00f3n de Skat-Online est\u00e1 disponible. Versi\u00f3n: ");
		TEXTE.put("INFO_EN", "A Skat-Online update is available. Version: ");
	}

	public static String getLatestVersion() throws IOException
	{
		if (latestVersion == null)
		{
			latestVersion = getData(VERSION_URL);
		}
		return latestVersion;
	}

	public static String getWhatsNew() throws IOException
	{
		if (whatsNew == null)
		{
			whatsNew = getData(WHATSNEW_URL);
		}
		return whatsNew;
	}

	public static List<String> getFileList() throws IOException
	{
		if (fileList == null)
		{
			// readLine drops any carriage returns and getData rejoins lines with '\n', so CRLF
			// lists split cleanly. The final trim means a trailing newline adds no empty entry,
			// but blank lines inside the list still become empty names.
			fileList = Arrays.asList(getData(FILELIST_URL).split("\n"));
		}
		return fileList;
	}

	public static String getFileData(String file) throws IOException
	{
		return getData(JARS_URL + "/" + file);
	}

	public static void downloadFile(String filename, File downloadFolder) throws IOException
	{
		URL downloadUrl = new URL(JARS_URL + "/" + filename);
		// REPLACE_EXISTING lets a retry overwrite a file left by an earlier failed download.
		Files.copy(downloadUrl.openStream(), new File(downloadFolder, filename).toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Moves rather than copies, so the file is gone from the working folder afterwards; the atomic
	 * move throws if source and target cannot be moved atomically.
	 */
	public static void copyFile(String filename, File workingFolder) throws IOException
	{
		File progFolder = getProgramFolder();
		if (!progFolder.exists()) progFolder.mkdirs();
		Path source = new File(workingFolder, filename).toPath();
		Path target = new File(getProgramFolder(), filename).toPath();
		Files.move(source, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
	}

	public static long getSize(String address) throws IOException
	{
		HttpURLConnection conn = null;
		try
		{
			URL downloadUrl = new URL(JARS_URL + "/" + address);
			conn = (HttpURLConnection) downloadUrl.openConnection();
			// HEAD fetches only headers; getInputStream forces the request to be sent and throws
			// on an error status, and the result is -1 when no length header is present.
			conn.setRequestMethod("HEAD");
			conn.getInputStream();
			return conn.getContentLength();
		}
		finally
		{
			if (conn != null) conn.disconnect();
		}
	}

	private static String getData(String address) throws IOException
	{
		URL url = new URL(address);
		// Each line gets a '\n' back and the result is trimmed, so a response of "1.2.3\n" yields
		// "1.2.3".
		BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream(), "ISO-8859-1"));
		String inputLine;
		StringBuffer buffer = new StringBuffer();

		try
		{
			while ((inputLine = in.readLine()) != null)
			{
				buffer.append(inputLine).append('\n');
			}
		}
		finally
		{
			in.close();
		}

		return buffer.toString().trim();
	}

	/**
	 * Joins lines with no separator, so it suits single-line content such as the version file.
	 */
	private static String getData(File file) throws IOException
	{
		BufferedReader in = new BufferedReader(new FileReader(file));
		String inputLine;
		StringBuffer buffer = new StringBuffer();

		while ((inputLine = in.readLine()) != null)
		{
			buffer.append(inputLine);
		}
		in.close();

		return buffer.toString().trim();
	}

	/**
	 * Null when no version file exists, for example before a first install, so callers comparing
	 * this with getLatestVersion must handle null.
	 */
	public final static String getActVersion() throws IOException
	{
		File aktVersion = new File(getProgramFolder(), "version");
		if (aktVersion.exists())
		{
			return getData(aktVersion);
		}
		else
		{
			return null;
		}
	}

	public final static File getProgramFolder()
	{
		// Resolves to <user.dir>/skatonline/jars; the working directory therefore decides where
		// the program lives.
		return new File(getMainFolder(), "jars");
	}

	public final static File getMainFolder()
	{
		return new File(USER_DIR, "skatonline");
	}

	public final static File getTempFolder() throws IOException
	{
		File temp = new File(getMainFolder(), TMP_FOLDER);
		if (!temp.exists()) temp.mkdirs();
		return temp;
	}

	/**
	 * Only direct children are deleted, and the folder itself is scheduled for deletion at JVM
	 * exit, which succeeds only if it is empty by then.
	 */
	public final static void cleanTempFolder() throws IOException
	{
		File temp = new File(getMainFolder(), TMP_FOLDER);
		if (temp.exists())
		{
			for (File f : temp.listFiles())
			{
				f.delete();
			}
		}
		temp.deleteOnExit();
	}

	private static byte[] createChecksum(File file) throws NoSuchAlgorithmException, IOException
	{
		InputStream fis = new FileInputStream(file);
		byte[] buffer = new byte[1024];
		MessageDigest complete = MessageDigest.getInstance("MD5");
		int numRead;
		do
		{
			numRead = fis.read(buffer);
			if (numRead > 0)
			{
				complete.update(buffer, 0, numRead);
			}
		}
		while (numRead != -1);
		fis.close();
		return complete.digest();
	}

	public final static String getChecksum(File file) throws IOException
	{
		if (!file.exists())
		{
			// Null for a missing file lets callers treat it as not matching.
			return null;
		}
		try
		{
			byte[] b = createChecksum(file);
			String result = "";
			// Example: byte -1 gives 0xff + 0x100 = 511, "1ff", then "ff"; byte 10 gives 266,
			// "10a", then "0a". An MD5 digest of 16 bytes therefore yields 32 characters.
			for (int i = 0; i < b.length; i++)
			{
				// two lowercase hex digits per byte, zero-padded
				result += Integer.toString((b[i] & 0xff) + 0x100, 16).substring(1);
			}
			return result;
		}
		catch (NoSuchAlgorithmException e)
		{
			// Wrapped so callers deal with IOException only.
			throw new IOException(e);
		}
	}

	public static void runProgram(String[] params) throws IOException
	{
		try
		{
			// If the system loader is not a URLClassLoader, the ClassCastException is caught below
			// and rethrown as IOException.
			URLClassLoader classLoader = (URLClassLoader) ClassLoader.getSystemClassLoader();
			// The jars come from the server's list, not from the folder's contents, so getFileList
			// must succeed here too.
			List<String> fileList = getFileList();
			for (String file : fileList)
			{
				// add each program jar to the system class path via the protected addURL
				URL url = new File(getProgramFolder(), file).toURI().toURL();
				Method method = URLClassLoader.class.getDeclaredMethod("addURL", URL.class);
				method.setAccessible(true);
				method.invoke(classLoader, url);
			}
			// Loaded through the system loader after the jars were added, with initialization
			// forced.
			Class<?> mainClass = Class.forName("de.cyvevel.skatonline.gui.SkatOnline", true, classLoader);
			Class<?>[] args = new Class[] { String[].class };
			// Set before main runs so the started program can find its base folder.
			System.setProperty("skatonline.dir", getMainFolder().getAbsolutePath());
			Method startMethod = mainClass.getDeclaredMethod("main", args);
			// The static method gets a null target, and params is wrapped in an Object[] so the
			// whole array is passed as the single String[] argument.
			startMethod.invoke(null, new Object[] { params });
		}
		catch (Exception e)
		{
			// Every failure, including an exception thrown from the program's own main, reaches
			// the caller as IOException.
			throw new IOException(e);
		}
	}

	public static String getStackTrace(Throwable throwable)
	{
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw, true);
		throwable.printStackTrace(pw);
		// PrintWriter writes straight into the StringWriter, so the buffer holds the full printed
		// trace.
		return sw.getBuffer().toString();
	}

	/**
	 * Prints "name: digest" for each .jar in a fixed local folder, in the same 32-character format
	 * getChecksum produces.
	 */
	public static void main(String[] args)
	{
		try
		{
			File base = new File("C:/Users/jdoe/workspace/Skat-Online/dist/lib");
			for (File f : base.listFiles(new FileFilter()
			{
				@Override
				public boolean accept(File pathname)
				{
					return pathname.getName().endsWith(".jar");
				}
			}))
			{
				System.out.print(f.getName() + ": ");
				System.out.println(getChecksum(f));
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
}
