/*
 * Mouse listener that opens a virtual keyboard on mouse release, and subclasses define how it is
 * shown.
 */
package de.t68.utils.keyboard.adapter;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;

public abstract class VKeyboardAdapter extends MouseAdapter {
	
	protected int keyFontSize = 18;
	/**
	 * Starts null, and JTextFieldAdapter creates it lazily.
	 */
	protected JPopupMenu popup;
		
	public VKeyboardAdapter() {}

	public VKeyboardAdapter(int keyFontSize) {
		this.keyFontSize = keyFontSize;
	}
	
	@Override
	public void mouseReleased(MouseEvent e) {
		showVirtualKeyboard();
	}
	
	public abstract void showVirtualKeyboard();
}
