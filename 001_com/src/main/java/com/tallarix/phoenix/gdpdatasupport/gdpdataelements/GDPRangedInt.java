package com.tallarix.phoenix.gdpdatasupport.gdpdataelements;

import com.tallarix.phoenix.gdpdatasupport.editor.GDPDataEditor;
import com.tallarix.phoenix.gdpdatasupport.gdpdefaultcomponents.GDPConstantTableCellRenderer;
import com.tallarix.phoenix.gdpdatasupport.gdpdefaultcomponents.GDPDefaultComponent;
import com.tallarix.phoenix.gdpdatasupport.gdpdefaultcomponents.GDPEditableTableCellRenderer;
import com.tallarix.phoenix.gdpdatasupport.gdpdefaultcomponents.GDPIntDefaultComponent;
import com.tallarix.tbusprotocols.DebugLog;

import javax.swing.JComponent;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * Integer element with a configurable byte width and a min/max range, written big-endian.
 */
public class GDPRangedInt extends GDPAbstractDataElement
{
    private int value;
    private int numBytes;    
    private int maxValue;
    private int minValue;
    private int typeEnum;

    private GDPRangedInt INSTANCE = this;

    /**
     * @param value int value
     * @param numBytes number of bytes length of custom int value
     * @param min minimum valid value
     * @param max maximum valid value
     * @param typeEnum data type byte written in the gdp item bytes
     */
    public GDPRangedInt(int value, int numBytes, int min, int max, int typeEnum)
    {
        // The value is stored as given and is not clamped to min or max here.
        this.value = value;
        this.numBytes = numBytes;
        setMaxValue(max);
        setMinValue(min);
        this.typeEnum = typeEnum;
    }

    public int getNumBytes()
    {
        return numBytes;
    }

    public void setNumBytes(int numBytes)
    {
        this.numBytes = numBytes;
        // Caps the maximum at the largest signed value the width can hold: 1 byte gives 127, 2
        // bytes give 32767, 4 bytes give 2147483647. The minimum is not adjusted.
        setMaxValue(Math.min(getMaxValue(), (int) ((1L << (numBytes*8 - 1)) - 1)));
        if (value > getMaxValue())
        {
            value = getMaxValue();
        }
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
        GDPDefaultComponent defaultComponent;
        if (isInTable())
        {
            defaultComponent = new GDPIntDefaultComponent(this, topComp);
        } else
        {
            defaultComponent = new GDPIntDefaultComponent(this, topComp);
        }
        return defaultComponent;
    }

    public Object getValue()
    {
        return (new Integer(value));
    }

    /**
     * This method is to be overridden for all components that contain a field that allows a value to be changed in the gui in dataeditor.
     * The passed in Object must be able to be cast to the correct class before setting the new value.
     * @param value Object containing new value - must be able to be cast to correct class
     */
    public void setValue(Object value, boolean notify)
    {
        if (value instanceof Integer)
        {
            this.value = (Integer)value;
            DebugLog.addMessage("UnsignedInt.setValue(Integer) called, value = " + value);
        } else if (value instanceof String)
        {
            // Parsed as a decimal integer; text that is not a number throws NumberFormatException.
            this.value = (new Integer((String)value)).intValue();
            DebugLog.addMessage("UnsignedInt.setValue(String) called, value = " + value);
        } else
        {

            DebugLog.addMessage("UnsignedInt setValue - bad class, instance of" + ((value==null) ? "null" : value.getClass()));
        }
        // A maximum of 0 means no upper clamp. The minimum is checked afterwards, so if min
        // exceeds max the value ends at min.
        if ((this.value > getMaxValue()) && (getMaxValue() != 0))
        {
            this.value = getMaxValue();
        }
        if (this.value < getMinValue())
        {
            this.value = getMinValue();
        }
        if (notify)
        {
            setChanged();
            // Observers receive the stored value after clamping, not the argument.
            notifyObservers(getValue());
        }
    }

    /**
     * checks whether the data is of the correct type and if so whether is it within its valid range - if so returns true else returns false
     * @return boolean true if data is valid, else false
     */
    public boolean isValueValid()
    {
        if ((this.value < getMinValue()) || (this.value > getMaxValue())) return false;
        return true;
    }

    public boolean isSimpleField()
    {
        return true;
    }

    /**
     * inserts the byte value into the byte array buf at the specified position pos. Returns the byte length of the value returned.
     * @param buf byte array that value is to be inserted in
     * @param pos position that is to start inserting value at
     * @return byte length of byte value inserted
     */
    public int getBytes(byte[] buf, int pos)
    {
        // Fills from the last byte backwards, so 0x1234 in 2 bytes is written as 0x12 0x34. The
        // arithmetic shift keeps the sign, so -2 in 2 bytes is 0xFF 0xFE.
        int val = value;
        for (int i=1;i<=numBytes;i++)
        {
            buf[pos+numBytes-i] = (byte)(val & 0xFF);
            val = val >> 8;

        }
        return numBytes;
    }

    public int getBytesLength()
    {
        return numBytes;
    }

    public boolean equals(Object obj)
    {
        if (obj instanceof GDPRangedInt)
        {
            GDPRangedInt rangedInt = (GDPRangedInt)obj;
            // Only the value and the byte width are compared; the range and typeEnum are ignored.
            if (rangedInt.getValue().equals(getValue()) && (rangedInt.getNumBytes() == numBytes))
            {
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

    public GDPElement createClone()
    {
        GDPRangedInt el = new GDPRangedInt(value, numBytes, minValue, maxValue, typeEnum);
        copyCommonFields(el);
        return el;
    }


    
    public TableCellEditor getDefaultTableCellEditor(GDPDataEditor topComp)
    {
        return (new GDPTableCellEditor(topComp));
    }

    public TableCellRenderer getDefaultTableCellRenderer(GDPDataEditor topComp)
    {
        return new GDPTableCellRenderer(topComp);
    }

    /**
     * Returns the byte array (name, data type byte typeEnum, min and max values and value) representation of the gdp element in the byte array buf, starting at buffer position pos. if zeroValue is true then value bytes will be 0, else will be current value bytes.
     * @param buf byte array to add element bytes to
     * @param pos position to start adding element bytes to
     * @param zeroValue if true then value bytes will be 0, else current value bytes
     * @return number of bytes added to buf
     */
    public int getGDPItemBytes(byte[] buf, int pos, boolean zeroValue)
    {
        // Layout: name length byte, name bytes, typeEnum byte, min and max each in numBytes
        // big-endian bytes, then the value in numBytes bytes, which are zeros when zeroValue is
        // set.
        int startingPos = pos;
        
        // create name bytes
        buf[pos++] = (byte)getName().length();
        byte[] nameArray = getName().getBytes();
        System.arraycopy(nameArray, 0, buf, pos, nameArray.length);
        pos += nameArray.length;

        buf[pos++] = (byte)typeEnum;
        
        // Only widths 1, 2 and 4 write range bytes.
        switch(numBytes)
        {
            case 1:
                buf[pos++] = (byte)minValue;
                buf[pos++] = (byte)maxValue;
                break;
            case 2:
                buf[pos++] = (byte)(minValue >> 8);
                buf[pos++] = (byte)minValue;
                buf[pos++] = (byte)(maxValue >> 8);
                buf[pos++] = (byte)maxValue;
                break;
            case 4:
                buf[pos++] = (byte)(minValue >> 24);
                buf[pos++] = (byte)(minValue >> 16);
                buf[pos++] = (byte)(minValue >> 8);
                buf[pos++] = (byte)minValue;
                buf[pos++] = (byte)(maxValue >> 24);
                buf[pos++] = (byte)(maxValue >> 16);
                buf[pos++] = (byte)(maxValue >> 8);
                buf[pos++] = (byte)maxValue;
                break;
            default:
                break;
        }

        if (zeroValue)
        {
            for (int i=0;i<numBytes;i++) buf[pos++] = (byte)0x00;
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
        // For name "Temp" with 2-byte width: 4 + 1 name, 1 type, 2 + 2 range, 2 value = 12.
        // zeroValue does not change the length.
        int numBytes = getName().length() + 1;
        numBytes += 1;

        // bytes that define min and max results
        numBytes += getNumBytes();
        numBytes += getNumBytes();

        numBytes += getBytesLength();
        return numBytes;
    }

    public String getIconBase() {
        return "/com/tallarix/phoenix/gdpdatasupport/images/dataelements/intIcon";
    }

    public int getMaxValue() {
        return maxValue;
    }

    /**
     * Neither setter checks the other bound or the current value.
     */
    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
    }

    public int getMinValue() {
        return minValue;
    }

    public void setMinValue(int minValue) {
        this.minValue = minValue;
    }
}
