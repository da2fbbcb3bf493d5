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

public class GDPEditableTableCellRenderer extends DefaultTableCellRenderer
{
    /**
     * This method renders the value of an editable cell as text, coloured
     * like an editable field; the cell's editor does the editing
     * @see javax.swing.table.DefaultTableCellRenderer#getTableCellRendererComponent(javax.swing.JTable, java.lang.Object, boolean, boolean, int, int)
     */
    public Component getTableCellRendererComponent(JTable table, Object value,
                                                   boolean isSelected,
                                                   boolean hasFocus, int row,
                                                   int column)
    {
        JPanel cell = new JPanel();
        cell.setLayout(new BorderLayout());

        JLabel label = new JLabel(value == null ? "" : value.toString());
        cell.add(label, BorderLayout.WEST);

        cell.setOpaque(true);
        if(isSelected)
        {
            label.setForeground(table.getSelectionForeground());
            cell.setBackground(table.getSelectionBackground());
        }
        else
        {
            cell.setForeground(table.getForeground());
            cell.setBackground(table.getBackground());
            GDPDefaultComponent.setAppropriateBorder(cell, false);
            label.setForeground(cell.getForeground());
        }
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
