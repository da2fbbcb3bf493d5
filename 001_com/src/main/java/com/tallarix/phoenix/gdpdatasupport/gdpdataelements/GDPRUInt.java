/*
 * Holds an integer limited to a min..max range and stored in 1, 2 or 4 bytes. setValue accepts
 * Integer or numeric String input, clamps it to the range and notifies observers, and isValueValid
 * rechecks the range after min or max change. getGDPItemBytes writes the range bounds and then the
 * value into an item record whose size getGDPItemBytesLength predicts. The table editor is a plain
 * text field sized from the width.
 */
package com.tallarix.phoenix.gdpdatasupport.gdpdataelements;

import com.tallarix.phoenix.gdpdatasupport.editor.GDPDataEditor;
import com.tallarix.phoenix.gdpdatasupport.gdpdefaultcomponents.GDPConstantTableCellRenderer;
import com.tallarix.phoenix.gdpdatasupport.gdpdefaultcomponents.GDPEditableTableCellRenderer;
import com.tallarix.phoenix.gdpdatasupport.gdpdefaultcomponents.GDPRUIntDefaultComponent;
import com.tallarix.tbusprotocols.DebugLog;

import javax.swing.DefaultCellEditor;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

public class GDPRUInt extends GDPAbstractDataElement {

  private int min;
  private int max;
  private int value;
  private int numBytes;
  private GDPRUInt INSTANCE = this;
  private int typeEnum;
  /**
   * The last value stored by setValue, after clamping.
   */
  private int oldValue;

  public GDPRUInt(int min, int max, int value, int numBytes, int typeEnum) {
    this.min = min;
    this.max = max;
    this.value = value;
    this.numBytes = numBytes;
    this.typeEnum = typeEnum;
  }

  /**
   * Equal when min, max, value and width all match; typeEnum is not compared.
   */
  public boolean equals(Object obj) {
    if (obj instanceof GDPRUInt) {
      GDPRUInt ruint = (GDPRUInt) obj;

      if (ruint.getMin() != this.getMin() || ruint.getMax() != this.getMax() || !ruint.getValue().equals(this.getValue())
          || ruint.getNumBytes() != this.getNumBytes()) {
        return false;
      } else {
        return true;
      }
    } else {
      return false;
    }
  }

  public int getNumBytes() {
    return numBytes;
  }

  public int getMin() {
    return min;
  }

  /**
   * Changing min or max does not re-clamp the current value; isValueValid then reports whether it
   * still fits.
   */
  public void setMin(int min) {
    this.min = min;
  }

  public int getMax() {
    return max;
  }

  public void setMax(int max) {
    this.max = max;
  }

  public Object getValue() {
    return new Integer(value);
  }

  /**
   * Synchronized, so calls on one instance run one at a time. Strings that fail to parse are
   * logged and ignored, and arguments of other types are ignored without a log entry.
   */
  public synchronized void setValue(Object value, boolean notify) {
    Integer newValue = null;
    
    if (value instanceof String) {
      try {
        newValue = Integer.valueOf((String) value);
      } catch (NumberFormatException e) {
        DebugLog.addMessage("RUint.setValue empty string. Ignoring.");
      }
    } else if (value instanceof Integer) {
      newValue = (Integer) value;
    }

    if (newValue != null) {
      this.value = newValue;

      // Clamp to the range: with min 0 and max 100, 150 becomes 100 and -5 becomes 0.
      if (this.value > max) {
        this.value = max; // clamp to max value
      } else if (this.value < min) {
        this.value = min; // clamp to min value
      }

      oldValue = this.value;
      
      if (notify) {
        setChanged();
        // Observers receive the argument as passed, such as the String "150", not the clamped
        // value.
        notifyObservers(value);
      }
    }
  }

  public boolean isValueValid() {
    if (min <= value && value <= max) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Writes the low numBytes bytes of value most-significant first and returns numBytes.
   */
  public int getBytes(byte buf[], int pos) {
    int i, val;
    val = value;
    for (i = 1; i <= numBytes; i++) {
      buf[pos + numBytes - i] = (byte) (val & 0xFF);
      val >>= 8;
    }
    return (numBytes);
  }

  public int getBytesLength() {
    return numBytes;
  }

  public int getGDPItemBytes(byte buf[], int pos, boolean zeroValue) {
    int startingPos = pos;
    buf[pos++] = (byte) this.getName().length();

    byte[] nameArray = this.getName().getBytes();
    System.arraycopy(nameArray, 0, buf, pos, nameArray.length);
    pos += nameArray.length;

    buf[pos++] = (byte) typeEnum;

    // The bounds come before the value, each in numBytes big-endian bytes: with 2 bytes, min 0 and
    // max 1000 give 0x00, 0x00, 0x03, 0xE8. Other widths write no bounds.
    switch (numBytes) {
    case 1:
      buf[pos++] = (byte) min;
      buf[pos++] = (byte) max;
      break;
    case 2:
      buf[pos++] = (byte) (min >> 8);
      buf[pos++] = (byte) min;
      buf[pos++] = (byte) (max >> 8);
      buf[pos++] = (byte) max;
      break;
    case 4:
      buf[pos++] = (byte) (min >> 24);
      buf[pos++] = (byte) (min >> 16);
      buf[pos++] = (byte) (min >> 8);
      buf[pos++] = (byte) min;
      buf[pos++] = (byte) (max >> 24);
      buf[pos++] = (byte) (max >> 16);
      buf[pos++] = (byte) (max >> 8);
      buf[pos++] = (byte) max;
      break;
    default:
    }

    if (zeroValue) {
      for (int i = 0; i < this.getBytesLength(); i++) {
        buf[pos++] = 0;
      }
    } else {
      pos += this.getBytes(buf, pos);
    }
    return (pos - startingPos);
  }

  /**
   * The length byte plus the name, one type byte, numBytes each for min and max, then the value
   * bytes.
   */
  public int getGDPItemBytesLength(boolean zeroValue) {
    int numBytes = this.getName().length() + 1;
    numBytes++;
    numBytes += this.getNumBytes();
    numBytes += this.getNumBytes();
    numBytes += this.getBytesLength();
    return numBytes;
  }

  public TableCellEditor getDefaultTableCellEditor() {
    JTextField field = new JTextField(this.getValue().toString());
    // About three columns per byte with a floor of 8: 4 bytes give 12 columns and 1 byte gives 8.
    field.setColumns(Math.max(numBytes * 3, 8));
    return new DefaultCellEditor(field);
  }

  public TableCellRenderer getDefaultTableCellRenderer() {
    TableCellRenderer renderer;
    if (this.isConstant()) {
      renderer = new GDPConstantTableCellRenderer();
    } else {
      renderer = new GDPEditableTableCellRenderer();
    }
    return renderer;
  }

  public JComponent getDefaultComponent(GDPDataEditor topComp) {
    return new GDPRUIntDefaultComponent(this, topComp);
  }

  public boolean isSimpleField() {
    return true;
  }

  public GDPElement createClone() {
    GDPRUInt el = new GDPRUInt(min, max, value, numBytes, typeEnum);
    this.copyCommonFields(el);
    return el;
  }

  public String getIconBase() {
    return ICON_IMAGE_PATH + "intIcon";
  }
}
