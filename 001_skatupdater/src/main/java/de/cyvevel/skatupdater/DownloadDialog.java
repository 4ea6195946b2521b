/*
 * Runs the update itself in a modal progress dialog. The constructor builds a progress bar and a
 * cancel button, then starts a worker thread. The worker finds the out-of-date program files,
 * downloads them, copies them into place, writes the new version, clears the temporary folder and
 * launches the program. The worker and the Swing event thread share only two things: the volatile
 * cancel flag, which the worker polls at fixed points, and progress updates, which it posts to the
 * event thread. An IOException at any stage offers to retry the whole sequence or end the process.
 */
package de.cyvevel.skatupdater;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public class DownloadDialog extends JDialog {

	private static final long serialVersionUID = -8444578091823834202L;
	private final JPanel contentPanel = new JPanel();
	private Thread workingThread;
	private JProgressBar progressBar;
	private JButton cancelButton;
	/**
	 * Set on the event thread by the cancel button and read by the worker, so it is volatile. The
	 * worker checks it only between steps, and when it is set the worker exits the process instead
	 * of unwinding.
	 */
	private volatile boolean cancel = false;

	/**
	 * Create the dialog.
	 * 
	 * @param lang
	 */
	public DownloadDialog(final JFrame parent, final String lang, final String[] args) {
		super(parent);
		// Modal, so the caller's setVisible(true) blocks until the dialog is disposed. The worker
		// thread has already been started by the end of this constructor.
		setModal(true);
		setTitle("Download Update");
		setSize(450, 125);
		centerDialog();

		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		contentPanel.setLayout(new BorderLayout(0, 0));

		{
			progressBar = new JProgressBar();
			progressBar.setStringPainted(true);
			contentPanel.add(progressBar, BorderLayout.CENTER);
		}
		{
			JPanel buttonPane = new JPanel();
			buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
			getContentPane().add(buttonPane, BorderLayout.SOUTH);
			{
				cancelButton = new JButton(Updater.TEXTE.get("CANCEL_" + lang));
				cancelButton.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						cancel = true;
					}
				});
				buttonPane.add(cancelButton);
			}
		}

		workingThread = new Thread() {
			File workingFolder;
			List<String> fileList;
			// Files whose local checksum differs from the stored one; init fills it, download and
			// install consume it.
			List<File> updateList = new ArrayList<>();

			@Override
			public void run() {
				boolean tryAgain = true;
				// Each pass repeats every step from init, which clears updateList, so a retry
				// recomputes the out-of-date files. Only a No answer leaves the loop, through
				// System.exit(-1). Closing the confirm dialog returns CLOSED_OPTION, not
				// NO_OPTION, so it also retries.
				while (tryAgain) {
					try {
						init();
						download();
						install();
						cleanup();
						startProg(args);
						tryAgain = false;
					} catch (IOException e) {
						e.printStackTrace();
						int answer = JOptionPane.showConfirmDialog(parent, Updater.TEXTE.get("ERROR_" + lang) + "\n\n"
								+ Updater.getStackTrace(e), Updater.TEXTE.get("ERRTITLE_" + lang),
								JOptionPane.YES_NO_OPTION);
						if (answer == JOptionPane.NO_OPTION) {
							System.exit(-1);
						}
					}
				}
			}

			/**
			 * Löscht temporäre Dateien. 
			 * 
			 * @throws IOException
			 */
			private void cleanup() throws IOException {
				Updater.cleanTempFolder();
			}
			
			/**
			 * Startet das Programm.
			 * 
			 * @param args
			 * @throws IOException
			 */
			private void startProg(String[] args) throws IOException {
				updateProgressBar(100, "Update abgeschlossen!");

				setVisible(false);
				dispose();
				parent.setVisible(false);
				parent.dispose();
				
				Updater.runProgram(args);
			}

			
			
			/**
			 * Ermittelt die lokalen Prüfsummen und vergleicht sie mit den aktuellen. 
			 * 
			 * @throws IOException
			 */
			private void init() throws IOException {
				updateProgressBar(0, "Initialisiere Download");
				updateList.clear();
				workingFolder = Updater.getTempFolder();
				if (cancel) {
					abort();
				}

				updateProgressBar(5, "Ermittle Download-Umfang");
				fileList = Updater.getFileList();
				for (String fileString : fileList) {
					File file = new File(Updater.getProgramFolder(), fileString);
					// Rejects any list entry whose canonical path leaves the program folder, such
					// as "../x", before that file is read. One such entry fails the whole run.
					if (!isInsideFolder(Updater.getProgramFolder(), file)) {
						throw new IOException("Ungültiger Dateiname in der Update-Liste: " + fileString);
					}
					String checksum = Updater.getChecksum(file);
					String storedChecksum = Updater.getFileData(fileString + ".checksum");
					// A file is selected when its checksum is null or differs from the stored
					// value. A null stored value never equals a computed checksum, so that case is
					// selected too.
					if (checksum == null || !checksum.equals(storedChecksum)) {
						updateList.add(file);
					}
					if (cancel) {
						abort();
					}
				}
			}

			/**
			 * Lädt die Updates herunter. 
			 * 
			 * @throws IOException
			 */
			private void download() throws IOException {
				if (cancel) {
					abort();
				}

				if (updateList.size() == 0) {
					return;
				}

				// Download spans 10 to 70 percent in integer steps, so the bar can stop short of
				// 70. With 7 files inc is 8, and the labels show 10, 18 … 58. The empty-list
				// return above prevents a division by zero here.
				int inc = 60 / updateList.size();

				int value = 10;
				for (File file : updateList) {
					if (cancel) {
						abort();
					}
					updateProgressBar(value, "Lade herunter: " + file.getName());
					Updater.downloadFile(file.getName(), workingFolder);
					value += inc;
				}
			}

			/**
			 * Installiert die Updates. Dabei werden die lokalen Update-Files ersetzt und die neue Version
			 * gespeichert. 
			 * 
			 * @throws IOException
			 */
			private void install() throws IOException {
				if (cancel) {
					abort();
				}
				// From here the cancel button is disabled, and the install loop checks no flag, so
				// copying cannot be cancelled once it starts.
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						cancelButton.setEnabled(false);
					}
				});

				int value = 70;
				// Install fills 70 to 100 percent. The empty check avoids dividing by zero when
				// nothing changed, and then only the version file is written.
				int percent = updateList.isEmpty() ? 0 : 30 / updateList.size();
				for (File file : updateList) {
					updateProgressBar(value, "Installiere: " + file.getName());
					Updater.copyFile(file.getName(), workingFolder);
					value += percent;
				}

				// Reached only after every copy has returned, so an exception while copying skips
				// this write. The finally block closes the writer even if the write throws.
				BufferedWriter bw = new BufferedWriter(new FileWriter(new File(Updater.getProgramFolder(), "version")));
				try {
					bw.write(Updater.getLatestVersion());
				} finally {
					bw.close();
				}
			}
		};
		workingThread.start();
	}

	private void abort() {
		System.exit(-1);
	}

	/**
	 * The trailing separator keeps a sibling such as /opt/app2 from passing as inside /opt/app.
	 * Canonical paths resolve ".." segments before the prefix test.
	 */
	private static boolean isInsideFolder(File folder, File file) throws IOException {
		String base = folder.getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base += File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}

	/**
	 * Aktualisiert den Fortschrittsbalken. 
	 * 
	 * @param value
	 * @param text
	 */
	private void updateProgressBar(final int value, final String text) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				progressBar.setString(text);
				progressBar.setValue(value);
			}
		});
	}

	private void centerDialog() {
		Toolkit tk = Toolkit.getDefaultToolkit();

		Dimension size;
		Point location;
		if (getOwner() == null) {
			size = tk.getScreenSize();
			location = new Point(0, 0);
		} else {
			size = getOwner().getSize();
			location = getOwner().getLocation();
		}

		// The parent is the owner, so the dialog is centered on it. A 550x650 parent at (100, 50)
		// puts this 450x125 dialog at (150, 312), using integer division.
		setLocation((size.width - getWidth()) / 2 + location.x, (size.height - getHeight()) / 2 + location.y);
	}
}
