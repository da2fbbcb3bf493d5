package com.tallarix.phoenix.gdpdatasupport.gdpdataelements;

import com.tallarix.phoenix.gdpdatasupport.editor.GDPDataEditor;
import com.tallarix.phoenix.gdpdatasupport.gdpdefaultcomponents.GDPConstantIntegerTableCellRenderer;
import com.tallarix.phoenix.gdpdatasupport.gdpdefaultcomponents.GDPDefaultComponent;
import com.tallarix.phoenix.gdpdatasupport.gdpdefaultcomponents.GDPEditableTableCellRenderer;
import com.tallarix.phoenix.gdpdatasupport.gdpdefaultcomponents.GDPUnsignedIntDefaultComponent;
import com.tallarix.phoenix.gdpdatasupport.gdpdefaultcomponents.UnsignedIntTableComponent;
import com.tallarix.tbusprotocols.DebugLog;

import javax.swing.DefaultCellEditor;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * This is the data element for all unsigned integers - UnsignedInt, UnsignedShort, UnsignedLong.
 * Its min value is always 0
 */
public class GDPUnsignedInt extends GDPAbstractDataElement 
{

  /**
   * The value for this Element
   */
  protected long value;
  
  /**
   * The number of bytes in the GDP datafile.
   */
  protected int numBytes;

  /**
   * A reference to myself
   */
  protected GDPUnsignedInt INSTANCE = this;
  
  /**
   * The maximum value of this object
   */
  protected long maxValue;


  /**
   * The enum to be printed in the gdp port file for this object
   */
  protected int typeEnum;
  

  /**
   * Construct a new GDPUnsignedInt object.
   *
   * @param value the value of the object
   * @param numBytes the number of bytes in the object
   * @param typeEnum The enum to be printed to the GDP file
   * @param constant true if the object should be constant, false otherwise.
   */
  public GDPUnsignedInt (long value, int numBytes, int typeEnum, boolean constant)
  {
    super ();
    this.value = value;
    this.numBytes = numBytes;
    // The cap is 2^(8*numBytes) - 1, so 2 bytes give 65535 and 4 bytes give 4294967295. From 8
    // bytes on the cap is Long.MAX_VALUE, because in Java a shift of 64 wraps to a shift of 0. The
    // value passed in is stored without clamping.
    this.maxValue = numBytes < 8 ? (1L << (numBytes*8)) - 1 : Long.MAX_VALUE;
    this.typeEnum = typeEnum;
    this.setConstant (constant);
  }
  
  /**
     * Creates a constant two-byte unsigned integer element.
     * @param val the value of the element
     * @return new constant GDPUnsignedInt object
     */ 
  public static GDPUnsignedInt C_U_INT16Factory (int val)
  {
    // Two bytes cap the value at 65535, but the constructor stores val as given; only later calls
    // to setValue clamp it.
    GDPUnsignedInt retVal = new GDPUnsignedInt (val, 2, 11, true);
    retVal.setConstant (true);
    return retVal;
  }
  
  /**
   * @return the number of bytes in the GDP file
   */
  public int getNumBytes ()
  {
    return numBytes;
  }
  
  /**
   * Sets the number of bytes in the file
   * @param numBytes the number of bytes to use
   */
  public void setNumBytes (int numBytes)
  {
    this.numBytes = numBytes;
    // Narrowing the width lowers the cap and pulls the current value down to it. Widening leaves
    // the value unchanged.
    maxValue = numBytes < 8 ? (1L << (numBytes*8)) - 1 : Long.MAX_VALUE;
    if (value > maxValue)
    {
      value = maxValue;
    }
  }
  
  /**
   * Returns the editor to be used on tables for this element. For example, a String
   * object might return a field, while a signedInt might return a spinner.
   * <p>
   * Using a flyweight pattern is perfectly acceptable for this.
   *
   * @return an editor suitable for this object to be placed in a table.
   */
  public TableCellEditor getDefaultTableCellEditor () 
  {
    // The field gets three text columns per byte and never fewer than six, so 4 bytes give 12
    // columns.
    JTextField field = new JTextField (getValue ().toString ());
    field.setColumns (java.lang.Math.max (numBytes*3, 6));
    return new DefaultCellEditor (field);
  }
  
  /**
   * Returns the renderer to be used on tables for this element. For example, a String
   * object might return a label to hold a string, while a signedInt might return a label
   * to hold a numeric string.
   * <p>
   * Using a flyweight pattern is perfectly acceptable for this.
   *
   * @return a cell renderer suitable for this object to be placed in a table.
   */
  public TableCellRenderer getDefaultTableCellRenderer ()
  {
    TableCellRenderer renderer;
    if (isConstant ())
    {
      renderer = new GDPConstantIntegerTableCellRenderer (getNumBytes ());
    } 
    else 
    {
      renderer = new GDPEditableTableCellRenderer ();
    }
    return renderer;
  }
  
  /**
   * Gets the default component for this element, used in the detail panel.
   *
   * @param topComp the top component (the TopComponent in NetBeans) for the main editor.
   * @return the component that will display the (vector/array) element's contents
   */
  public JComponent getDefaultComponent (GDPDataEditor topComp) 
  {
    GDPDefaultComponent defaultComponent;
    if (isInTable ())
    {
       defaultComponent = new UnsignedIntTableComponent (this, topComp);
    }
    else
    {
      defaultComponent = new GDPUnsignedIntDefaultComponent (this, topComp);
    }
    return defaultComponent;
  }
  
  /**
   * Returns the value in this element
   * @return the value for this element
   */
  public Object getValue ()
  {
    // From four bytes on the value can exceed Integer.MAX_VALUE, so it is boxed as a Long.
    // Narrower widths return an Integer, so callers and equals see a different boxed type
    // depending on width.
    if (numBytes >= 4)
    {
      return new Long(value);
    }
    else
    {
      return new Integer ((int) value);
    }
  }
  
  /**
   * Sets the value in this element. Note that if the value is an empty string, the value
   * will not be modified.
   * @param value the new value for this object
   * @param notify true if the observers should be notified, false otherwise
   */
  public void setValue (Object value, boolean notify) 
  {
    // A string that does not parse as a long, including an empty one, leaves the value unchanged.
    // Null resets it to 0, and any other type is logged and ignored.
    if (value instanceof Integer)
    {
      this.value = ((Integer) value).intValue ();
    }
    else if (value instanceof String)
    {
      try
      {
        this.value = (new Long((String) value)).longValue(); 
      }
      catch (NumberFormatException e)
      {
        DebugLog.addMessage ("UnsignedInt.setValue empty string. Ignoring.");
      }
    }
    else if (value instanceof Long)
    {
      this.value = ((Long) value).longValue ();
    }
    else if (value == null)
    {
      this.value = 0;
    }
    else
    {
      DebugLog.addMessage ("UnsignedInt setValue - bad class, instance of" +
              (value == null ? "null" : value.getClass ()));
    }
    // Every path ends with the value clamped into 0..maxValue. When maxValue is 0, which happens
    // with numBytes 0, the upper clamp is skipped.
    if (this.value > maxValue && maxValue != 0)
    {
      this.value = maxValue;
    }
    if (this.value < 0)
    {
      this.value = 0;
    }
    // Observers receive the clamped value, boxed the same way getValue returns it.
    if (notify)
    {
      setChanged ();
      notifyObservers (getValue ());
    }
  }
  
  /**
   * Determines if the value of this element is valid (for example, if the value
   * is required and is empty, or the value is outside of the range of min and max)
   * @return true if the value is formatted correctly, false if it is not
   */
  public boolean isValueValid ()
  {
    // setValue always clamps, but the constructor does not, so a value out of range from
    // construction is reported here.
    if(value >= 0 && value <= maxValue)
    {
      return true;
    } 
    else 
    {
      return false;
    }
  }
  
  /**
   * Returns true. 
   *
   * @return <b>true</b>
   */
  public boolean isSimpleField ()
  {
    return true;
  }
  
  /**
   * Returns a byte packed version of the value.
   *
   * @param buf the buffer to place the data in.
   * @param pos the position to start placing the value at
   * @return the bytes for this element
   */
  public int getBytes (byte[] buf, int pos)
  {
    // Bytes are written big-endian: the last byte of the field is filled first, from the lowest 8
    // bits. For 0x1234 in 2 bytes, buf[pos] gets 0x12 and buf[pos+1] gets 0x34. Bits above
    // numBytes*8 are dropped.
    long val = value;
    for (int i = 1; i <= numBytes; i++)
    {
      buf[pos+numBytes - i] = (byte)(val & 0xFF);
      val = val >> 8;
    }
    return numBytes;
  }
  
  /**
   * Returns the number of bytes necessary to store this value
   * @return the number of bytes of this element
   */
  public int getBytesLength ()
  {
    return numBytes;
  }
  
  /**
   * Returns the bytes necessary to store the GDPItem in GDP format
   * @param buf the bytes to stuff our bytes into
   * @param pos the position to start the bytes at
   * @param zeroValue true to zero the data, false to store the data
   * @return the number of bytes written
   */
  public int getGDPItemBytes (byte[] buf, int pos, boolean zeroValue) 
  {
    // The item is laid out as one name-length byte, the name bytes, one type-enum byte, then
    // numBytes of value. The length byte is a plain cast, so a name longer than 255 characters
    // wraps.
    int startingPos = pos;
    buf[pos++] = (byte) getName ().length ();
    byte[] nameArray = getName ().getBytes ();
    System.arraycopy (nameArray, 0, buf, pos, nameArray.length);
    pos += nameArray.length;
    buf[pos++] = (byte) typeEnum;
    // Zeroing writes the same number of bytes, so the item's size does not depend on zeroValue.
    if (zeroValue)
    {
      for (int i = 0; i < getBytesLength (); i++)
      {
        buf[pos++] = 0;
      }
    } 
    else
    {
      pos += getBytes (buf, pos);
    }
    return (pos - startingPos);
  }
  
  /**
   * Returns the number of bytes necessary to store this GDPItem.
   * @param zeroValue true to replace the data with a zero, false to calculate the
   *                  exact length of the file
   *
   * @return length in bytes of this GDPItem
   */
  public int getGDPItemBytesLength (boolean zeroValue)
  {
    // This matches the layout written by getGDPItemBytes. A name "gain" with 2 value bytes gives 4
    // + 1 + 1 + 2 = 8, and zeroValue does not change the size.
    int numBytes = getName().length() + 1; // +1 -- name length (single byte)
    numBytes++; // enum 
    numBytes += getBytesLength();
    return numBytes;
  }
  
  /**
   * Test this object's value and number of bytes against another element.
   * @param obj the object to compare to
   */
  public boolean equals (Object obj) 
  {
    if (obj instanceof GDPUnsignedInt)
    {
      GDPUnsignedInt uint = (GDPUnsignedInt) obj;
      // Elements of different widths are never equal, even when they hold the same number.
      if (!uint.getValue ().equals (getValue ()) || uint.getNumBytes () != numBytes)
      {
        return false;
      }
      else
      {
        return true;
      }
    }
    else
    {
      return false;
    }
  }
  
  /**
   * Returns a copy of this object
   *
   * @return a new GDPUnsignedInt object
   */
  public GDPElement createClone () 
  {
    // The constructor recomputes maxValue from numBytes rather than copying it.
    GDPUnsignedInt el = new GDPUnsignedInt (value, numBytes, typeEnum, isConstant ());
    copyCommonFields (el);
    return el;
  }  
  
  // <editor-fold defaultstate="collapsed" desc=" IconBase ">
  /**
   * Returns the path to the icon to be used in the navigator window.
   *
   * @return the icon (jpg/png/gif/etc) to use to display the element in that particular
   * state.
   */
  public String getIconBase ()
  {
    return ICON_IMAGE_PATH + "intIcon";
  }
  // </editor-fold>
  
  
}
