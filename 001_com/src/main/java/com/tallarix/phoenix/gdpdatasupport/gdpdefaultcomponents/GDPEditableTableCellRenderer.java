package com.tallarix.phoenix.gdpdatasupport.gdpdefaultcomponents;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JTable;

public class GDPEditableTableCellRenderer extends GDPConstantTableCellRenderer
{
    /**
     * This method renders the value of an editable cell as text, coloured
     * like an editable field; the cell's editor does the editing
     * @see GDPConstantTableCellRenderer#getTableCellRendererComponent(javax.swing.JTable, java.lang.Object, boolean, boolean, int, int)
     */
    public Component getTableCellRendererComponent(JTable table, Object value,
                                                   boolean isSelected,
                                                   boolean hasFocus, int row,
                                                   int column)
    {
        JComponent cell = (JComponent) super.getTableCellRendererComponent(table,
                value == null ? "" : value, isSelected, hasFocus, row, column);
        if(!isSelected)
        {
            cell.setOpaque(true);
            cell.setForeground(table.getForeground());
            GDPDefaultComponent.setAppropriateBorder(cell, false);
            cell.getComponent(0).setForeground(cell.getForeground());
        }
        return cell;
    }
}
