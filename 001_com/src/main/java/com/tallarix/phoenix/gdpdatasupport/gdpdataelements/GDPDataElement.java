/*
 * Contract for elements that carry a value: raw byte encoding, value access with optional change
 * notification, a constant flag, a validity check, and the cell editor, renderer and position used
 * when the element sits in a GDPTable.
 */
package com.tallarix.phoenix.gdpdatasupport.gdpdataelements;

import java.awt.Color;

import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

public interface GDPDataElement extends GDPElement
{
    public static final Color MELNENIX_YELLOW_2 = new Color(253, 213, 48);

    public int getBytes(byte[] buf, int pos);
    public int getBytesLength();
    public Object getValue();

    /**
     * notify chooses whether observers hear of the change, and GDPAbstractDataElement's
     * one-argument setValue always passes true.
     */
    public void setValue(Object value, boolean notify);
    
    public boolean isConstant();

    public boolean isValueValid();

    public void setConstant(boolean constant);

    public TableCellEditor getDefaultTableCellEditor();

    public TableCellRenderer getDefaultTableCellRenderer();

    public boolean isInTable();

    public GDPTable getContainingTable();

    public void setContainingTable(GDPTable table, int row, int col);
}
