/*
 * Edits a GDP table cell by giving the table the cell element's own default component as the
 * editor. It remembers the element so that its current value can be returned when editing stops.
 */
package com.tallarix.phoenix.gdpdatasupport.gdpdataelements;

import com.tallarix.phoenix.gdpdatasupport.editor.GDPDataEditor;
import com.tallarix.tbusprotocols.DebugLog;

import java.awt.Component;

import javax.swing.AbstractCellEditor;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

public class GDPTableCellEditor extends AbstractCellEditor implements TableCellEditor{

	private GDPDataElement element;
	private GDPDataEditor topComp;

	public GDPTableCellEditor(GDPDataEditor topComp) {
		super();
		this.topComp = topComp;
	}
	
	public Object getCellEditorValue() {
		if (element != null) {
			return element.getValue();
		} else {
			return null;
		}
	}

	/**
	 * Each call builds a new component from the remembered element.
	 */
	public Component getElementComponent() {
		if (element != null) {
			return element.getDefaultComponent(topComp);
		} else {
			return null;
		}
	}
	
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		if (value instanceof GDPDataElement) {
			DebugLog.addMessage("GetTableCellEditorComponent called, GDPDataElement");
			element = (GDPDataElement)value;
			return element.getDefaultComponent(topComp);
		}
		// A value that is not an element gets a placeholder label, and the element remembered
		// earlier stays in place.
		return new JLabel("Not GDPDataElement");
	}

}
