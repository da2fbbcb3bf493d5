package de.t68.utils.keyboard.event;

import java.util.EventObject;

/**
 * Sent when an IME key of the virtual keyboard switches to another input mode.
 * 
 */
public class ImeKeyEvent extends EventObject {

	private static final long serialVersionUID = 4790623306472346012L;

	/**
	 * The input mode chosen, e.g. Hiragana.
	 */
	private final String imeString;

	public ImeKeyEvent(final Object source, final String imeMode) {
		super(source);
		this.imeString = imeMode;
	}

	public String getImeString() {
		return imeString;
	}
}
