/*
 * Shows an on-screen keyboard in a Swing panel and writes its keys into a text component. The keys
 * come from a KeyboardLayout. applyCurrentKeyboardLayout turns each row of KeyboardKeys in the
 * layout's current keyboard into buttons on a GridBagLayout. Each button gets a
 * KeyboardKeyAdapter, which passes virtual key events to KeyboardKey.doAction along with the text
 * component held at that moment. The keys and adapters share the modifier state, caps lock and the
 * shift/alt/altgr button models. Any change to currentKeyboard must be followed by
 * applyCurrentKeyboardLayout.
 */
package de.t68.utils.keyboard;

import de.t68.utils.keyboard.event.ImeKeyEvent;
import de.t68.utils.keyboard.event.VirtualKeyAdapter;
import de.t68.utils.keyboard.event.VirtualKeyEvent;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FocusTraversalPolicy;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentListener;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.FocusManager;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeListener;
import javax.swing.text.JTextComponent;

/**
 * <p>Dies ist ein Tastatur-Panel.
 *
 * <p>Generiert wird es mit einem KeyboardLayout. Das KeyboardLayout enth&auml;lt eine Liste von ein oder
 * <p>mehreren Layouts, von denen das aktuelle angezeigt wird.
 *
 */
public class VKeyboard extends JPanel {
	private static final long serialVersionUID = 1667492462786371203L;

	/**
	 * Das Fenster in dem unter anderem geschrieben werden kann
	 */
	public void setTextField(JTextComponent textField) {
		this.textField = textField;
	}

	/**
	 * Das eigentliche Tastaturpanel
	 *
	 */
	public JPanel getKeyPanel() {
		return keyPanel;
	}


	/**
	 * Momentaner Zustand der Shift-Tasten *
	 */
	KeyboardModifier modifier = KeyboardModifier.normal;

	/**
	 * Capslock
	 */
	protected boolean capsLock = false;

	/*
	 * Das Layout aus dem es gebildet wurde.
	 */
	KeyboardLayout keyboardLayout;

	/**
	 * Schriftgr&ouml;sse der Buchstaben in den Keys
	 */
	protected int keyFontSize = 18;

	/**
	 * Das Tastatur-Panel
	 */

	JPanel keyPanel = new JPanel();

	/**
	 * Das Clientfenster
	 */
	JTextComponent textField = new JTextField(40);

	/**
	 * F&uuml;r die Button-Gruppen
	 */
	ButtonGroup group = null;

	/*
	 * Die selektierten Modelle
	 */

	private ButtonModel shiftModel = null;

	/**
	 * Altkey
	 */
	private ButtonModel altModel;
	/**
	 * Altgrkey
	 */
	private ButtonModel altgrModel;

	/**
	 * Den KeyboardKeyAdapter dazu.
	 */
	public class KeyboardKeyAdapter extends VirtualKeyAdapter {
		/**
		 * Der KeyboardKey
		 */
		final private KeyboardKey kk;

		public KeyboardKeyAdapter(final KeyboardKey kk) {
			this.kk = kk;
		}

		/**
		 * Hier landet alles Keyzeugs, das als Key-Input interpretiert werden
		 * markiert ist.
		 */
		@Override
		public void keyTyped(final VirtualKeyEvent e) {
			// After the key's action runs, shift, alt and altgr are deselected, so a latched
			// modifier affects only one typed key.
			kk.doAction(textField, VKeyboard.this, e.getID());
			switchOffModifier();
			// Tab and Enter may have moved focus on purpose, so focus goes back to the text field
			// only for other keys.
			if (e.getKeyCode() != KeyEvent.VK_TAB
					&& e.getKeyCode() != KeyEvent.VK_ENTER) {
				textField.requestFocus();
			}

		}

		/**
		 * Hier landet alles Keyzeugs, das als 'Funktion' markiert ist.
		 */
		@Override
		public void keyPressed(final VirtualKeyEvent e) {
			// A pressed Shift button is marked selected so it stays latched until
			// switchOffModifier clears it. The cast assumes the event source is a button.
			if (KeyEvent.VK_SHIFT == e.getKeyCode()) {
				AbstractButton pressedButton = (AbstractButton) e.getSource();
				if (pressedButton != null)
					pressedButton.getModel().setSelected(true);
			}

			// Tab and Enter first try to move focus through the traversal policy of the text
			// field's focus cycle root, going backwards when shift is active. Any exception, such
			// as from a null root, falls through to normal key handling.
			if (e.getKeyCode() == KeyEvent.VK_TAB
					|| e.getKeyCode() == KeyEvent.VK_ENTER) {
				try {
					// den root-Ancestor holen
					final Container ancestor = textField
							.getFocusCycleRootAncestor();
					if (ancestor.isFocusTraversalPolicySet()) {
						final FocusTraversalPolicy policy = ancestor
								.getFocusTraversalPolicy();
						Component focusOwner = FocusManager
								.getCurrentManager().getFocusOwner();
						// With no current focus owner, the text field is the starting point for
						// traversal.
						if (focusOwner == null)
							focusOwner = textField;
						final Component nextComponent;
						if (modifier == KeyboardModifier.shift)
							nextComponent = policy.getComponentBefore(ancestor,
									focusOwner);
						else
							nextComponent = policy.getComponentAfter(ancestor,
									focusOwner);
						// When the policy returns the same component, for example in a
						// one-component cycle, the key's own action runs instead of a focus move.
						if (nextComponent != focusOwner)
							nextComponent.requestFocus();
						else
							kk.doAction(textField, VKeyboard.this, e.getID());
						// done
						return;
					}
				} catch (final Exception e1) {
					// Fokuswechsel nicht m&ouml;glich, normal weiter
				}
			}
			// Only keys without a character run their action on press; character keys act in
			// keyTyped.
			if (e.getKeyChar() == KeyEvent.CHAR_UNDEFINED) {
				// Ein 'Action-Zeichen'
				kk.doAction(textField, VKeyboard.this, e.getID());
			}
			if (e.getKeyCode() != KeyEvent.VK_TAB
					&& e.getKeyCode() != KeyEvent.VK_ENTER) {
				textField.requestFocus();
			}
		}

		@Override
		public void keyReleased(final VirtualKeyEvent e) {
			// Action keys also get the release, so doAction sees both the press and the release
			// event id.
			if (e.getKeyChar() == KeyEvent.CHAR_UNDEFINED) {
				// Ein 'Action-Zeichen'
				kk.doAction(textField, VKeyboard.this, e.getID());
			}
			if (e.getKeyCode() != KeyEvent.VK_TAB
					&& e.getKeyCode() != KeyEvent.VK_ENTER) {
				textField.requestFocus();
			}

		}

		@Override
		public void imeKeyActivated(final ImeKeyEvent e) {
			// The IME string names a keyboard in the layout; a negative index means there is no
			// such keyboard and nothing changes.
			int keyboardIndex = 0;
			if ((keyboardIndex = keyboardLayout.getNumberByKeyboardID(e
					.getImeString())) >= 0) {
				if (keyboardLayout.currentKeyboard != keyboardIndex) {
					// cleanUp walks the current keyboard's keys, so it must run before
					// currentKeyboard changes, or it would strip the wrong buttons.
					cleanUp();
					keyboardLayout.currentKeyboard = keyboardIndex;
					applyCurrentKeyboardLayout();
				}
			}
			textField.requestFocus();
		}

	}

	/**
	 * Konstruktor.
	 *
	 */
	public VKeyboard(final BorderLayout layout) {
		// Only sets the panel layout: keyboardLayout stays null and the default text field is not
		// added. setKeyboardLayout must be called before any method that reads the layout.
		super(layout);

	}
	public VKeyboard(final KeyboardLayout layout) {
		this(layout, 18);
	}

	/**
	 * Konstruktor.
	 *
	 * @param layout
	 *            Welches KeyboardLayout angezeigt werden soll.
	 * @param keyFontSize
	 *            Schriftgr&ouml;sse der Buchstaben in den Keys
	 */
	public VKeyboard(final KeyboardLayout layout, final int keyFontSize) {
		super(new BorderLayout());
		this.keyFontSize = keyFontSize;
		// The text field font is 24 points, derived from the panel font, and does not depend on
		// keyFontSize.
		textField.setFont(getFont().deriveFont(24f));
		add(textField, BorderLayout.NORTH);
		add(keyPanel, BorderLayout.CENTER);
		// Runs last because it fills keyPanel, which must already be in place.
		setKeyboardLayout(layout);
	}

	public VKeyboard(final KeyboardLayout layout, final int keyFontSize,
			final JTextComponent destClone) {
		this(layout, keyFontSize);
		// The default field is removed and the caller's component is not added here. The adapters
		// read textField when an event arrives, so keys built earlier also write into the new
		// component.
		remove(textField);
		textField = destClone;

	}

	/**
	 * Konstruktor.
	 *
	 * @param layout
	 *            Welches KeyboardLayout angezeigt werden soll.
	 * @param destClone
	 *            Das Clientfenster
	 */
	public VKeyboard(final KeyboardLayout layout,
			final JTextComponent destClone) {
		this(layout, 18, destClone);
	}

	@Override
	public void setFont(final Font font) {
		super.setFont(font);
		// The null check covers calls made while the superclass constructor runs, before the field
		// initializer has created the text field.
		if (textField != null) {
			textField.setFont(font);
		}
	}

	/**
	 * Layout &auml;ndern
	 * @param layout
	 */
	public void setKeyboardLayout(final KeyboardLayout layout) {
		keyboardLayout = layout;
		applyCurrentKeyboardLayout();
	}

	/**
	 * Shift, Alt und Altgr ausschalten
	 */
	protected void switchOffModifier() {
		if (shiftModel != null) {
			shiftModel.setSelected(false);
		}
		if (altModel != null) {
			altModel.setSelected(false);
		}
		if (altgrModel != null) {
			altgrModel.setSelected(false);
		}
	}

	/**
	 * Aufl&ouml;sen und Visualisieren
	 */
	public void applyCurrentKeyboardLayout() {
		// The panel is rebuilt from nothing. Old buttons keep their listeners unless cleanUp ran
		// first.
		keyPanel.removeAll();
		keyPanel.setLayout(new GridBagLayout());
		final GridBagConstraints gc = new GridBagConstraints();
		gc.weightx = 1;
		gc.weighty = 1;
		gc.gridx = 0;
		gc.gridy = 0;
		gc.fill = GridBagConstraints.BOTH;
		gc.insets = new Insets(2, 2, 2, 2);
		/* Schleifen durch die Tastatur-Belegung */
		for (final LinkedList<KeyboardKey> row : keyboardLayout
				.get(keyboardLayout.currentKeyboard)) {
			gc.gridx = 0;
			for (final KeyboardKey kk : row) {
				// gridx moves on by each key's width. For example, keys of width 1, 2 and 1 take
				// column 0, columns 1–2 and column 3.
				gc.gridwidth = kk.getKeyWidth();
				// Zeug generieren
				kk.setKeyFontSize(keyFontSize);
				final AbstractButton button = kk
						.getComponent(new KeyboardKeyAdapter(kk), this);
				// Buttons whose text is the ID of a keyboard in the layout are keyboard switches
				// and go into one ButtonGroup, so only one of them is selected at a time.
				if (button.getText() != ""
						&& keyboardLayout.getNumberByKeyboardID(button.getText()) >= 0)
					addButtonToGroup(button);
				// Buttons that cannot take focus leave the focus on the text field when clicked.
				button.setFocusable(false);
				// Zeug ausgeben
				keyPanel.add(button, gc);
				gc.gridx += kk.getKeyWidth();
			}
			gc.gridy++;
		}
		// Ausgangszustand
		setModifier(KeyboardModifier.normal);
		// Selects the switch button whose text equals the current keyboard's ID. Every child of
		// keyPanel is treated as an AbstractButton.
		if (keyboardLayout.keyboardID.size() > 0)
		for (Component comp : keyPanel.getComponents()) {
			AbstractButton btn = (AbstractButton) comp;
			if (btn != null
					&& btn.getText().equals(
							keyboardLayout.keyboardID
									.get(keyboardLayout.currentKeyboard)))
				btn.setSelected(true);
		}
		// Children were removed and added on a panel that may already be showing, so layout and
		// painting must be redone.
		keyPanel.revalidate();
		keyPanel.repaint();
	}

	/**
	 * Bevor man das VKeyboard wegschmei&szlig;t, sollte man es aufr&auml;men,
	 * um alle evtl. gesetzten Listener zu entfernen!
	 */
	public void cleanUp() {
		for (final LinkedList<KeyboardKey> row : keyboardLayout
				.get(keyboardLayout.currentKeyboard)) {
			for (final KeyboardKey kk : row) {
				// Only keys of the current keyboard that still have a button are stripped. Setting
				// the button to null makes setModifier skip them later.
				if (kk.keyboardButton != null) {
					for (KeyListener k : kk.keyboardButton.getKeyListeners())
						kk.keyboardButton.removeKeyListener(k);
					for (ActionListener k : kk.keyboardButton.getActionListeners())
						kk.keyboardButton.removeActionListener(k);
					for (ItemListener k : kk.keyboardButton.getItemListeners())
						kk.keyboardButton.removeItemListener(k);
					for (ChangeListener k : kk.keyboardButton.getChangeListeners())
						kk.keyboardButton.removeChangeListener(k);
					for (ComponentListener k : kk.keyboardButton.getComponentListeners())
						kk.keyboardButton.removeComponentListener(k);
					kk.keyboardButton = null;
				}
			}
		}
	}

	/**
	 * Testprogramm: zeigt ein Keyboard mit Auswahl des Layouts.
	 */
	public static void main(final String[] args) throws Exception {
		// Nimbus
		try {
			// If Nimbus cannot be loaded, the error is printed and the default look and feel
			// stays.
			UIManager
			.setLookAndFeel("javax.swing.plaf.nimbus.NimbusLookAndFeel");
		} catch (final Exception ex) {
			ex.printStackTrace();
		}
		final JFrame frame = new JFrame("Keyboard-Test");
		final LanguageMap lm = LanguageMap.getInstance();
		final VKeyboard keyboard = new VKeyboard(
				lm.getKeyboardLayoutForLocale("zh", "TW"), 18);
		final JPanel panel = new JPanel(new BorderLayout());
		panel.add(keyboard, BorderLayout.CENTER);
		// Das Combo-Feld
		final TreeSet<KeyboardLayout> set = new TreeSet<KeyboardLayout>(
				new Comparator<KeyboardLayout>() {
					@Override
					public int compare(final KeyboardLayout o1,
							final KeyboardLayout o2) {
						return o1.toString().compareTo(o2.toString());
					}
				});
		set.addAll(lm.values());
		final Vector<KeyboardLayout> items = new Vector<KeyboardLayout>(set);
		final JComboBox<KeyboardLayout> combo = new JComboBox<KeyboardLayout>(items);
		combo.setSelectedItem(lm.getKeyboardLayoutForCurrentLocale());
		combo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				// The rebuild is deferred until the combo box has finished handling its event.
				// pack then resizes the frame to the new keyboard.
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						keyboard.setKeyboardLayout((KeyboardLayout) combo
								.getSelectedItem());
						frame.pack();
					}
				});
			}
		});
		panel.add(combo, BorderLayout.SOUTH);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.getContentPane().add(panel);
		frame.pack();
		frame.setLocationByPlatform(true);
		frame.setVisible(true);

	}

	public void addButtonToGroup(final AbstractButton button) {
		// The first button of a new group is selected. The group is never recreated, so buttons
		// from earlier rebuilds stay in it.
		if (group == null) {
			group = new ButtonGroup();
			group.add(button);
			button.setSelected(true);
		} else {
			group.add(button);
		}
	}

	/**
	 * Momentaner Zustand der Shift-Tasten
	 *
	 */
	public KeyboardModifier getModifier() {
		return modifier;
	}

	/**
	 * Setzen des aktuellen Shift-Zustands f&uuml;r die Tastaturkeys
	 *
	 * @param modifier
	 *            Einer der KeyboardModifier Modi.
	 */
	public void setModifier(final KeyboardModifier modifier) {
		// Falls keine &Auml;nderung, raus
		if (this.modifier.equals(modifier))
			return;
		// For each key with a button and a non-null alt label, the new modifier is applied. isNull
		// is cleared when that modifier has content on the key: normal always does, alt needs a
		// non-empty alt label, altshift needs altshiftKey, and shift needs a non-empty shiftKey.
		// For example, switching to shift on a keyboard with no shift characters falls back to
		// normal. The recursion ends because normal equals itself and returns at once.
		this.modifier = modifier;
		// Einstellen
		boolean isNull = true;
		for (final LinkedList<KeyboardKey> row : keyboardLayout
				.get(keyboardLayout.currentKeyboard)) {
			for (final KeyboardKey kk : row) {
				if (kk.keyboardButton != null) {
					if (kk.keyboardButton.getALabel() != null) {
						// Wenn ein nicht-null gefunden wird, oder verschieden
						// von ''
						if (modifier.name().equals("normal")
								|| modifier.name().equals("alt")
										&& (!kk.keyboardButton.getALabel().equals(""))
								|| modifier.name().equals("altshift")
										&& kk.altshiftKey != ""
								|| modifier.name().equals("shift")
										&& !(kk.shiftKey == "" || kk.shiftKey == null))
							// nicht null
							isNull = false;
						kk.setKeyboardModifier(modifier);
					}
				}
			}
		}
		// Kein Modifier gefunden. Wieder auf NORMAL
		if (isNull)
			setModifier(KeyboardModifier.normal);

	}

	public boolean isCapsLock() {
		return capsLock;
	}

	public void setCapsLock(final boolean capsLock) {
		this.capsLock = capsLock;
		// Caps lock maps onto the shift modifier, and turning it off returns to normal.
		setModifier(isCapsLock() ? KeyboardModifier.shift : KeyboardModifier.normal);
	}

	public int getKeyFontSize() {
		return keyFontSize;
	}

	public void setKeyFontSize(int keyFontSize) {
		// The new size only reaches the keys on the next applyCurrentKeyboardLayout.
		this.keyFontSize = keyFontSize;
	}

	public ButtonModel getShiftModel() {
		return shiftModel;
	}

	public void setShiftModel(final ButtonModel shiftModel) {
		this.shiftModel = shiftModel;
	}

	public ButtonModel getAltModel() {
		return altModel;
	}

	public void setAltModel(ButtonModel altModel) {
		this.altModel = altModel;
	}

	public ButtonModel getAltgrModel() {
		return altgrModel;
	}

	public void setAltgrModel(ButtonModel altgrModel) {
		this.altgrModel = altgrModel;
	}

	public void selectKeyboardLayout(SpecialKey specialKey) {
		// The special key's textToShow must name a keyboard in the layout, because the index is
		// stored as it is, without a range check.
		int keyboardIndex = keyboardLayout.getNumberByKeyboardID(specialKey.textToShow);
		if (keyboardLayout.currentKeyboard != keyboardIndex) {
			keyboardLayout.currentKeyboard = keyboardIndex;
			applyCurrentKeyboardLayout();
		}

	}


}
