package com.tallarix.nk.swingutils;

import com.tallarix.nk.model.INKDevice;

import javax.swing.JComponent;

public interface INKEditorFactory {

	/**
	 * Creates the editor for the given device
	 * 
	 * @param device to make editor for
	 * @return the created editor
	 */
	public JComponent createEditor(INKDevice device);
}
