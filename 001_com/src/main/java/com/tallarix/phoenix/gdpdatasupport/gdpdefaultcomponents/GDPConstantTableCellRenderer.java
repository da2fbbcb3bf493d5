/*
 * Renders a table cell as a fresh panel holding a left-aligned label with the value's text. The
 * panel takes the table's selection or normal colors and gets a yellow line border when the cell
 * has focus, blue otherwise.
 */
package com.tallarix.phoenix.gdpdatasupport.gdpdefaultcomponents;

import com.tallarix.phoenix.gdpdatasupport.editor.BluePanel;
import com.tallarix.phoenix.gdpdatasupport.gdpdataelements.GDPDataElement;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class GDPConstantTableCellRenderer extends DefaultTableCellRenderer
{
    /**
     * This method renders a readonly JPanel which shows a text and does
     * not allow editing
     * @see javax.swing.table.DefaultTableCellRenderer#getTableCellRendererComponent(javax.swing.JTable, java.lang.Object, boolean, boolean, int, int)
     */
    public Component getTableCellRendererComponent(JTable table, Object value,
                                                   boolean isSelected,
                                                   boolean hasFocus, int row,
                                                   int column)
    {
        // A new panel is built on every call rather than reconfiguring and returning this
        // renderer, so nothing carries over between cells.
        JPanel cell = new JPanel();
        cell.setLayout(new BorderLayout());

        // The value must be non-null because toString is called on it directly.
        JLabel label = new JLabel(value.toString());
        cell.add(label, BorderLayout.WEST);

        if(isSelected)
        {
            // Only selected cells are opaque, so only they paint the selection background;
            // unselected cells let whatever is behind them show through.
            cell.setOpaque(true);
            label.setForeground(table.getSelectionForeground());
            label.setBackground(table.getSelectionBackground());
            cell.setBackground(table.getSelectionBackground());
        }
        else
        {
            cell.setOpaque(false);
            label.setForeground(table.getForeground());
            label.setBackground(table.getBackground());
            cell.setBackground(table.getBackground());
        }
        // Every cell gets a one-pixel line border, so focused and unfocused cells keep the same
        // size.
        if(hasFocus)
        {
            cell.setBorder(BorderFactory.createLineBorder(GDPDataElement.MELNENIX_YELLOW_2));
        }
        else
        {
            cell.setBorder(BorderFactory.createLineBorder(BluePanel.MELNENIX_BLUE_1));
        }
        return cell;
    }
}
