package com.tallarix.phoenix.gdpdatasupport.gdpdataelements;

import com.tallarix.phoenix.gdpdatasupport.editor.GDPDataEditor;
import com.tallarix.phoenix.gdpdatasupport.gdpdefaultcomponents.GDPConstantTableCellRenderer;
import com.tallarix.phoenix.gdpdatasupport.gdpdefaultcomponents.GDPEditableTableCellRenderer;
import com.tallarix.phoenix.gdpdatasupport.gdpdefaultcomponents.GDPStringDefaultComponent;
import com.tallarix.tbusprotocols.DebugLog;

import javax.swing.DefaultCellEditor;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * GDPElement representing a String.
 */
public class GDPString extends GDPAbstractDataElement
{
    private String value;
    private int maxLength;
    private GDPString INSTANCE = this;

    public GDPString()
    {
    }

    /**
     * The maximum length is set before the value; the value is stored untrimmed and is not cut to
     * the maximum here.
     */
    public GDPString(String value, int maxLength)
    {
        setMaxLength(maxLength);
        this.value = value;
        setConstant(false);
    }

    /**
     * creates a string element containing the given value, with the maximum length set to the length of the value passed in.
     * 
     * @param value String value for the string
     * @param constant boolean value - true=constant
     */
    public GDPString(String value, boolean constant)
    {
        // The maximum length is taken from the value, so value must not be null.
        setConstant(constant);
        setMaxLength(value.length());
        this.value = value;
    }

    public boolean equals(Object obj)
    {
        if (obj instanceof GDPString)
        {
            GDPString string = (GDPString)obj;
            // Compares the value, maximum length and constant flag; the name is not compared.
            if (getValue().equals(string.getValue()) && getMaxLength() == string.getMaxLength() && isConstant() == string.isConstant())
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

    public TableCellEditor getDefaultTableCellEditor()
    {
        // The field width in columns is the maximum length, and the text is preselected so typing
        // replaces it.
        JTextField jtf = new JTextField(getValue().toString(), getMaxLength());
        jtf.selectAll();
        return (new DefaultCellEditor(jtf));
    }

    public JComponent getDefaultComponent(GDPDataEditor topComp)
    {
        return new GDPStringDefaultComponent(this, topComp);
    }


    /**
     * This method is to be overridden for all components that contain a field that allows a value to be changed in the gui in dataeditor.
     * The passed in Object must be able to be cast to the correct class before setting the new value.
     * @param value Object containing new value - must be able to be cast to correct class
     */
    public void setValue(Object value, boolean notify)
    {
        if (value instanceof String)
        {
            String stringVal = (String)value;
            // A maximum of zero or less is replaced by the length of the first string set.
            if (maxLength > 0)
            {
                if (stringVal.length() > maxLength)
                {
                    // The string is cut before trimming, so with maximum 5, "  abcdef" becomes "
                    // abc" and then "abc"; stored values can be shorter than the maximum.
                    stringVal = stringVal.substring(0, maxLength);
                }
            } else
            {
                maxLength = stringVal.length();
            }
            this.value = stringVal.trim();
        } else
        {
            DebugLog.addMessage("String setValue - bad class, instance of" + ((value==null) ? "null" : value.getClass()));
        }
        if (notify)
        {
            setChanged();
            // Observers get the argument as passed, not the cut or trimmed string, and are
            // notified even when it was rejected.
            notifyObservers(value);
        }
    }

    /**
     * checks whether the data is of the correct type and if so whether is it within its valid range - if so returns true else returns false
     * @return boolean true if data is valid, else false
     */
    public boolean isValueValid()
    {
        // A negative maximum always fails validation.
        if ((maxLength < 0) || (value.length() > maxLength)) return false;
        return true;
    }

    /**
     * returns the value of string contained in this GDPElement
     * @return string contained in GDPElement
     */
    public Object getValue()
    {
        return value;
    }


    /**
     * returns the length of the string in the GDPElement,
     * ie. will return 0 if string is empty
     * @return number of characters in the string
     */
    public int getLength()
    {
        return value.length();
    }

    /**
     * adds the string contained in the GDPElement, plus preceding byte, into the byte array buf, so that preceding byte contains number of bytes string requires, followed by string bytes.
     * Ie. if string is empty then first byte will be zero and no string bytes are added, else first byte will contain string length value followed by string bytes
     *
     * @param buf byte array buffer that string data is to be added to
     * @param pos position in byte array to start added byte data to
     * @return number of bytes added to buf
     */
    public int getBytes(byte[] buf, int pos)
    {
        return valueBytes(buf, pos);
    }

    /**
     * writes a length byte followed by the string bytes, limited to the string length
     * @param buf byte array buffer that string data is to be added to
     * @param pos position in byte array to start adding byte data to
     * @return number of bytes added to buf
     */
    private int valueBytes(byte[] buf, int pos)
    {
        byte[] bytes;
        // Uses the platform default charset; the length byte counts at most the character count of
        // the string.
        byte[] stringBytes = value.getBytes();

        if (stringBytes.length > getLength())
        {
            bytes = new byte[getLength() + 1];
            bytes[0] = (byte)(getLength());
            System.arraycopy(stringBytes, 0, bytes, 1, getLength());
        } else
        {
            bytes = new byte[stringBytes.length + 1];
            bytes[0] = (byte)stringBytes.length;
            System.arraycopy(stringBytes, 0, bytes, 1, stringBytes.length);
        }

        System.arraycopy(bytes, 0, buf, pos, bytes.length);
        return bytes.length;
    }

    /**
     *
     * @return number of bytes used by the string value, including its length byte
     */
    private int valueByteLength()
    {
        // getLength() equals value.length(), so this is always the character count plus one length
        // byte, e.g. "abc" gives 4.
        if (value.length() > getLength())
        {
            return getLength() + 1;
        } else
        {
            return value.length() + 1;
        }
    }

    public int getBytesLength()
    {
        return valueByteLength();
    }

    /**
     * adds the byte representation of this GDPElement to buf, starting at byte position pos.
     *
     * A single byte contains the gdp element name length, the number of bytes defined by this value follow as the gdp element name in ascii chars.
     * The next byte represents whether the string is constant or not, followed by a byte that contains the maximum length of the string, followed by the string bytes padded to the maximum length.
     * If zeroValue is true, a zero name length byte, the constant byte, the maximum length byte and maximum length space characters are added instead.
     *
     * @param buf byte array to add byte data to
     * @param pos position in byte array to start adding data at
     * @param zeroValue whether to return the current value (false) or empty value (true)
     * @return number of bytes added to buf
     */
    public int getGDPItemBytes(byte[] buf, int pos, boolean zeroValue)
    {
        int startingPos = pos;

        // The zero form writes a 0 name length, the constant flag, the maximum length and
        // maximum-length spaces; a maximum of 8 gives 11 bytes.
        if (zeroValue)
        {
            buf[pos++] = (byte)0x00;
            buf[pos++] = (byte)(isConstant() ? 0x01 : 0x00);
            buf[pos++] = (byte)maxLength;
            for (int i=0;i<maxLength;i++) { buf[pos++] = (byte)0x20; }
            return (3 + maxLength);
        }

        // create name bytes
        buf[pos++] = (byte)getName().length();
        byte[] nameArray = getName().getBytes();
        System.arraycopy(nameArray, 0, buf, pos, nameArray.length);
        pos += nameArray.length;

        // create byte for constant status
        if (isConstant())
        {
            buf[pos++] = (byte)0x01;
        } else
        {
            buf[pos++] = (byte)0x00;
        }

        // add maxlength data elt
        buf[pos++] = (byte)getMaxLength();

        // The array starts zero-filled, so short values are padded with zero bytes and longer
        // encodings are cut at the maximum, e.g. maximum 6 and "abc" give 61 62 63 00 00 00. The
        // maximum is written as one byte, so it must stay below 256.
        byte[]dataBytes = new byte[getMaxLength()];
        byte[]stringBytes = value.getBytes();
        System.arraycopy(stringBytes, 0, dataBytes, 0, Math.min(stringBytes.length, dataBytes.length));
        System.arraycopy(dataBytes, 0, buf, pos, dataBytes.length);
        pos += dataBytes.length;

        return (pos - startingPos);
    }

    /**
     * Returns the length of the byte array representation of the gdp element, if zeroValue is true then the value byte length will be zero.
     * @param zeroValue if true then value bytes will be 0, else value will be current value length
     * @return byte array length of gdp element
     */
    public int getGDPItemBytesLength(boolean zeroValue)
    {
        if (zeroValue)
        {
            return (2 + 1 + getMaxLength()); // name length + constant + max length bytes, then the string bytes
        }
        // Name bytes plus length byte, constant byte, then maximum-length value bytes plus the
        // maximum-length byte. For name "Label" with maximum 10: 6 + 1 + 11 = 18.
        int numBytes = getName().length() + 1;
        numBytes += 1;
        numBytes += getMaxLength() + 1;
        return numBytes;
    }

    /**
     * Returns true, since string is a 'simple data' data element ie it only contains a single data item.
     *
     * @return true indicating a 'simple data' element
     */
    public boolean isSimpleField()
    {
        return true;
    }

    /**
     * returns a new instance of GDPString containing the values contained in this GDPElement
     * @return copy/clone of GDPElement
     */
    public GDPElement createClone()
    {
        GDPString el;

        // A null value is replaced with "" on this element too, not only on the clone.
        if (value == null) value = "";

        if (!isConstant())
        {
            el =  new GDPString(new String(value), getMaxLength());
        } else
        {
            // A constant clone takes the value length as its maximum, so a constant string shorter
            // than its maximum is cloned with a smaller one.
            el =  new GDPString(new String(value), true);
        }
        
        copyCommonFields(el);
        return el;
    }

    public String getIconBase() {
        return "/com/tallarix/phoenix/gdpdatasupport/images/dataelements/ReadWriteStringIcon";
    }

    public int getMaxLength()
    {
        return maxLength;
    }

    public void setMaxLength(int maxLength)
    {
        // Does not cut or check the current value.
        this.maxLength = maxLength;
    }



}
