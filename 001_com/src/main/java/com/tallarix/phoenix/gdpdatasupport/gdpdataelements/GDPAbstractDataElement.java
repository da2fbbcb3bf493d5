/*
 * Base data element that keeps naming, device info, table placement and a constant flag, and
 * reports value changes through java.util.Observable. Subclasses supply the value, its validity
 * check and its byte encoding. The one-argument setValue routes to their two-argument form with
 * notification on, and notifySetValue is the hook that marks the element changed and pushes the
 * current value to observers. Registering an observer can itself trigger a setValue when the value
 * is not valid.
 */
package com.tallarix.phoenix.gdpdatasupport.gdpdataelements;

import com.melnenix.modules.tbusprotocols.GDPDeviceInfo;

import java.util.Observable;
import java.util.Observer;

import javax.swing.DefaultCellEditor;
import javax.swing.JTextField;
import javax.swing.table.TableCellEditor;

public abstract class GDPAbstractDataElement extends Observable implements GDPDataElement
{
    private String name, displayName, description, helpCtxID;
    private GDPDeviceInfo info;
    /**
     * Null means the element is not placed in a table, which is exactly what isInTable tests.
     */
    private GDPTable containingTable = null;
    private int tableCol, tableRow;
    private boolean modified = false;
    private boolean destroyed = false;
    private boolean constant;
    private String page, group;
    
    public static final String ICON_IMAGE_PATH =
        "/com/tallarix/phoenix/gdpdatasupport/images/dataelements/";
    
    public GDPAbstractDataElement(String name)
    {
        setName(name);
    }
    
    public GDPAbstractDataElement()
    {
        this("");
    }
    
    /**
     * Copies name, display name, help ID, device info, table position and constant flag into dest,
     * so dest shares the same table and device info references rather than copies of them.
     */
    protected void copyCommonFields(GDPAbstractDataElement dest)
    {
        dest.setName(name);
        dest.setDisplayName(displayName);
        dest.setHelpCtxID(helpCtxID);
        dest.setGDPDeviceInfo(info);
        dest.setContainingTable(getContainingTable(), tableRow, tableCol);
        dest.setConstant(constant);
    }

    public String getName()
    {
        return name;
    }
    
    public void setName(String name)
    {
        this.name = name;
    }
    
    public void setDisplayName(String displayName)
    {
        this.displayName = displayName;
    }

    public String getDisplayName()
    {
        return displayName;
    }
    
    public void setHelpCtxID(String helpCtxID)
    {
        this.helpCtxID = helpCtxID;
    }
    
    public String getHelpCtxID()
    {
        return helpCtxID;
    }
    
    private boolean getNodeCompleted = false;
    
    public GDPDeviceInfo getDeviceInfo()
    {
        return info;
    }
    
    public void setGDPDeviceInfo(GDPDeviceInfo info)
    {
        this.info = info;
    }

    public boolean isInTable()
    {
        if (getContainingTable() != null)
            return true;
        return false;
    }
    
    public int getTableRow()
    {
        return tableRow;
    }
    
    public void setValue(Object value)
    {
        setValue(value, true);
    }

    public void setContainingTable(GDPTable table, int row, int col)
    {
        // Row and column are stored as given with no range check, so they only mean something
        // while table is non-null.
        containingTable = table;
        tableRow = row;
        tableCol = col;
    }
    
    public TableCellEditor getDefaultTableCellEditor()
    {
        // The editor is seeded from getValue().toString(), so the value must be non-null when this
        // is called.
        return new DefaultCellEditor(new JTextField(getValue().toString()));
    }
    
    public GDPTable getContainingTable()
    {
        return containingTable;
    }
    
    protected void notifySetValue(Object value)
    {
        // Observable skips delivery unless setChanged runs first, and observers receive what
        // getValue() returns at this moment, not the value argument.
        setChanged();
        notifyObservers(getValue());
    }
    
    public void deleteObservers()
    {
        super.deleteObservers();
        // Set only after every observer has been removed, and nothing here clears it again.
        destroyed = true;
    }
    
    public boolean isConstant()
    {
        return constant;
    }
    
    public void setConstant(boolean constant)
    {
        this.constant = constant;
    }
    
    public void addObserver(Observer o)
    {
        super.addObserver(o);
        
        // This runs after registration, so when the value is not valid it is re-applied through
        // setValue(value, true) with the new observer already attached.
        if (!isValueValid())
            setValue(getValue());
    }
    
    public void removeObserver(Observer o)
    {
        super.deleteObserver(o);
    }
    
    public void setGroup(String group)
    {
        this.group = group;
    }
    
    public void setPage(String page)
    {
        this.page = page;
    }
        
    public String getGroup()
    {
        return group;
    }
    
    public String getPage()
    {
        return page;
    }    
}
