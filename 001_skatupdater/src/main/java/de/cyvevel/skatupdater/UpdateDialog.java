/*
 * Shows the update offer in an undecorated window: an HTML changelog, a language chooser, an info
 * line with the target version, and install and cancel buttons. The language field is shared by
 * the combo box listener, the install-label refresh and update, which hands it to the modal
 * DownloadDialog when install is pressed. A background thread started at the end of the
 * constructor sums the sizes of out-of-date files, then posts a relabel of the install button to
 * the event thread. Cancel ends the process with status 0.
 */
package de.cyvevel.skatupdater;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Point;
import java.awt.SplashScreen;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

/**
 * Dialog, der die Änderungen anzeigt und das Update anbietet. 
 */
public class UpdateDialog extends JFrame {

	private static final long serialVersionUID = -3346845115283024562L;

	private JPanel contentPane;
	private String language;
	private JLabel infoLabel;

	/**
	 * The order must match the combo box items added below. The listener maps the selected index
	 * straight into this array, so index 2 gives PL.
	 */
	private static final String[] LANGUAGE = { "DE", "EN", "PL", "ES" };
	private static final Color BACKGROUND_COLOR = new Color(11, 72, 107);
	private static final Color SELECTED_COLOR = new Color(1, 132, 132);

	/**
	 * Written by the size thread and read by updateOkButtonText. It stays 0 until that thread
	 * finishes, or for good if the thread fails, so an early language change shows "(0 KB)".
	 */
	private long updateSize = 0;
	private JButton installButton;

	/**
	 * 
	 * @param lang Sprache
	 * @param whatsnew Veränderungsverlauf
	 * @param version Version, auf die aktualisert werden soll
	 * @param args Parameter, die später an die Anwendung (SkatOnline) weitergereicht werden sollen
	 */
	public UpdateDialog(String lang, String whatsnew, String version, final String[] args) {
		// Fenster initialisieren
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setSize(550, 650);
		setUndecorated(true);

		// Any failure while loading the six sizes, such as a missing resource, falls back to the
		// single 32-pixel icon.
		try {
			List<Image> icons = new ArrayList<>(6);
			Image icon = new ImageIcon(UpdateDialog.class.getResource("title16.png")).getImage();
			icons.add(icon);
			icon = new ImageIcon(UpdateDialog.class.getResource("title32.png")).getImage();
			icons.add(icon);
			icon = new ImageIcon(UpdateDialog.class.getResource("title48.png")).getImage();
			icons.add(icon);
			icon = new ImageIcon(UpdateDialog.class.getResource("title64.png")).getImage();
			icons.add(icon);
			icon = new ImageIcon(UpdateDialog.class.getResource("title128.png")).getImage();
			icons.add(icon);
			icon = new ImageIcon(UpdateDialog.class.getResource("title256.png")).getImage();
			icons.add(icon);

			setIconImages(icons);
		} catch (Throwable t) {
			setIconImage(new ImageIcon(UpdateDialog.class.getResource("title32.png")).getImage());
		}

		// Runs after setSize so the real width and height are used. A frame has no owner here, so
		// it is centered on the screen: on 1920x1080 a 550x650 window lands at (685, 215).
		centerDialog();

		language = lang;

		// ---------------------------------------
		// Fenster-Elemente hinzufügen
		// ---------------------------------------
		contentPane = new JPanel();
		contentPane.setBackground(BACKGROUND_COLOR);
		contentPane.setBorder(new EmptyBorder(2, 2, 2, 2));
		contentPane.setLayout(new BorderLayout(0, 0));
		setContentPane(contentPane);

		JPanel buttonPanel = new JPanel();
		buttonPanel.setOpaque(false);
		buttonPanel.setPreferredSize(new Dimension(550, 150));
		buttonPanel.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Color.white));
		contentPane.add(buttonPanel, BorderLayout.SOUTH);

		JPanel installButtonPanel = new JPanel();
		installButtonPanel.setBackground(BACKGROUND_COLOR);
		installButtonPanel.setLayout(new GridLayout(0, 1, 0, 0));
		installButton = new JButton(Updater.TEXTE.get("INSTALL_" + lang));
		installButton.setVerticalTextPosition(SwingConstants.BOTTOM);
		installButton.setHorizontalTextPosition(SwingConstants.CENTER);
		installButton.setIcon(new ImageIcon(UpdateDialog.class.getResource("/de/cyvevel/skatupdater/install.png")));
		// Hover recolors the surrounding panel rather than the button, because the button paints
		// no content area and stays transparent.
		installButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent e) {
				installButtonPanel.setBackground(SELECTED_COLOR);
			}

			@Override
			public void mouseExited(MouseEvent e) {
				installButtonPanel.setBackground(BACKGROUND_COLOR);
			}
		});
		installButton.setFont(
				installButton.getFont().deriveFont(installButton.getFont().getStyle() | Font.BOLD, 20));
		installButton.setContentAreaFilled(false);
		installButton.setBorderPainted(false);
		installButton.setForeground(Color.WHITE);
		installButton.setOpaque(false);
		installButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		installButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				update(args);
			}
		});
		buttonPanel.setLayout(new GridLayout(0, 2, 0, 0));
		installButtonPanel.add(installButton);
		buttonPanel.add(installButtonPanel);

		JPanel cancelButtonPanel = new JPanel();
		cancelButtonPanel.setBackground(BACKGROUND_COLOR);
		cancelButtonPanel.setLayout(new GridLayout(0, 1, 0, 0));

		final JButton cancelButton = new JButton(Updater.TEXTE.get("CANCEL_" + lang));
		cancelButton.setHorizontalTextPosition(SwingConstants.CENTER);
		cancelButton.setVerticalTextPosition(SwingConstants.BOTTOM);
		cancelButton.setIcon(new ImageIcon(UpdateDialog.class.getResource("/de/cyvevel/skatupdater/exit.png")));
		cancelButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent e) {
				cancelButtonPanel.setBackground(SELECTED_COLOR);
			}

			@Override
			public void mouseExited(MouseEvent e) {
				cancelButtonPanel.setBackground(BACKGROUND_COLOR);
			}
		});
		cancelButton.setBorder(new MatteBorder(0, 1, 0, 0, Color.WHITE));
		cancelButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		cancelButton.setContentAreaFilled(false);
		cancelButton.setFont(
				cancelButton.getFont().deriveFont(cancelButton.getFont().getStyle() | Font.BOLD, 20));
		cancelButton.setForeground(Color.WHITE);
		cancelButton.setOpaque(false);
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Exits with status 0, unlike the error paths in the download dialog, which use
				// -1.
				System.exit(0);
			}
		});
		cancelButtonPanel.add(cancelButton);
		buttonPanel.add(cancelButtonPanel);

		JScrollPane scrollPane = new JScrollPane();
		scrollPane.setBackground(BACKGROUND_COLOR);
		contentPane.add(scrollPane, BorderLayout.CENTER);

		// ---------------------------
		// Hier wird die Historie angezeigt
		final JEditorPane editorPane = new JEditorPane();
		editorPane.setContentType("text/html");
		editorPane.setText(whatsnew);
		// Scrolls to the HTML anchor whose name equals the language code. The combo box listener
		// uses the same key later.
		editorPane.scrollToReference(lang);

		scrollPane.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
		editorPane.setBorder(null);
		editorPane.setEditable(false);
		scrollPane.setViewportView(editorPane);

		// --------------------------------
		// Header des Changelogs.
		// --------------------------------
		JPanel headerPanel = new JPanel();
		headerPanel.setBorder(new MatteBorder(0, 0, 1, 0, Color.WHITE));
		headerPanel.setOpaque(false);
		contentPane.add(headerPanel, BorderLayout.NORTH);
		headerPanel.setLayout(new BorderLayout(0, 0));

		JLabel headerLabel = new JLabel("");
		headerPanel.add(headerLabel, BorderLayout.NORTH);
		headerLabel.setHorizontalAlignment(SwingConstants.CENTER);
		headerLabel.setBackground(new Color(232, 232, 232));
		headerLabel.setOpaque(true);
		headerLabel.setIcon(new ImageIcon(UpdateDialog.class.getResource("/de/cyvevel/skatupdater/skat-online-logo.png")));

		JPanel infoPanel = new JPanel();
		infoPanel.setBorder(new EmptyBorder(3, 3, 3, 3));
		infoPanel.setOpaque(false);
		headerPanel.add(infoPanel, BorderLayout.SOUTH);
		infoPanel.setLayout(new BorderLayout(5, 0));

		// Items are JLabels drawn by ComboBoxRenderer. The loop below preselects the entry for
		// lang before the listener is attached, so the preselection calls no listener. If lang
		// matches none of the codes, the first item added, German, stays selected while language
		// keeps lang.
		final JComboBox<JLabel> comboBox = new JComboBox<>();
		comboBox.setOpaque(false);
		comboBox.setRenderer(new ComboBoxRenderer());
		comboBox.addItem(new JLabel("Deutsch", new ImageIcon(UpdateDialog.class.getResource("/de/cyvevel/skatupdater/de.png")),
				SwingConstants.LEFT));
		comboBox.addItem(new JLabel("English", new ImageIcon(UpdateDialog.class.getResource("/de/cyvevel/skatupdater/en.png")),
				SwingConstants.LEFT));
		comboBox.addItem(new JLabel("Polnish", new ImageIcon(UpdateDialog.class.getResource("/de/cyvevel/skatupdater/pl.png")),
				SwingConstants.LEFT));
		comboBox.addItem(new JLabel("Español", new ImageIcon(UpdateDialog.class.getResource("/de/cyvevel/skatupdater/es.png")),
				SwingConstants.LEFT));

		// Vorausgewählte Sprache aus den Herunterladbaren Sprachen suchen
		for (int i = 0; i < LANGUAGE.length; i++) {
			if (lang != null && lang.equals(LANGUAGE[i])) {
				comboBox.setSelectedIndex(i);
				break;
			}
		}
		infoPanel.add(comboBox, BorderLayout.WEST);

		infoLabel = new JLabel(Updater.TEXTE.get("INFO_" + lang) + version);
		infoLabel.setFont(infoLabel.getFont().deriveFont(infoLabel.getFont().getStyle() | Font.BOLD, 14));
		infoLabel.setForeground(Color.WHITE);
		infoPanel.add(infoLabel, BorderLayout.CENTER);
		
		// Listener für die ComboBox
		comboBox.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				language = LANGUAGE[comboBox.getSelectedIndex()];

				editorPane.scrollToReference(language);
				updateOkButtonText();

				// Button Text updaten
				String cancelText = Updater.TEXTE.get("CANCEL_" + language.toUpperCase());
				if (cancelText != null) {
					cancelButton.setText(cancelText);
				}
				infoLabel.setText(Updater.TEXTE.get("INFO_" + language.toUpperCase()) + version);
			}
		});

		// Die Größe der Updates ermitteln, sobald der Button existiert
		new Thread() {
			// Computes the download size off the EDT because it reads the file list and checksums.
			@Override
			public void run() {
				// An IOException, for example from a list entry outside the program folder, is
				// only printed. The install button then keeps its plain label until the language
				// changes.
				try {
					updateSize = getFileSize();
					if (installButton != null) {
						// The relabel is posted to the event thread because Swing components are
						// not to be changed from this worker.
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								updateOkButtonText();
							}
						});
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	/**
	 * Dialog anzeigen. 
	 */
	@Override
	public void setVisible(boolean visible) {
		// Runs on every call, including the hide issued by DownloadDialog. Each time it also
		// closes a still-open splash screen and brings the frame forward.
		super.setVisible(visible);

		SplashScreen sp = SplashScreen.getSplashScreen();
		if (sp != null) {
			sp.close();
		}

		toFront();
	}

	/**
	 * Aktualisiert die OK-Schaltfläche, um die Größe des herunterzuladendem Updates anzuzeigen. 
	 */
	protected void updateOkButtonText() {
		// Sizes above 1 MiB show in MB, anything else in KB, with at most one decimal in the
		// default locale. For example, 2,621,440 bytes gives 2.5 MB and 512,000 gives 500 KB.
		// Exactly 1,048,576 gives 1,024 KB, because the test is strict.
		NumberFormat nf = NumberFormat.getNumberInstance();
		nf.setMaximumFractionDigits(1);

		String number = nf.format(updateSize / 1024.0);
		String size = "KB";
		if (updateSize > 1024 * 1024) {
			number = nf.format(updateSize / 1024.0 / 1024.0);
			size = "MB";
		}

		String okText = Updater.TEXTE.get("INSTALL_" + language.toUpperCase());
		okText += " (" + number + " " + size + ")";
		if (okText != null) {
			installButton.setText(okText);
		}
	}

	/**
	 * Weiter zum Update-Dialog. 
	 * 
	 * @param args
	 */
	protected void update(String[] args) {
		// Passes the currently selected language, not the one the frame was built with. Because
		// the dialog is modal, this call blocks on the event thread until the dialog is disposed.
		DownloadDialog downloadDialog = new DownloadDialog(this, language, args);
		downloadDialog.setVisible(true);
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

		setLocation((size.width - getWidth()) / 2 + location.x, (size.height - getHeight()) / 2 + location.y);
	}

	/**
	 * Zusammenstellen der Files, die aktualisiert werden. 
	 * @return
	 * @throws IOException
	 */
	private long getFileSize() throws IOException {
		// Uses the same folder check and selection rule as the download step: checksum null or
		// unequal to the stored value. The shown size therefore covers the files that step would
		// select at that moment.
		long result = 0;
		List<String> fileList = Updater.getFileList();
		for (String fileString : fileList) {
			File file = new File(Updater.getProgramFolder(), fileString);
			if (!isInsideFolder(Updater.getProgramFolder(), file)) {
				throw new IOException("Ungültiger Dateiname in der Update-Liste: " + fileString);
			}
			String checksum = Updater.getChecksum(file);
			String storedChecksum = Updater.getFileData(fileString + ".checksum");
			if (checksum == null || !checksum.equals(storedChecksum)) {
				result += Updater.getSize(fileString);
			}
		}
		return result;
	}

	/**
	 * Same check as in DownloadDialog: the trailing separator keeps /opt/app2 from passing as
	 * inside /opt/app.
	 */
	private static boolean isInsideFolder(File folder, File file) throws IOException {
		String base = folder.getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base += File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}
}
