/*
 * Static helpers shared by the updater classes. It holds localized texts and fetches text
 * resources from the update server: version, what's-new, file list and per-file checksums, caching
 * the first three for the life of the process. It downloads files into a temp folder for this run
 * under the working directory, moves them into the program folder, and computes MD5 hex checksums
 * of local files. It starts the program by adding each listed file to the system class loader and
 * calling main reflectively.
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

public class Updater {
	/**
	 * Keys are a prefix plus _DE, _PL, _ES or _EN; any other suffix yields null.
	 */
	public final static Map<String, String> TEXTE = new HashMap<String, String>();
	/**
	 * The millisecond suffix gives each run its own temp folder, and getTempFolder and
	 * cleanTempFolder both build the path from it.
	 */
	private final static String TMP_FOLDER = "tmp"+System.currentTimeMillis();
	private final static String VERSION_URL = "http://download.updatehost.example/installer/version"; // contains current version number
	private final static String WHATSNEW_URL = "http://download.updatehost.example/installer/whatsnew"; // contains the whatsnew information.
	private final static String FILELIST_URL = "http://download.updatehost.example/installer/filelist"; // a list of files which should be downloaded.
	private final static String JARS_URL = "http://download.updatehost.example/installer/jars"; // the location of the files in the filelist

	static {
		TEXTE.put("INSTALL_DE", "installieren");
		TEXTE.put("INSTALL_PL", "zainstalować");
		TEXTE.put("INSTALL_ES", "instale");
		TEXTE.put("INSTALL_EN", "install");
		TEXTE.put("ERROR_DE", "Bei der Installation des Updates ist ein Fehler aufgetreten.\n\nWende Dich bitte an den Support, wenn der Fehler bestehen bleibt.\n\nSoll die Installation wiederholt werden?");
		TEXTE.put("ERROR_PL", "Wystąpił błąd podczas instalowania aktualizacji.\nproszę Jeśli błąd będzie się powtarzał, skontaktuj się z pomocą Skat-online.\n\nInstalacja powinna być powtórzony?");
		TEXTE.put("ERROR_ES", "Se produjo un error durante la instalación de la actualización.\nPor favor, si el error persiste, póngase en contacto con el Soporte Skat-Online.\n\nSe debe repetir la instalación?");
		TEXTE.put("ERROR_EN", "There was an error installing the update. \nIf the error persists, please contact Skat-Online Support.\n\nRetry installation?");
		TEXTE.put("ERRTITLE_DE", "Fehler");
		TEXTE.put("ERRTITLE_PL", "błąd");
		TEXTE.put("ERRTITLE_ES", "error");
		TEXTE.put("ERRTITLE_EN", "Error");
		TEXTE.put("CANCEL_DE", "abbrechen");
		TEXTE.put("CANCEL_PL", "przerwać");
		TEXTE.put("CANCEL_ES", "abortar");
		TEXTE.put("CANCEL_EN", "cancel");
		TEXTE.put("INFO_DE", "Ein Skat-Online Update ist verfügbar. Version: ");
		TEXTE.put("INFO_PL", "Aktualizacja Skat-Online jest dostępna. Wersja: ");
		TEXTE.put("INFO_ES", "Una actualización de Skat-Online está disponible. Versión: ");
		TEXTE.put("INFO_EN", "A Skat-Online update is available. Version: ");
	}
	/**
	 * Null means not fetched yet; once set, later calls in this process reuse the value, so main
	 * and install see the same version.
	 */
	private static String latestVersion = null;
	private static String whatsNew = null;
	private static List<String> fileList = null;

	public static String getLatestVersion() throws IOException {
		if(latestVersion == null) {
			latestVersion = getData(VERSION_URL);
		}
		return latestVersion;
	}
	
	public static String getWhatsNew() throws IOException {
		if(whatsNew == null) {
			whatsNew = getData(WHATSNEW_URL);
		}
		return whatsNew;
	}
	
	public static List<String> getFileList() throws IOException {
		if(fileList == null) {
			// getData trims the text, so a final newline adds no empty entry at the end.
			fileList = Arrays.asList(getData(FILELIST_URL).split("\n"));
		}
		return fileList;
	}

	public static String getFileData(String file) throws IOException {
		// Used by the dialog to read "<name>.checksum" files stored next to the program files.
		return getData(JARS_URL+"/"+file);
	}

	public static void downloadFile(String filename, File downloadFolder) throws IOException {
		URL downloadUrl = new URL(JARS_URL+"/"+filename);
		// REPLACE_EXISTING lets a retry overwrite files left in the temp folder by a failed
		// attempt.
		Files.copy(downloadUrl.openStream(), new File(downloadFolder, filename).toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	public static void copyFile(String filename, File workingFolder) throws IOException {
		File progFolder = getProgramFolder();
		// createDirectory makes only the last level; its parent is the working directory.
		if(!progFolder.exists()) {
			Files.createDirectory(progFolder.toPath());
		}
		
		Path source = new File(workingFolder, filename).toPath();
		Path target = new File(getProgramFolder(), filename).toPath();
		// If the file system cannot move atomically, Files.move throws
		// AtomicMoveNotSupportedException, an IOException, which the dialog turns into a retry
		// prompt.
		Files.move(source, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Sends a HEAD request, so no body is transferred; getContentLength gives -1 when the server
	 * sends no length.
	 */
	public static long getSize(String address) throws IOException {
		HttpURLConnection conn = null;

		try {
			URL downloadUrl = new URL(JARS_URL+"/"+address);
			conn = (HttpURLConnection) downloadUrl.openConnection();
			conn.setRequestMethod("HEAD");
			conn.getInputStream();
			return conn.getContentLength();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Keeps line breaks between lines but trims outer whitespace, so a response of "1.2\n" becomes
	 * "1.2".
	 */
	private static String getData(String address) throws IOException {
		URL url = new URL(address);
		BufferedReader in = new BufferedReader(
				new InputStreamReader(url.openStream(), "ISO-8859-1"));
		String inputLine;
		StringBuffer buffer = new StringBuffer();
		try {
			while ((inputLine = in.readLine()) != null)
				buffer.append(inputLine).append('\n');
		} finally {
			in.close();
		}
		return buffer.toString().trim();
	}

	/**
	 * Joins lines without separators and trims, so single-line content compares equal to the
	 * trimmed server version.
	 */
	private static String getData(File file) throws IOException {
		BufferedReader in = new BufferedReader(new FileReader(file));
		String inputLine;
		StringBuffer buffer = new StringBuffer();
		while ((inputLine = in.readLine()) != null)
			buffer.append(inputLine);
		in.close();
		return buffer.toString().trim();
	}

	public static final String getActVersion() throws IOException {
		File aktVersion = new File(getProgramFolder(), "version");
		// Returns null when no version file exists, which UpdateMain treats as needing an update.
		if(aktVersion.exists()) {
			return getData(aktVersion);
		} else {
			return null;
		}
	}
	
	public static final File getProgramFolder() {
		// Every path depends on the process's working directory.
		return new File(System.getProperty("user.dir") + File.separator+"skatonline");
	}
	
	public static final File getTempFolder() throws IOException {
		File temp = new File(System.getProperty("user.dir") + File.separator+TMP_FOLDER);
		if(!temp.exists()) {
			Files.createDirectory(temp.toPath());
		}
		return temp;
	}
	
	public static final void cleanTempFolder() throws IOException {
		File temp = new File(System.getProperty("user.dir") + File.separator+TMP_FOLDER);
		if(temp.exists()) {
			 // Deletes only the files directly inside the folder; deleteOnExit then removes the
			 // folder at JVM exit, which works only if it is empty by then.
			 for(File f: temp.listFiles()) f.delete();
			temp.deleteOnExit();
		}
	}
	
    /**
     * Hashes the file in 1024-byte chunks until read returns -1, skipping reads of zero bytes.
     */
    private static byte[] createChecksum(File file) throws NoSuchAlgorithmException, IOException {
        InputStream fis =  new FileInputStream(file);
        
        byte[] buffer = new byte[1024];
        MessageDigest complete = MessageDigest.getInstance("MD5");
        int numRead;
        
        do {
        	numRead = fis.read(buffer);
           if (numRead > 0) {
           	complete.update(buffer, 0, numRead);
           }
        } while (numRead != -1);
       
        fis.close();
        return complete.digest();
      }

    public static final String getChecksum(File file) throws IOException {
      if(!file.exists()) {
    	  return null;
      }
      try {
		byte[] b = createChecksum(file);
		String result = "";
		for (int i=0; i < b.length; i++) {
		    // Turns each byte into two lowercase hex digits. For example, 0x0a + 0x100 = 0x10a
		    // gives "10a", and substring(1) leaves "0a"; 16 MD5 bytes give 32 characters.
		    result += Integer.toString( ( b[i] & 0xff ) + 0x100, 16).substring( 1 );
		}
		return result;
      } catch(NoSuchAlgorithmException e) {
    	  // Wrapped so callers only have to handle IOException.
    	  throw new IOException(e);
      }
    }
    
    public static void runProgram(String[] params) throws IOException {
		try {
			URLClassLoader classLoader = (URLClassLoader) ClassLoader
					.getSystemClassLoader();
			// Each listed file is added to the system loader through its private addURL method;
			// the program's classes become loadable only after this loop.
			List<String> fileList = getFileList();
			for (String file : fileList) {
				URL url = new File(getProgramFolder(), file).toURI()
						.toURL();
				Method method = URLClassLoader.class.getDeclaredMethod(
						"addURL", URL.class);
				method.setAccessible(true);
				method.invoke(classLoader, url);
			}
	
			Class<?> mainClass = Class.forName(
					"de.cyvevel.skatonline.gui.SkatOnline", true,
					classLoader);
			Class[] args = new Class[1];
			args[0] = String[].class;
			Method startMethod = mainClass.getDeclaredMethod("main",
					args);
			// main runs on the caller's thread: the dialog's worker thread after an update, or the
			// main thread when the version is already current.
			startMethod.invoke(null, new Object[] { params });
		} catch(Exception e) {
			throw new IOException(e);
		}
	}
    
	/**
	 * Prints the trace into a string so it can be shown inside an error dialog.
	 */
	public static String getStackTrace(final Throwable throwable) {
	     final StringWriter sw = new StringWriter();
	     final PrintWriter pw = new PrintWriter(sw, true);
	     throwable.printStackTrace(pw);
	     return sw.getBuffer().toString();
	}

    /**
     * Prints "name: checksum" for each .jar file in a fixed local folder.
     */
    public static void main(String[] args) {
		try {
			File base = new File("C:/Users/devuser/workspace/app/dist/lib");
			for(File f: base.listFiles(new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					return pathname.getName().endsWith(".jar");
				}
			})) {
				System.out.print(f.getName()+": ");
				System.out.println(getChecksum(f));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
    }
}
