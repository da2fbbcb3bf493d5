package com.tallarix.phoenix.gdpdatasupport.gdpdataelements;

import com.tallarix.phoenix.gdpdatasupport.editor.GDPDataEditor;
import com.tallarix.phoenix.gdpdatasupport.gdpdefaultcomponents.GDPConstantTableCellRenderer;
import com.tallarix.phoenix.gdpdatasupport.gdpdefaultcomponents.GDPEditableTableCellRenderer;
import com.tallarix.phoenix.gdpdatasupport.gdpdefaultcomponents.GDPRadioGroupDefaultComponent;
import com.tallarix.tbusprotocols.DebugLog;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * Selection element holding a list of option strings and the index of the chosen one; its value is
 * serialised as a single byte.
 */
public class GDPRadioGroup extends GDPAbstractDataElement
{
    private int selection;
    private String[] options;

    private GDPRadioGroup INSTANCE = this;

    public GDPRadioGroup()
    {
    }

    /**
     * An index past the last option is clamped to the last one, e.g. 3 options and selection 5
     * give 2. Negative indexes are kept as given, and with an empty array the selection becomes
     * -1. options must not be null.
     */
    public GDPRadioGroup(String[] options, int selection)
    {
        this.options = options;
        if (selection < options.length)
        {
            this.selection = selection;
        } else
        {
            this.selection = options.length - 1;
        }
    }

    /**
     * Equal when the option count, the selected index and every option string match in order; the
     * element name and common fields are not compared.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (obj instanceof GDPRadioGroup)
        {
            GDPRadioGroup radio = (GDPRadioGroup)obj;
            if ((radio.getOptions().length == options.length) && radio.getValue().equals(getValue()))
            {
                for (int i=0;i<options.length;i++)
                {
                    if (!radio.getOptions()[i].equals(options[i]))
                    {
                        return false;
                    }
                }
                return true;

            } else
            {
                return false;
            }
        } else
        {
            return false;
        }

    }

    @Override
    public GDPElement createClone() throws CloneNotSupportedException
    {
        // Each option string is copied so the clone never shares the options array with this
        // element.
        String[] optionsCopy = new String[options.length];
        for (int i=0;i<options.length;i++)
        {
            optionsCopy[i] = new String(options[i]);
        }
        GDPRadioGroup el = new GDPRadioGroup(optionsCopy, selection);
        copyCommonFields(el);
        return el;
    }

    /**
     * inserts the byte value (single byte selection index) into the byte array buf at the specified position pos. Returns the byte length of the value returned.
     * @param buf byte array that value is to be inserted in
     * @param pos position that is to start inserting value at
     * @return 1 (byte length of byte value inserted)
     */
    public int getBytes(byte[] buf, int pos)
    {
        // Only the low 8 bits of the index are written.
        buf[pos] = (byte)selection;
        return 1;
    }

    @Override
    public int getBytesLength()
    {
        return 1;
    }

    /**
     * Returns the byte array (name, data type byte 0x27, options and selection) representation of the gdp element in the byte array buf, starting at buffer position pos. if zeroValue is true then value bytes will be 0, else will be current value bytes.
     * @param buf byte array to add element bytes to
     * @param pos position to start adding element bytes to
     * @param zeroValue if true then value bytes will be 0, else current value bytes
     * @return number of bytes added to buf
     */
    public int getGDPItemBytes(byte[] buf, int pos, boolean zeroValue)
    {
        // Layout: name length byte, name bytes, type byte 0x27, option count byte, each option as
        // a length byte plus its bytes, then one selection byte, which is 0 when zeroValue is set.
        int startingPos = pos;

        // create name bytes
        buf[pos++] = (byte)getName().length();
        byte[] nameArray = getName().getBytes();
        System.arraycopy(nameArray, 0, buf, pos, nameArray.length);
        pos += nameArray.length;

        buf[pos++] = (byte)0x27;

        buf[pos++] = (byte)getOptions().length;

        // create options bytes
        String str;
        for (int i=0;i<getOptions().length;i++)
        {
            str = getOptions()[i];
            // add str length info
            buf[pos++] = (byte)str.length();
            // add str bytes to buf
            System.arraycopy(str.getBytes(), 0, buf, pos, str.length());
            pos += str.length();
        }
        
        if (zeroValue)
        {
            buf[pos++] = (byte)0x00;
        } else
        {
            pos += getBytes(buf, pos);
        }

        return (pos - startingPos);
    }

    /**
     * Returns the length of the byte array representation of the gdp element, if zeroValue is true then the value byte length will be zero.
     * @param zeroValue if true then value bytes will be 0, else value will be current value length
     * @return byte array length of gdp element
     */
    public int getGDPItemBytesLength(boolean zeroValue)
    {
        // Name bytes plus length byte, type byte and option count byte, then each option plus its
        // length byte, then the selection byte. For name "Mode" with options "On" and "Off": 5 + 1
        // + 1 + 3 + 4 + 1 = 15. zeroValue does not change the length because the zero value is
        // still one byte.
        int numBytes = getName().length() + 1;
        numBytes += 1;
        numBytes += 1;
        
        // create options bytes

        for (int i=0;i<getOptions().length;i++)
        {
            numBytes += getOptions()[i].length() + 1;
        }

        numBytes += getBytesLength();
        
        return numBytes;
    }

    public String[] getOptions()
    {
        return options;
    }

    public void setOptions(String[] options)
    {
        this.options = options;
    }

    public TableCellEditor getDefaultTableCellEditor(JPanel topComp) 
    {
        return null;
    }

    public TableCellRenderer getDefaultTableCellRenderer(JPanel topComp)
    {
        return null;
    }

    public TableCellRenderer getDefaultTableCellRenderer()
    {
        TableCellRenderer renderer;
        if (isConstant())
        {
            renderer = new GDPConstantTableCellRenderer();
        } else
        {
            renderer = new GDPEditableTableCellRenderer();
        }
        return renderer;
    }

    public JComponent getDefaultComponent(GDPDataEditor topComp)
    {
        return new GDPRadioGroupDefaultComponent(this, topComp);
    }

    /**
     * returns the current value of the radio group
     * @return Integer value of current selection
     */
    public Object getValue()
    {
        return (new Integer(selection));
    }

    /**
     * This method is to be overridden for all components that contain a field that allows a value to be changed in the gui in dataeditor.
     * The passed in Object must be able to be cast to the correct class before setting the new value.
     * @param value Object containing new value - must be able to be cast to correct class 
     */
    public void setValue(Object value, boolean notify)
    {
        // Only Integer values are applied, and nothing is stored while options is null.
        if (value instanceof Integer)
        {
            int intVal = ((Integer)value).intValue();
            if (options != null)
            {
                if (intVal < options.length)
                {
                    selection = intVal;
                } else
                {
                    // Out of range indexes reset to the first option, not the last as in the
                    // constructor.
                    this.selection = 0;
                }
            }
        } else {
            DebugLog.addMessage("RadioGroup setValue - bad class, instance of" + ((value==null) ? "null" : value.getClass()));
        }
        // Observers are notified with the argument as passed, even when it was rejected.
        if (notify)
        {
            setChanged();
            notifyObservers(value);
        }
    }
    
    public boolean isSimpleField()
    {
        return true;
    }

    /**
     * checks whether the data is of the correct type and if so whether is it within its valid range - if so returns true else returns false
     * @return boolean true if data is valid, else false
     */
    public boolean isValueValid()
    {
        // options must be set before this is called.
        if ((selection < 0) || (selection >= options.length)) return false;
        return true;
    }

    public String getIconBase() {
        return "/com/tallarix/phoenix/gdpdatasupport/images/dataelements/radioGroupIcon";
    }
}
