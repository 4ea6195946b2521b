/*
 * Draws each entry of a language combo box by copying the text and icon of the JLabel the entry
 * holds onto one shared label, coloured with the list's selection colours or its plain colours.
 */
package de.cyvevel.skatupdater;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * Zeigt die Sprachen der ComboBox mit ihrem Text und ihrer Flagge an.
 */
public class ComboBoxRenderer extends JLabel implements ListCellRenderer<JLabel> {

	private static final long serialVersionUID = 4087145298410569723L;

	public ComboBoxRenderer() {
		setOpaque(true);
	}

	@Override
	public Component getListCellRendererComponent(JList<? extends JLabel> list, JLabel value, int index,
			boolean isSelected, boolean cellHasFocus) {
		if (isSelected) {
			setBackground(list.getSelectionBackground());
			setForeground(list.getSelectionForeground());
		} else {
			setBackground(list.getBackground());
			setForeground(list.getForeground());
		}
		setText(value.getText());
		setIcon(value.getIcon());
		// The same label is returned for every cell, so each call must set the colours, text and
		// icon anew or an earlier cell's values would show.
		return this;
	}
}
