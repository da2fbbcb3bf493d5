/*
 * Shows a text area above a virtual keyboard whose layout can be switched with a combo box. It
 * starts with the layout that LanguageMap gives for locale "th"/"TH". The combo lists the map's
 * keys, and choosing one looks up that key's layout and hands it to the same VKeyboard.
 */
package de.t68.utils.keyboard.test;

import de.t68.utils.keyboard.KeyboardLayout;
import de.t68.utils.keyboard.LanguageMap;
import de.t68.utils.keyboard.VKeyboard;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.text.JTextComponent;

public class NeuerTest {

	public static void main(String[] args) {
		showVirtualKeyboard();
	}
	
	private static void showVirtualKeyboard() {

		JFrame f = new JFrame();
		JPanel p = new JPanel(new BorderLayout());
		JTextComponent tb = new JTextArea(10, 80);
		
		final Font font = new Font("Lucida", Font.PLAIN, 20);

		tb.setFont(font);
		tb.setPreferredSize(new Dimension(20, 200));
		f.getContentPane().setLayout(new BorderLayout());
		f.getContentPane().add(p, BorderLayout.CENTER);

		LanguageMap map = LanguageMap.getInstance();
		KeyboardLayout layout = map.getKeyboardLayoutForLocale("th", "TH");
		VKeyboard v = new VKeyboard(layout, tb);

		JPanel panel = new JPanel(new BorderLayout());
		panel.add(v.getKeyPanel(), BorderLayout.CENTER);

		final JComboBox<String> comboBox = new JComboBox<>(new Vector(map.keySet()));
		// A non-focusable combo box cannot take keyboard focus, so clicking it does not pull focus
		// away from the text area.
		comboBox.setFocusable(false);
		JPanel boxPanel = new JPanel(new FlowLayout());
		boxPanel.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 20));
		boxPanel.add(comboBox);
		panel.add(boxPanel, BorderLayout.NORTH);
		// The combo shows the first locale string of the starting layout. This is set before the
		// listener is added, so it does not trigger a layout change.
		comboBox.setSelectedItem(layout.getLocaleString().get(0));
		
		comboBox.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				Object item = comboBox.getSelectedItem();
				if (item instanceof String) {
					KeyboardLayout keyboardLayout = map.get(item);
					// Keys without a layout are ignored, so the keyboard keeps its current layout.
					if (keyboardLayout != null)
						v.setKeyboardLayout(keyboardLayout);
				}
			}
		});

		p.add(tb, BorderLayout.NORTH);
		p.add(panel, BorderLayout.CENTER);

		f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		f.pack();
		f.setVisible(true);
	}

}
