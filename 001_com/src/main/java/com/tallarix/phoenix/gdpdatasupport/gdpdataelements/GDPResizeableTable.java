package com.tallarix.phoenix.gdpdatasupport.gdpdataelements;

import com.tallarix.tbusprotocols.DebugLog;

import javax.swing.event.ChangeListener;

/**
 * Table GDPElement that can be resized during runtime, adding or removing rows to fit in with the application requirements (the number of columns cannot be dynamically changed).
 * The maximum number of rows for the table must be set at creation of the table.
 * 
 */
public class GDPResizeableTable extends GDPTable
{

    /**
     * Upper limit for setNumRows; requests above it are cut down to it.
     */
    private int maxRows;

    protected ChangeListener tableChildrenChangeListener;
    
    public GDPResizeableTable(int maxRows, int numRows, int numColumns, String[] columnNames)
    {
        // maxRows is not checked against the initial row count.
        super(numRows, numColumns, columnNames);
        setMaxRows(maxRows);
    }

    public int getMaxRows()
    {
        return maxRows;
    }

    public void setMaxRows(int maxRows)
    {
        this.maxRows = maxRows;
    }

    /**
     * Private constructor that creates a table with the row count, column count, column names, cells, default row and common fields of the given table; the maximum number of rows is set to the given table's row count.
     * This constructor is mainly used for cloning a GDPResizeableTable.
     * @param table the table template to copy the size, column names, cells, default row and common fields from
     */
    private GDPResizeableTable(GDPTable table)
    {
        // maxRows starts as the template's row count; createClone replaces it with the original's
        // limit afterwards.
        this(table.getNumRows(), table.getNumRows(), table.getNumColumns(), table.getColumnNames());
        // Passing false means no observers are notified while the copy is being built.
        setValue(table.getValue(), false);
        setDefaultRowElements(table.getDefaultRowElements());
        table.copyCommonFields(this);
    }

    public GDPElement createClone() throws CloneNotSupportedException
    {
        // The base clone supplies the data; wrapping it restores the resizeable type.
        GDPResizeableTable tableClone = new GDPResizeableTable((GDPTable)super.createClone());
        tableClone.setMaxRows(maxRows);
        return tableClone;
    }

    /**
     * sets the number of rows that the table contains - this does so by adding rows if the new number is greater than the old or removing rows if less.
     * @param numRows integer value for number of rows in table
     */
    public void setNumRows(int numRows)
    {
        // A request equal to the current count goes through the removing branch and rebuilds the
        // same data.
        if (numRows > maxRows) numRows = maxRows;
        if (numRows > getNumRows())
        {
            DebugLog.addMessage("Adding Rows");
            GDPDataElement[][] oldData = (GDPDataElement[][])(getValue());
            if (oldData != null)
            {
                // Table data is column-major: [column][row].
                GDPDataElement[][] newData = new GDPDataElement[getNumColumns()][numRows];

                for (int row=0;row<getNumRows();row++)
                {
                    for (int col=0;col<getNumColumns();col++)
                    {
                        newData[col][row] = oldData[col][row];
                    }
                }
                // new rows are copies of the default row, or of the last existing row
                for (int row=getNumRows();row<numRows;row++)
                {
                    for (int col=0;col<getNumColumns();col++)
                    {
                        try
                        {
                            // getNumRows() still holds the old count here, because the base count
                            // is only updated after these loops. With 2 rows grown to 4, rows 2
                            // and 3 are both clones of row 1.
                            if (getNumRows() == 0)
                            {
                                newData[col][row] = (GDPDataElement)getDefaultRowElements()[col].createClone();
                            } else
                            {
                                newData[col][row] = (GDPDataElement)oldData[col][getNumRows()-1].createClone();
                            }
                        } catch (CloneNotSupportedException ex)
                        {
                            DebugLog.addMessage(ex.getMessage());
                            // Returns before the row count or data change, and without notifying
                            // observers.
                            return;
                        }
                    }
                }
                super.setNumRows(numRows);
                setValue(newData, true);
            }
        } else
        {
            DebugLog.addMessage("Removing Rows");
            GDPDataElement[][] oldData = (GDPDataElement[][])(getValue());
            if (oldData != null)
            {
                GDPDataElement[][] newData = new GDPDataElement[getNumColumns()][numRows];

                for (int row=0;row<numRows;row++)
                {
                    for (int col=0;col<getNumColumns();col++)
                    {
                        // Shrinking keeps the first numRows rows and drops the trailing ones.
                        newData[col][row] = oldData[col][row];
                    }
                }
                super.setNumRows(numRows);
                setValue(newData, true);
            }
        }
        DebugLog.addMessage("GDPResizableTable.setNumRows");
        setChanged();
        // Sent after the data notification from setValue; the children listener is called with a
        // null event.
        notifyObservers(Integer.valueOf(super.getNumRows()));
        if (tableChildrenChangeListener != null) tableChildrenChangeListener.stateChanged(null);
    }

    /**
     * inserts the byte value into the byte array buf at the specified position pos. Returns the byte length of the value returned.
     * @param buf byte array that value is to be inserted in
     * @param pos position that is to start inserting value at
     * @return byte length of byte value inserted
     */
    public int getBytes(byte[] buf, int pos)
    {
        // the current row count precedes the table data as two bytes
        buf[pos] = (byte)(getNumRows() >> 8);
        // 300 rows are written as 0x01 then 0x2C; counts above 65535 do not fit.
        buf[pos + 1] = (byte)(getNumRows());
        return (super.getBytes(buf, pos + 2) + 2);
    }

    public int getBytesLength()
    {
        // includes the two row count bytes
        return (super.getBytesLength() + 2);
    }

    /**
     * Returns the length of the byte array representation of the gdp element, if zeroValue is true then the value byte length will be zero.
     * @param zeroValue if true then value bytes will be 0, else value will be current value length
     * @return byte array length of gdp element
     */
    public int getGDPItemBytesLength(boolean zeroValue)
    {
        return (super.getGDPItemBytesLength(zeroValue) + 2);
    }

    /**
     * inserts the table header (IE. byte values 0x2E, max rows, number of rows, number of columns, column names and data types) into buf, into the buffer starting at buffer position pos, and
     * returns the number of bytes then added to the buffer  this is used by the getGDPItem methods to return gdp table element arrays.
     * @param buf byte array that byte data is added to
     * @param pos position in byte array byte data starts being added to
     * @return total number of bytes that have been added to the buffer (buf)
     */
    protected int getTableHeaderBytes(byte[] buf, int pos)
    {
        // Layout: name length byte, name bytes, type byte 0x2E, max rows and current rows as two
        // bytes each, column count byte, column names, then the zero-value item bytes of each
        // default-row element.
        int startingPos = pos;

        // create name bytes
        buf[pos++] = (byte)getName().length();
        byte[] nameArray = getName().getBytes();
        System.arraycopy(nameArray, 0, buf, pos, nameArray.length);
        pos += nameArray.length;

        buf[pos++] = (byte)0x2E;

        buf[pos++] = (byte)(getMaxRows() >> 8);
        buf[pos++] = (byte)(getMaxRows());

        buf[pos++] = (byte)(getNumRows() >> 8);
        buf[pos++] = (byte)(getNumRows());

        // include number of columns bytes
        buf[pos++] = (byte)(getNumColumns() + 1);
        
        // add column names bytes
        byte[] colNameArray;
        // getNumColumns()+1 names are written, so getColumnNames() must hold one more entry than
        // the column count.
        for (int i=0;i<(getNumColumns()+1);i++)
        {
            colNameArray = getColumnNames()[i].getBytes();
            buf[pos++] = (byte)colNameArray.length;
            System.arraycopy(colNameArray, 0, buf, pos, colNameArray.length);
            pos += colNameArray.length;
        }

        // add table header row - element data types (& values if non-constant)
        GDPDataElement el;
        byte[] tempBytes;
        for (int col=0;col<getNumColumns();col++)
        {
            el = getDefaultRowElements()[col];
            tempBytes = new byte[el.getGDPItemBytesLength(true)];
            el.getGDPItemBytes(tempBytes, 0, true);
            // Drops the first byte, the name length byte, of each default element's item bytes.
            System.arraycopy(tempBytes, 1, buf, pos, tempBytes.length - 1);
            pos += tempBytes.length - 1;
        }
        return (pos - startingPos);
    }

}
