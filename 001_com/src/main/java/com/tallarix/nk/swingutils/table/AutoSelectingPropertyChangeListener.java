/*
 * Selects the whole value of a JTable cell editor when editing starts. It listens for the table's
 * "tableCellEditor" property change and defers the selection to the event queue. Text editors get
 * selectAll and ISelectingComponent editors get selectComponent.
 */
package com.tallarix.nk.swingutils.table;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

public class AutoSelectingPropertyChangeListener implements PropertyChangeListener {

	/**
	 * Attaches a new listener instance, whereas install attaches this one.
	 */
	public static void installListener(JTable table) {
		table.addPropertyChangeListener("tableCellEditor", new AutoSelectingPropertyChangeListener());
	}
	
	public void install(JTable table) {
		table.addPropertyChangeListener("tableCellEditor", this);
	}
	
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		if (evt.getSource() instanceof JTable) {
			// Select later, once the editor component is in place.
			final JTable table = (JTable)evt.getSource();
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					// The property also changes when editing stops and the editor is cleared, so
					// this check skips that case.
					if (table.isEditing()) {
						if (table.getEditorComponent() instanceof JTextComponent) {
							((JTextComponent)table.getEditorComponent()).selectAll();
						} else if (table.getEditorComponent() instanceof ISelectingComponent) {
							((ISelectingComponent)table.getEditorComponent()).selectComponent();
						}
					}
				}
			});
		}
	}
}
