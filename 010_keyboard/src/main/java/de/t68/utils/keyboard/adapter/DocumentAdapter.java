package de.t68.utils.keyboard.adapter;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A DocumentListener that reports every change of the document to {@link #textChanged(DocumentEvent)}.
 * 
 */
public abstract class DocumentAdapter implements DocumentListener {

	@Override
	public void insertUpdate(DocumentEvent e) {
		textChanged(e);
	}

	@Override
	public void removeUpdate(DocumentEvent e) {
		textChanged(e);
	}

	@Override
	public void changedUpdate(DocumentEvent e) {
		textChanged(e);
	}

	protected abstract void textChanged(DocumentEvent e);
}
