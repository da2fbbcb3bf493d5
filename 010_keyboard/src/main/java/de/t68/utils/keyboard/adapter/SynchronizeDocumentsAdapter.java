/*
 * Copies the whole text of one text component into another whenever the first one's document
 * changes, through a listener that the static method registers.
 */
package de.t68.utils.keyboard.adapter;

import javax.swing.event.DocumentEvent;
import javax.swing.text.JTextComponent;

public class SynchronizeDocumentsAdapter extends DocumentAdapter {

	private final JTextComponent source;
	private final JTextComponent original;
	
	public static void synchronizeTextFields(JTextComponent source, JTextComponent original) {
		source.getDocument().addDocumentListener(new SynchronizeDocumentsAdapter(source, original));
		
	}
	private SynchronizeDocumentsAdapter(JTextComponent source, JTextComponent original) {
		this.source=source;
		this.original=original;
	}
	@Override
	protected void textChanged(DocumentEvent e) {
		// Copies the complete text rather than applying only the edit the event describes.
		original.setText(source.getText());
	}

}
