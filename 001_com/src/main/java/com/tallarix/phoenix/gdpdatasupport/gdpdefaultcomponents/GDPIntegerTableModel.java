/*
 * Exposes a GDPTable as a Swing table model with an extra leading column of 1-based row numbers.
 * Model column c reads and writes table column c-1. Edits go straight to the table's elements, and
 * editability follows the constancy of each column's default row element.
 */
package com.tallarix.phoenix.gdpdatasupport.gdpdefaultcomponents;

import com.tallarix.phoenix.gdpdatasupport.gdpdataelements.GDPTable;

import javax.swing.table.AbstractTableModel;

public class GDPIntegerTableModel extends AbstractTableModel
{
    protected GDPTable data;

    
    public GDPIntegerTableModel(GDPTable data)
    {
        this.data = data;
    }

    public int getRowCount()
    {
        return data.getNumRows();
    }

    public int getColumnCount()
    {
        return data.getNumColumns()+1;
    }

    public Object getValueAt(int rowIndex, int columnIndex)
    {
        if(columnIndex == 0)
        {
            // Row index 0 shows 1.
            return rowIndex+1;
        }
        return data.getElement(rowIndex, columnIndex-1).getValue();
    }

    public void setValueAt(Object aValue, int rowIndex, int columnIndex)
    {
        if(columnIndex !=0)
        {
            data.getElement(rowIndex, columnIndex-1).setValue(aValue, true);
        }
    }

    public boolean isCellEditable(int rowIndex, int columnIndex)
    {
        if(columnIndex == 0) return false;
        // Editability is decided per column from the default row elements, so it is the same for
        // every row.
        return !data.getDefaultRowElements()[columnIndex-1].isConstant();
    }


    public String getColumnName(int column)
    {
         // The column index is passed unshifted, unlike the cell methods, which subtract one.
         return data.getColumnName(column);
    }
}
