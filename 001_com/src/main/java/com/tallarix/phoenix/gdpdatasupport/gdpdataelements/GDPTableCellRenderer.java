package com.tallarix.phoenix.gdpdatasupport.gdpdataelements;

import com.tallarix.phoenix.gdpdatasupport.editor.GDPDataEditor;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Renders a table cell that holds a data element with the element's own default
 * component; twin of GDPTableCellEditor.
 */
public class GDPTableCellRenderer implements TableCellRenderer {

	private GDPDataEditor topComp;

	public GDPTableCellRenderer(GDPDataEditor topComp) {
		super();
		this.topComp = topComp;
	}

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		if (value instanceof GDPDataElement) {
			return ((GDPDataElement)value).getDefaultComponent(topComp);
		}
		return new JLabel(value == null ? "" : value.toString());
	}

}
