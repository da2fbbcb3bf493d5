package com.tallarix.nk.swingutils;

import javax.swing.JComponent;

public interface INKButtonPreview {

	/**
	 * Constants for the setDisplayText parameter for a button preview.
	 * SRC denotes foreground text.
	 * DST denotes background text.
	 */
	static final int SRC = 0, DST = 1;
	
	/**
	 * Returns the component that draws the preview
	 * @return
	 */
	public JComponent getComponent();
	
	/**
	 * Sets the display text of the button.
	 * 
	 * @param text the text
	 * @param textToCustomize the type of text to customize (SRC or DST)
	 */
	public void setDisplayText(String text, int textToCustomize);
}
