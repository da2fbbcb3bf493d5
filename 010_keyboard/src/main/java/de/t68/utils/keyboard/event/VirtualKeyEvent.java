package de.t68.utils.keyboard.event;

import java.awt.Component;
import java.awt.event.KeyEvent;

/**
 * A key event sent by a button of the virtual keyboard.
 * 
 */
public class VirtualKeyEvent extends KeyEvent {

	private static final long serialVersionUID = -3360927413544617306L;

	public VirtualKeyEvent(final Component source, final int id, final long when, final int modifiers, final int keyCode, final char keyChar) {
		super(source, id, when, modifiers, keyCode, keyChar);
	}

	public VirtualKeyEvent(final Component source, final int id, final long when, final int modifiers, final int keyCode, final char keyChar, final int keyLocation) {
		super(source, id, when, modifiers, keyCode, keyChar, keyLocation);
	}

	/**
	 * Gets the key code of the key labelled with the given string.
	 * 
	 * @param key
	 *            the label of the key, one character
	 * @return the (extended) key code of that character, <code>VK_UNDEFINED</code> for an empty or longer label
	 */
	public static int stringToKeyCode(final String key) {
		if (key == null || key.length() != 1) {
			return VK_UNDEFINED;
		}
		return getExtendedKeyCodeForChar(key.charAt(0));
	}
}
