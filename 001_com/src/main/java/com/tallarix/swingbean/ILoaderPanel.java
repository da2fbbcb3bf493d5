package com.tallarix.swingbean;

import javax.swing.JComponent;

/**
 * Shows that a component is loading: a message, with or without a busy
 * indicator, laid over the component until the load is complete.
 */
public interface ILoaderPanel {

	/**
	 * Lays the loader over a component.
	 * 
	 * @param panel the component that loads
	 * @param blockInput true to keep mouse and key input from the component while loading
	 * @return a token to give to {@link #loadComplete(Object)}; a later call
	 *         of this method makes earlier tokens stale
	 */
	Object initForPanel(JComponent panel, boolean blockInput);

	/**
	 * Shows a message with a busy indicator.
	 * 
	 * @param message the message
	 */
	void showLoadProgress(String message);

	/**
	 * Shows a message without a busy indicator.
	 * 
	 * @param message the message
	 */
	void showLoadLabel(String message);

	/**
	 * Removes the loader, unless the token is stale.
	 * 
	 * @param validation the token that {@link #initForPanel(JComponent, boolean)} returned
	 */
	void loadComplete(Object validation);
}
