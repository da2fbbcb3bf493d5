package com.tallarix.phoenix.gdpdatasupport.gdpdefaultcomponents;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JTable;

public class GDPConstantIntegerTableCellRenderer extends GDPConstantTableCellRenderer
{
    private int numColumns;

    /**
     * Creates a read-only renderer for a constant unsigned integer column.
     * @param numBytes the number of bytes of the integer; the cell is as wide
     * as the editor field of such an integer
     */
    public GDPConstantIntegerTableCellRenderer(int numBytes)
    {
        numColumns = Math.max(numBytes * 3, 6);
    }

    /**
     * This method renders the integer as read-only text, at least as wide as
     * the number of characters the integer's size needs
     * @see GDPConstantTableCellRenderer#getTableCellRendererComponent(javax.swing.JTable, java.lang.Object, boolean, boolean, int, int)
     */
    public Component getTableCellRendererComponent(JTable table, Object value,
                                                   boolean isSelected,
                                                   boolean hasFocus, int row,
                                                   int column)
    {
        Component cell = super.getTableCellRendererComponent(table, value,
                isSelected, hasFocus, row, column);
        int width = numColumns * cell.getFontMetrics(table.getFont()).charWidth('m');
        Dimension size = cell.getPreferredSize();
        if (size.width < width)
        {
            cell.setPreferredSize(new Dimension(width, size.height));
        }
        return cell;
    }
}
