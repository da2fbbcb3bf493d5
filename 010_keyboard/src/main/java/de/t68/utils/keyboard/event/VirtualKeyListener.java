package de.t68.utils.keyboard.event;

import java.util.EventListener;

/**
 * Gets notified of the keys pressed on the virtual keyboard.
 * 
 */
public interface VirtualKeyListener extends EventListener {

	void keyTyped(VirtualKeyEvent e);

	void keyPressed(VirtualKeyEvent e);

	void keyReleased(VirtualKeyEvent e);

	void imeKeyActivated(ImeKeyEvent e);
}
