/*
 * Shows a modal dialog with a progress bar and a cancel button while a background thread finds the
 * changed program files, downloads them, installs them and then starts the program. The worker
 * thread runs init, download, install, startProg and cleanup in that order, and they share the
 * temp folder and the list of files to update. All progress updates are handed to the Swing event
 * thread. The cancel button only sets a flag, which the worker polls between steps and answers by
 * ending the JVM. Any IOException asks the user whether to retry: yes runs the whole sequence
 * again, and no exits.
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
	 * Volatile because the event thread writes it and the worker thread reads it.
	 */
	private volatile boolean cancel = false;

	public DownloadDialog(final JFrame parent, String lang, final String[] args) {
		super(parent);
		setModal(true);
		setTitle("Download Update");
		setSize(450, 125);
		// Must follow setSize, because centerDialog reads getWidth and getHeight.
		centerDialog();
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		contentPanel.setLayout(new BorderLayout(0, 0));
		progressBar = new JProgressBar();
		progressBar.setStringPainted(true);
		contentPanel.add(progressBar, BorderLayout.CENTER);
		{
			JPanel buttonPane = new JPanel();
			buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
			getContentPane().add(buttonPane, BorderLayout.SOUTH);
			cancelButton = new JButton(Updater.TEXTE.get("CANCEL_"+lang));
			cancelButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent arg0) {
					cancel  = true;
				}
			});
			buttonPane.add(cancelButton);
		}

		workingThread = new Thread() {
			File workingFolder;
			List<String> fileList;
			// Holds target paths inside the program folder, but download and install use only each
			// file's name.
			List<File> updateList = new ArrayList<File>();

			@Override
			public void run() {
				boolean tryAgain = true;
				while (tryAgain) {
					try {
						// init clears updateList first, so a retried attempt does not queue files
						// twice.
						init();
						download();
						install();
						startProg(args);
						cleanup();
						tryAgain = false;
					} catch (IOException e) {
						e.printStackTrace();
						// Only NO exits; YES, or closing the prompt (CLOSED_OPTION), loops and
						// retries from init.
						int answer = JOptionPane.showConfirmDialog(parent,
								Updater.TEXTE.get("ERROR_" + lang) + "\n\n"+Updater.getStackTrace(e),
								Updater.TEXTE.get("ERRTITLE_" + lang),
								JOptionPane.YES_NO_OPTION);
						if (answer == JOptionPane.NO_OPTION) {
							System.exit(-1);
						}
					}
				}
			}

			private void cleanup() throws IOException {
				Updater.cleanTempFolder();
			}

			private void startProg(String[] args) throws IOException {
				updateProgressBar(100, "Update abgeschlossen!");
				// Dialog and parent are disposed before the program's main is invoked on this
				// worker thread.
				setVisible(false);
				dispose();
				parent.setVisible(false);
				parent.dispose();
				Updater.runProgram(args);
			}

			private void init() throws IOException {
				updateProgressBar(0, "Initialisiere Download");
				updateList.clear();
				workingFolder = Updater.getTempFolder();
				if(cancel) {
					abort();
				}
				updateProgressBar(5, "Ermittle Download-Umfang");
				fileList = Updater.getFileList();
				for (String fileString : fileList) {
					File file = new File(Updater.getProgramFolder(), fileString);
					String checksum = Updater.getChecksum(file);
					String storedChecksum = Updater.getFileData(fileString + ".checksum");
					// getChecksum returns null for a missing local file, so missing files are
					// always queued; a file is also queued when its hash differs from the server's
					// "<name>.checksum" content.
					if(checksum == null || !checksum.equals(storedChecksum)) {
						updateList.add(file);
					}
					if(cancel) {
						abort();
					}
				}
				
			}

			private void download() throws IOException {
				if(cancel) {
					abort();
				}
				if(updateList.size() == 0) return;
				// Downloads fill the range 10 to 70. For example, 4 files give inc 15 and bars of
				// 10, 25, 40 and 55; 7 files give inc 8 because of integer division.
				int inc = 60 / updateList.size();
				int value = 10;
				for (File file : updateList) {
					if(cancel) {
						abort();
					}
					updateProgressBar(value, "Lade herunter: " + file.getName());
					Updater.downloadFile(file.getName(), workingFolder);
					value = value + inc;
				}
			}

			private void install() throws IOException {
				if(cancel) {
					abort();
				}
				// Cancelling stops here: the button is disabled, and the install loop does not
				// poll the flag.
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						cancelButton.setEnabled(false);
					}
				});
				int value = 70;
				// Installs fill the range 70 to 100. For example, 4 files step by 7, giving 70,
				// 77, 84 and 91; an empty list gives 0 so there is no division by zero.
				int inc = updateList.isEmpty() ? 0 : 30 / updateList.size();
				for (File file : updateList) {
					updateProgressBar(value, "Installiere: " + file.getName());
					Updater.copyFile(file.getName(), workingFolder);
					value = value + inc;
				}
				// update version number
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
	
	/**
	 * Ends the whole JVM with status -1, not just this dialog.
	 */
	private void abort() {
		System.exit(-1);
	}
	
	private void updateProgressBar(final int value, final String text) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				progressBar.setString(text);
				progressBar.setValue(value);
			}
		});
	}

	/**
	 * Centers over the owner, or over the screen when there is none. For example, a 450-wide
	 * dialog on a 1920-wide screen gets x = (1920 - 450) / 2 = 735.
	 */
	private void centerDialog() {
		Toolkit tk = Toolkit.getDefaultToolkit();
		Dimension size;
		Point location;
		if (this.getOwner() == null) {
			size = tk.getScreenSize();
			location = new Point(0, 0);

		} else {
			size = this.getOwner().getSize();
			location = this.getOwner().getLocation();
		}
		setLocation((size.width - getWidth()) / 2 + location.x, (size.height - getHeight()) / 2 + location.y);
	}
}
