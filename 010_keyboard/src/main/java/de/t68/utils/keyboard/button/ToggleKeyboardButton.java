package de.t68.utils.keyboard.button;

import de.t68.utils.keyboard.event.ImeKeyEvent;
import de.t68.utils.keyboard.event.VirtualKeyEvent;
import de.t68.utils.keyboard.event.VirtualKeyListener;

import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.util.LinkedList;

import javax.swing.JToggleButton;

/**
 * A JToggleButton representing a special key. The displayed label will not change when a modifier-key is activated.
 * 
 */
public final class ToggleKeyboardButton extends JToggleButton {

	private static final long serialVersionUID = -8252286795285966567L;

	/**
	 * Crate a new Javabutton for a SpecialKey with the intended font.
	 * 
	 * @param fontName
	 *            the name of the font to use
	 * @param keyFontSize
	 *            the initial font size
	 * @param keyCode
	 *            the key code passed to virtual key events
	 * @param keyChar
	 *            the key char passed to virtual key events
	 */
	public ToggleKeyboardButton(final String fontName, final int keyFontSize, final int keyCode, final char keyChar) {
		super();
		// The 2x2 grid matches the IME layout of KeyboardButton, although no labels are added
		// here.
		this.setLayout(new GridLayout(2,2));
		Font font = new Font(fontName, Font.PLAIN, keyFontSize);
		font = font == null ? getFont() : font;
		Font derivedFont = font.deriveFont((float) keyFontSize);
		setFont(derivedFont);
		// Both constructors assign these final fields, since the listeners read them for every
		// event.
		this.keyCode = keyCode;
		this.keyChar = keyChar;
		addItemListener(new SpecialKeyItemListener());
	}

	/**
	 * Crate a new Javabutton for a ImeKey with the intended font. The ime mode is shown as the button text.
	 * 
	 * @param imeMode
	 *            the ime mode passed to ime key events
	 * @param fontName
	 *            the name of the font to use
	 * @param keyFontSize
	 *            the initial font size
	 */
	public ToggleKeyboardButton(final String imeMode, final String fontName, final int keyFontSize) {
		super();
		this.setText(imeMode);
		this.setLayout(new GridLayout(2, 2));
		Font font = new Font(fontName, Font.PLAIN, keyFontSize);
		font = font == null ? getFont() : font;
		Font derivedFont = font.deriveFont((float) keyFontSize);
		setFont(derivedFont);
		IMEKeyItemListener listen = new IMEKeyItemListener(imeMode);
		addItemListener(listen);
		
		// IME buttons report VK_INPUT_METHOD_ON_OFF with no char; their listener sends
		// ImeKeyEvents and does not use these values.
		keyCode = KeyEvent.VK_INPUT_METHOD_ON_OFF;
		keyChar = KeyEvent.CHAR_UNDEFINED;
	}

	/**
	 * Listener to register as ItemListener for special keys.
	 * 
	 * 
	 */
	protected final class SpecialKeyItemListener implements ItemListener {

		@Override
		public void itemStateChanged(final ItemEvent e) {
			// Selecting sends only a press and deselecting only a release, so the key counts as
			// held while the button stays down. No typed event is sent.
			if (e.getStateChange() == ItemEvent.SELECTED) {
				for (final VirtualKeyListener l : vkListener) {
					l.keyPressed(new VirtualKeyEvent(ToggleKeyboardButton.this, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, keyCode, keyChar, KeyEvent.KEY_LOCATION_UNKNOWN));
				}
			}
			else {
				for (final VirtualKeyListener l : vkListener) {
					l.keyReleased(new VirtualKeyEvent(ToggleKeyboardButton.this, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, keyCode, keyChar, KeyEvent.KEY_LOCATION_UNKNOWN));
				}
			}
		}

	}

	/**
	 * Sends an ImeKeyEvent carrying the fixed ime mode on every state change.
	 */
	protected final class IMEKeyItemListener implements ItemListener {

		protected String imeMode;

		/**
		 * Constructor for this listener. Passes an ime-mode to the listener since this will stay static inside this listener
		 * 
		 * @param imeMode
		 *            The mode to pass to all new events.
		 */
		public IMEKeyItemListener(final String imeMode) {
			this.imeMode = imeMode;
		}

		@Override
		public void itemStateChanged(final ItemEvent e) {
			// Runs on both selection and deselection, so one on-off cycle sends two events with
			// the same mode.
			for (final VirtualKeyListener l : vkListener) {
				l.imeKeyActivated(new ImeKeyEvent(ToggleKeyboardButton.this, imeMode));
			}
		}
	}

	/**
	 * Protected list of registered listeners
	 */
	protected final LinkedList<VirtualKeyListener> vkListener = new LinkedList<VirtualKeyListener>();

	/**
	 * The key code passed to virtual key events.
	 */
	final int keyCode;
	
	/**
	 * The key char passed to virtual key events; CHAR_UNDEFINED for IME buttons.
	 */
	final char keyChar;

	/**
	 * Adds a listener to get notified for virtual key events.
	 * 
	 * @param listener
	 *            The new listener
	 */
	public void addVirtualKeyListener(final VirtualKeyListener listener) {
		vkListener.add(listener);
	}

	/**
	 * Removes a virtual key listener.
	 * 
	 * @param listener
	 *            The listener to remove
	 */
	public void removeVirtualKeyListener(final VirtualKeyListener listener) {
		vkListener.remove(listener);
	}

}
