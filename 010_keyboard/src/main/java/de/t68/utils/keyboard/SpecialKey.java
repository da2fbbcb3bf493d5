/*
 * Models the non-character keys of an on-screen keyboard, such as shift, backspace, arrows and
 * enter, each identified by a command string. getKeyboardKey builds a key with a label and width
 * for each command. getComponent turns the key into a Swing button wired to a VirtualKeyListener;
 * for shift, alt and altgr it shares one button model through the VKeyboard, so every button of
 * that kind shows the same state. doAction then edits a JTextComponent at its caret, or changes
 * the keyboard's modifier and caps-lock state on press and release. getAsElement writes the
 * command and width back to XML.
 */
package de.t68.utils.keyboard;

import de.t68.utils.keyboard.button.KeyboardButton;
import de.t68.utils.keyboard.button.ToggleKeyboardButton;
import de.t68.utils.keyboard.event.VirtualKeyListener;
import de.t68.utils.keyboard.icons.Backspace;
import de.t68.utils.keyboard.icons.Capslock;
import de.t68.utils.keyboard.icons.Enter;
import de.t68.utils.keyboard.icons.Left;
import de.t68.utils.keyboard.icons.Right;
import de.t68.utils.keyboard.icons.Shift;
import de.t68.utils.keyboard.icons.Tab;

import java.awt.Font;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;

import javax.swing.AbstractButton;
import javax.swing.JToggleButton;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;

import org.jdom2.Element;

public class SpecialKey extends KeyboardKey {
	public static final String DELETE = "delete";
	public static final String SPACE = "space";
	// sonstige Special Keys
	public static final String RIGHT = "right";
	public static final String LEFT = "left";
	public static final String ENTER = "enter";
	public static final String IME = "ime";
	public static final String SHIFT = "shift";
	public static final String ALTGR = "altgr";
	public static final String ALT = "alt";
	public static final String CAPSLOCK = "capslock";
	public static final String TAB = "tab";
	/**
	 * Attribute name under which getAsElement stores the command.
	 */
	public static final String Attr_Special = "special";

	/**
	 * Label text; only the ALTGR, ALT, IME and default buttons display it, since the other cases
	 * set an icon instead.
	 */
	String textToShow;

	/**
	 * Item listener attached only to the IME toggle button; it reacts to selection but not
	 * deselection, and passes the enclosing SpecialKey to the keyboard.
	 */
	public class SelectKeyboardLayout implements ItemListener {

		private final VKeyboard keyboard;

		public SelectKeyboardLayout(VKeyboard keyboard) {
			this.keyboard = keyboard;
		}

		@Override
		public void itemStateChanged(ItemEvent e) {

			if (e.getStateChange() == ItemEvent.SELECTED) {
				keyboard.selectKeyboardLayout(SpecialKey.this);
			}

		}

	}

	/**
	 * Kept in its original case: every switch compares key.toLowerCase() against the lowercase
	 * constants, while getAsElement writes the value unchanged.
	 */
	private final String key;
	public static final String BACKSPACE = "backspace";

	/**
	 * 
	 * @return the cmd associated with this key
	 */
	public String getKey() {
		return key;
	}

	/**
	 * Create a Key to show a special key
	 * 
	 * @param key
	 *            the cmd associated with this key
	 * @param textToShow
	 *            the String to show on the Key
	 */
	public SpecialKey(String fontName, String key, String textToShow, int keyWidth) {
		super(fontName);
		// A null key is rejected here because every switch in the class calls key.toLowerCase()
		// without a further check.
		if (key == null) {
			throw new IllegalArgumentException("Parameter key is null!");
		}
		this.key = key;
		this.textToShow = textToShow;
		this.keyWidth = keyWidth;

	}

	/**
	 * get the button to add
	 * 
	 * @param vkListener
	 *            the listener
	 * @return The component
	 */
	@Override
	public AbstractButton getComponent(VirtualKeyListener vkListener, VKeyboard keyboard) {
		KeyboardButton kButton = null;
		ToggleKeyboardButton toggleButton = null;
		AbstractButton button;

		// Each call builds a new button, so a keyboard that calls this for several keys gets
		// separate components.
		switch (key.toLowerCase()) {
		case SHIFT:
			toggleButton = new ToggleKeyboardButton(fontName, keyFontSize, getKeyCode(), getKeyChar());
			toggleButton.setIcon(new Shift(32, 32));
			toggleButton.addVirtualKeyListener(vkListener);
			toggleButton.setName(SHIFT);
			button = toggleButton;
			// Building a shift button clears caps lock as a side effect.
			keyboard.setCapsLock(false);
			// The first shift button built registers its model with the keyboard, and later ones
			// adopt it, so pressing one shift key shows all shift keys pressed; ALTGR and ALT
			// follow the same pattern.
			if (keyboard.getShiftModel() == null) {
				keyboard.setShiftModel(button.getModel());
			} else {
				button.setModel(keyboard.getShiftModel());
			}
			break;

		case CAPSLOCK:
			toggleButton = new ToggleKeyboardButton(fontName, keyFontSize, getKeyCode(), getKeyChar());
			toggleButton.setIcon(new Capslock(32, 32));
			toggleButton.addVirtualKeyListener(vkListener);
			toggleButton.setName(CAPSLOCK);
			button = toggleButton;
			break;

		case BACKSPACE:
			kButton = new KeyboardButton(fontName, keyFontSize, getKeyCode(), getKeyChar());
			kButton.setIcon(new Backspace(32, 32));
			kButton.addVirtualKeyListener(vkListener);
			kButton.setName(BACKSPACE);
			button = kButton;
			break;

		case ALTGR:
			toggleButton = new ToggleKeyboardButton(fontName, keyFontSize, getKeyCode(), getKeyChar());
			toggleButton.setText(textToShow);
			toggleButton.addVirtualKeyListener(vkListener);
			toggleButton.setName(ALTGR);
			button = toggleButton;
			if (keyboard.getAltgrModel() == null) {
				keyboard.setAltgrModel(button.getModel());
			} else {
				button.setModel(keyboard.getAltgrModel());
			}
			break;

		case LEFT:
			kButton = new KeyboardButton(fontName, keyFontSize, getKeyCode(), getKeyChar());
			kButton.setIcon(new Left(32, 32));
			kButton.addVirtualKeyListener(vkListener);
			kButton.setName(LEFT);
			button = kButton;
			break;

		case RIGHT:
			kButton = new KeyboardButton(fontName, keyFontSize, getKeyCode(), getKeyChar());
			kButton.setIcon(new Right(32, 32));
			kButton.addVirtualKeyListener(vkListener);
			kButton.setName(RIGHT);
			button = kButton;
			break;

		case TAB:
			kButton = new KeyboardButton(fontName, keyFontSize, getKeyCode(), getKeyChar());
			kButton.setIcon(new Tab(32, 32));
			kButton.addVirtualKeyListener(vkListener);
			kButton.setName(TAB);
			button = kButton;
			break;

		case ENTER:
			kButton = new KeyboardButton(fontName, keyFontSize, getKeyCode(), getKeyChar());
			kButton.setIcon(new Enter(32, 32));
			kButton.addVirtualKeyListener(vkListener);
			kButton.setName(ENTER);
			button = kButton;
			break;

		case ALT:
			toggleButton = new ToggleKeyboardButton(fontName, keyFontSize, getKeyCode(), getKeyChar());
			toggleButton.setText(textToShow);
			toggleButton.addVirtualKeyListener(vkListener);
			toggleButton.setName(ALT);
			button = toggleButton;
			if (keyboard.getAltModel() == null) {
				keyboard.setAltModel(button.getModel());
			} else {
				button.setModel(keyboard.getAltModel());
			}
			break;

		case IME:
			// The IME key is a plain JToggleButton with no VirtualKeyListener, so its presses
			// reach the keyboard only through SelectKeyboardLayout.
			JToggleButton imeButton = new JToggleButton();
			imeButton.setText(textToShow);
			imeButton.setFont(new Font(fontName, Font.PLAIN, keyFontSize));
			imeButton.addItemListener(new SelectKeyboardLayout(keyboard));
			imeButton.setName(IME);
			button = imeButton;
			break;

		// Covers SPACE, DELETE and any unrecognised command; these buttons get a text label and no
		// name.
		default:
			kButton = new KeyboardButton(fontName, keyFontSize, getKeyCode(), getKeyChar());
			kButton.setText(textToShow);
			kButton.addVirtualKeyListener(vkListener);
			button = kButton;

			break;
		}

		return button;

	}

	/**
	 * Perform actions for special keys.
	 * 
	 * @param textField
	 *            The TextField to manipulate
	 * @param keyboard
	 *            the keyboard to affect
	 */
	@Override
	public void doAction(JTextComponent textField, VKeyboard keyboard, int eventID) {
		// The caret position is read once, before any edit, and every branch works relative to it.
		int pos = textField.getCaretPosition();
		switch (key.toLowerCase()) {
		case SPACE:
			// Space goes through the inherited insertString helper with the keyboard, unlike the
			// default branch, which inserts straight into the document.
			insertString(textField, keyboard, " ");
			break;
		case BACKSPACE:
			try {
				// check if there is a char to delete
				if (pos > 0) {
					textField.getDocument().remove(pos - 1, 1);
				}
			} catch (BadLocationException e) {
				e.printStackTrace();
			}
			break;
		case DELETE:
			try {
				// check if there is a char to delete
				if (pos >= 0 && pos < textField.getText().length()) {
					textField.getDocument().remove(pos, 1);
				}
			} catch (BadLocationException e) {
				e.printStackTrace();
			}
			break;
		case LEFT:
			if (pos > 0) {
				textField.setCaretPosition(pos - 1);
			}
			break;
		case RIGHT:
			// The caret may move up to the text length, the position just after the last
			// character.
			if (pos < textField.getText().length()) {
				textField.setCaretPosition(pos + 1);
			}
			break;
		case SHIFT:
			// Pressing shift sets the shift modifier; any other event drops back to shift if caps
			// lock is on, otherwise to normal, so caps lock acts like a held shift.
			if (eventID == KeyEvent.KEY_PRESSED) {
				keyboard.setModifier(KeyboardModifier.shift);
			} else {
				keyboard.setModifier(keyboard.isCapsLock() ? KeyboardModifier.shift : KeyboardModifier.normal);
			}
			break;
		case ALTGR:
			// AltGr pressed selects altshift; on release it uses the same caps-lock rule as shift.
			if (eventID == KeyEvent.KEY_PRESSED) {
				keyboard.setModifier(KeyboardModifier.altshift);
			} else {
				keyboard.setModifier(keyboard.isCapsLock() ? KeyboardModifier.shift : KeyboardModifier.normal);
			}
			break;
		case ALT:
			// Releasing alt always returns to normal, without regard to caps lock.
			if (eventID == KeyEvent.KEY_PRESSED) {
				keyboard.setModifier(KeyboardModifier.alt);
			} else {
				keyboard.setModifier(KeyboardModifier.normal);
			}
			break;
		case CAPSLOCK:
			// A press toggles caps lock, and any other event id turns it off.
			if (eventID == KeyEvent.KEY_PRESSED) {
				keyboard.setCapsLock(!keyboard.isCapsLock());
			} else {
				keyboard.setCapsLock(false);
			}
			break;
		// Inserts the key's character at the caret; ENTER gives '\n' and TAB gives '\t', because
		// KeyEvent defines VK_ENTER and VK_TAB as those characters.
		default:
			try {
				String keyString = new String(new char[] { getKeyChar() });
				textField.getDocument().insertString(pos, keyString, null);
			} catch (BadLocationException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Get the XML element for writing this key to a File.
	 * 
	 * @return A XML element
	 */
	@Override
	public Element getAsElement() {
		// Only the command and width are saved; the label is not.
		Element keyEl = new Element("Key");
		keyEl.setAttribute(Attr_Special, key);
		keyEl.setAttribute("length", String.valueOf(keyWidth));
		return keyEl;
	}

	/**
	 * Special keys ignore the keyboard modifier.
	 * 
	 * @param keyboardModifier
	 *            the modifier to set
	 */
	@Override
	public void setKeyboardModifier(KeyboardModifier keyboardModifier) {
	}

	/**
	 * Only four commands have a typed character, because KeyEvent defines VK_SPACE, VK_BACK_SPACE,
	 * VK_ENTER and VK_TAB as their character values. All other keys return CHAR_UNDEFINED.
	 * getComponent passes this value to each button, and doAction inserts it in its default
	 * branch.
	 */
	public char getKeyChar() {
		switch (key.toLowerCase()) {
		case SPACE:
			return KeyEvent.VK_SPACE;
		case BACKSPACE:
			return KeyEvent.VK_BACK_SPACE;
		case ENTER:
			return KeyEvent.VK_ENTER;
		case TAB:
			return KeyEvent.VK_TAB;
		default:
			return KeyEvent.CHAR_UNDEFINED;
		}
	}

	/**
	 * Maps the command to an AWT virtual key code that getComponent hands to the buttons; IME and
	 * unknown commands both yield VK_UNDEFINED.
	 */
	public int getKeyCode() {
		switch (key.toLowerCase()) {
		case DELETE:
			return KeyEvent.VK_DELETE;
		case SPACE:
			return KeyEvent.VK_SPACE;
		case BACKSPACE:
			return KeyEvent.VK_BACK_SPACE;
		case ENTER:
			return KeyEvent.VK_ENTER;
		case TAB:
			return KeyEvent.VK_TAB;
		case RIGHT:
			return KeyEvent.VK_RIGHT;
		case LEFT:
			return KeyEvent.VK_LEFT;
		case SHIFT:
			return KeyEvent.VK_SHIFT;
		case ALT:
			return KeyEvent.VK_ALT;
		case ALTGR:
			return KeyEvent.VK_ALT_GRAPH;
		case CAPSLOCK:
			return KeyEvent.VK_CAPS_LOCK;
		case IME:
			return KeyEvent.VK_UNDEFINED;
		default:
			return KeyEvent.VK_UNDEFINED;
		}
	}

	/**
	 * Most names come from KeyEvent.getKeyText, whose text depends on the AWT toolkit's locale;
	 * ALTGR has no case, so it falls to the default and returns the raw command.
	 */
	public String getStringKey() {
		switch (key.toLowerCase()) {
		case DELETE:
			return KeyEvent.getKeyText(KeyEvent.VK_DELETE);
		case SPACE:
			return KeyEvent.getKeyText(KeyEvent.VK_SPACE);
		case BACKSPACE:
			return KeyEvent.getKeyText(KeyEvent.VK_BACK_SPACE);
		case ENTER:
			return KeyEvent.getKeyText(KeyEvent.VK_ENTER);
		case TAB:
			return KeyEvent.getKeyText(KeyEvent.VK_TAB);
		case RIGHT:
			return KeyEvent.getKeyText(KeyEvent.VK_RIGHT);
		case LEFT:
			return KeyEvent.getKeyText(KeyEvent.VK_LEFT);
		case SHIFT:
			return KeyEvent.getKeyText(KeyEvent.VK_SHIFT);
		case ALT:
			return KeyEvent.getKeyText(KeyEvent.VK_ALT);
		case CAPSLOCK:
			return KeyEvent.getKeyText(KeyEvent.VK_CAPS_LOCK);
		case IME:
			return "IME";
		default:
			return key;
		}
	}

	/**
	 * Widths are in key units: space is 8, delete, the arrows and unknown commands are 1, and the
	 * rest are 2. An unknown command becomes its own label. The key is passed on in its original
	 * case.
	 */
	public static KeyboardKey getKeyboardKey(String fontName, String key) {
		if (key == null) {
			throw new IllegalArgumentException("Parameter key is null!");
		}
		switch (key.toLowerCase()) {
		case DELETE:
			return new SpecialKey(fontName, key, KeyEvent.getKeyText(KeyEvent.VK_DELETE), 1);
		case SPACE:
			return new SpecialKey(fontName, key, " ", 8);
		case BACKSPACE:
			return new SpecialKey(fontName, key, "Back Space", 2);
		case ENTER:
			return new SpecialKey(fontName, key, "Enter", 2);
		case TAB:
			return new SpecialKey(fontName, key, "Tab", 2);
		case RIGHT:
			// The arrow labels are stored as character-reference strings, but getComponent gives
			// LEFT and RIGHT icons, so these labels are never displayed.
			return new SpecialKey(fontName, key, "&#x2192;", 1);
		case LEFT:
			return new SpecialKey(fontName, key, "&#x2190;", 1);
		case SHIFT:
			return new SpecialKey(fontName, key, "Shift", 2);
		case ALT:
			return new SpecialKey(fontName, key, "Alt", 2);
		case ALTGR:
			return new SpecialKey(fontName, key, "Alt Gr", 2);
		case CAPSLOCK:
			return new SpecialKey(fontName, key, "Caps Lock", 2);
		case IME:
			return new SpecialKey(fontName, key, "IME", 2);
		default:
			return new SpecialKey(fontName, key, key, 1);
		}
	}
}
