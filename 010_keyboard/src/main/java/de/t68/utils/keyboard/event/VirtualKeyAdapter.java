/*
 * Implements every VirtualKeyListener method as a no-op, so a subclass overrides only the events
 * it needs.
 */
package de.t68.utils.keyboard.event;

/**
 * An empty VirtualKeyListener to extend.
 * 
 */
public abstract class VirtualKeyAdapter implements VirtualKeyListener {

	@Override
	public void keyTyped(final VirtualKeyEvent e) {
	}

	@Override
	public void keyPressed(final VirtualKeyEvent e) {
	}

	@Override
	public void keyReleased(final VirtualKeyEvent e) {
	}

	@Override
	public void imeKeyActivated(final ImeKeyEvent e) {
	}
}
