/*
 * Holds a signed integer of 1, 2 or 4 bytes that callers set from an Integer or a numeric String.
 * The value is clamped to the signed range of its width and written out as big-endian bytes. The
 * constructor and setNumBytes derive maxValue from the width, and setValue and isValueValid test
 * against maxValue and -maxValue-1. getBytes supplies the value part of the item record built by
 * getGDPItemBytes, whose size getGDPItemBytesLength predicts.
 */
package com.tallarix.phoenix.gdpdatasupport.gdpdataelements;

import com.tallarix.phoenix.gdpdatasupport.editor.GDPDataEditor;
import com.tallarix.phoenix.gdpdatasupport.gdpdefaultcomponents.GDPConstantTableCellRenderer;
import com.tallarix.phoenix.gdpdatasupport.gdpdefaultcomponents.GDPEditableTableCellRenderer;
import com.tallarix.phoenix.gdpdatasupport.gdpdefaultcomponents.GDPIntDefaultComponent;
import com.tallarix.tbusprotocols.DebugLog;

import javax.swing.JComponent;
import javax.swing.table.TableCellRenderer;

public class GDPInt extends GDPAbstractDataElement {

  private int value;
  private int numBytes;
  private GDPInt INSTANCE = this;
  private int maxValue;
  private int typeEnum;

  public GDPInt(int value, int numBytes, int typeEnum) {
    this.value = value;
    this.numBytes = numBytes;
    this.typeEnum = typeEnum;
    // Widths other than 1, 2 or 4 fall back to the one-byte limit of 127, and the value passed in
    // is not clamped here.
    switch (numBytes) {
    case 1:
      maxValue = Byte.MAX_VALUE;
      break;
    case 2:
      maxValue = Short.MAX_VALUE;
      break;
    case 4:
      maxValue = Integer.MAX_VALUE;
      break;
    default:
      maxValue = Byte.MAX_VALUE;
      break;
    }
  }

  public int getNumBytes() {
    return numBytes;
  }

  public void setNumBytes(int numBytes) {
    this.numBytes = numBytes;
    // Largest signed value of numBytes bytes, computed in long so the 4-byte case does not
    // overflow: 1 byte gives 127, 2 bytes give 32767 and 4 bytes give 2147483647. Only the upper
    // bound is applied here.
    maxValue = (int) ((1L << numBytes * 8 - 1) - 1);
    if (value > maxValue) {
      value = maxValue;
    }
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
    GDPIntDefaultComponent defaultComponent;
    if (this.isInTable()) {
      defaultComponent = new GDPIntDefaultComponent(this, topComp);
    } else {
      defaultComponent = new GDPIntDefaultComponent(this, topComp);
    }
    return defaultComponent;
  }

  public Object getValue() {
    return new Integer(value);
  }

  public void setValue(Object value, boolean notify) {
    if (value instanceof Integer) {
      this.value = ((Integer) value).intValue();
      DebugLog.addMessage("Int.setValue(Integer) called, value = " + value);
    } else if (value instanceof String) {
      // A string that is not a decimal int makes the Integer constructor throw
      // NumberFormatException, so the value is left unchanged.
      this.value = new Integer((String) value).intValue();
      DebugLog.addMessage("Int.setValue(String) called, value = " + value);
    } else {
      DebugLog.addMessage("Int setValue - bad class, instance of" + (value == null ? "null" : value.getClass()));
    }

    // Clamp into the signed range of the width: with numBytes 1, 200 becomes 127 and -300 becomes
    // -128.
    if ((this.value > maxValue) && (maxValue != 0)) {
      this.value = maxValue;
    }

    if (this.value < -maxValue - 1) {
      this.value = -maxValue - 1;
    }

    if (notify) {
      this.notifySetValue(getValue());
    }
  }

  public boolean isValueValid() {
    if (value < -maxValue - 1 || value > maxValue) {
      return false;
    }
    return true;
  }

  public boolean isSimpleField() {
    return true;
  }

  /**
   * Writes the low numBytes bytes most-significant first, so 0x1234 in two bytes gives 0x12, 0x34
   * and -1 gives 0xFF, 0xFF. Returns the number of bytes written.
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

  /**
   * Equal when value and width match; typeEnum and the inherited common fields are not compared.
   */
  public boolean equals(Object obj) {
    if (obj instanceof GDPInt) {
      GDPInt other = (GDPInt) obj;

      if (!other.getValue().equals(this.getValue()) || other.getNumBytes() != numBytes) {
        return false;
      } else {
        return true;
      }
    } else {
      return false;
    }
  }

  public GDPElement createClone() {
    GDPInt el = new GDPInt(value, numBytes, typeEnum);
    this.copyCommonFields(el);
    return el;
  }

  public String getIconBase() {
    return ICON_IMAGE_PATH + "intIcon";
  }

  /**
   * Record layout: one byte holding the name's character count, the name bytes in the platform
   * default charset, one type byte, then numBytes value bytes, all zero when zeroValue is set.
   * Returns the number of bytes written.
   */
  public int getGDPItemBytes(byte buf[], int pos, boolean zeroValue) {
    int startingPos = pos;

    buf[pos++] = (byte) this.getName().length();

    byte nameArray[] = this.getName().getBytes();
    System.arraycopy(nameArray, 0, buf, pos, nameArray.length);
    pos += nameArray.length;

    buf[pos++] = (byte) typeEnum;
    if (zeroValue) {
      for (int i = 0; i < this.numBytes; i++) {
        buf[pos++] = 0;
      }
    } else {
      pos += this.getBytes(buf, pos);
    }

    return (pos - startingPos);
  }

  /**
   * Mirrors getGDPItemBytes: the length byte plus the name, one type byte, then the value bytes.
   * zeroValue does not change the size.
   */
  public int getGDPItemBytesLength(boolean zeroValue) {
    int numBytes = this.getName().length() + 1;
    numBytes++;
    numBytes += this.getBytesLength();
    return numBytes;
  }

}
