/*
 * Represents a bit mask of size bits that either allows any combination of bits (multi) or exactly
 * one set bit (single), and shows it in a JTable with a clickable bit component. setValue,
 * setValueOf and invertBit change the int value and notify observers, and isValueValid checks the
 * single-bit rule. getBytes writes size/8 bytes big-endian into the item record built by
 * getGDPItemBytes. The inner EditorMask acts as both renderer and editor; its lazily built panel
 * ends the edit on clicks and on the Clear/Set buttons, so the table reads back the selection.
 */
package com.tallarix.phoenix.gdpdatasupport.gdpdataelements;

import com.tallarix.phoenix.gdpdatasupport.editor.BluePanel;
import com.tallarix.phoenix.gdpdatasupport.editor.GDPDataEditor;
import com.tallarix.phoenix.gdpdatasupport.gdpdefaultcomponents.GDPMaskDefaultComponent;
import com.tallarix.phoenix.gdpdatasupport.gdpdefaultcomponents.MaskVisualComponent;
import com.tallarix.phoenix.gdpdatasupport.gdpdefaultcomponents.SquareButton;
import com.tallarix.tbusprotocols.DebugLog;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

public class GDPMask extends GDPAbstractDataElement {

  /**
   * Number of bits in the mask. getBytes and getBytesLength use size/8 bytes, so bits past the
   * last whole byte are not written.
   */
  private int size;
  /**
   * True lets any set of bits be on; false limits the mask to one set bit.
   */
  private boolean isMulti;
  private int value;
  private int typeEnum;

  public GDPMask(int size, boolean isMulti, int value, int typeEnum) {
    this.size = size;
    this.isMulti = isMulti;
    this.value = value;
    this.typeEnum = typeEnum;
  }

  public int getSize() {
    return size;
  }

  public void setSize(int size) {
    this.size = size;
  }

  public boolean isMulti() {
    return isMulti;
  }

  public void setMulti(boolean isMulti) {
    this.isMulti = isMulti;
  }

  public Object getValue() {
    return new Integer(this.value);
  }

  public void setValue(Object value, boolean notify) {
    if (value instanceof Integer) {
      if (this.isMulti) {
        DebugLog.addMessage("MULTI mask setValue called, val=" + value);
        this.value = ((Integer) value).intValue();
      } else {
        // single
        if (((Integer) value).intValue() != 0) {
          int intVal = ((Integer) value).intValue();
          int bitmask = 1;
          for (int i = 0; i < size; i++) {
            if ((intVal & bitmask) != 0) {
              this.value = bitmask;
              break;
            }
            bitmask <<= 1;
          }
        } else {
          this.value = 1;
        }
      }
    } else {
      DebugLog.addMessage("Mask setValue - bad class, instance of" + (value == null ? "null" : value.getClass()));
    }

    if (notify) {
      this.setChanged();
      notifyObservers(new Integer(this.value));
    }

  }

  /**
   * Multi masks are always valid. Single masks are valid only when exactly one of the low size
   * bits is set; bits at or above size are ignored, so zero is invalid.
   */
  public boolean isValueValid() {
    int i, bitmask;
    boolean bitIsSet = false;
    if (this.isMulti()) {
      return true;
    } else {
      bitmask = 1;
      for (i = 0; i < size; i++) {
        if ((value & bitmask) != 0) {
          if (bitIsSet) {
            return false;
          } else {
            bitIsSet = true;
          }
        }
        bitmask <<= 1;
      }
      return bitIsSet;
    }
  }

  public boolean getValueOf(int bitNum) {
    if ((value & (1 << bitNum)) != 0) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * In single mode, switching a bit on first clears the others, so only that bit remains. The
   * clear runs before the range check, so an out-of-range bitNum with on leaves value at 0; any
   * other out-of-range call changes nothing. Observers are notified in every case.
   */
  public void setValueOf(int bitNum, boolean on) {
    if (!this.isMulti && on) {
      this.value = 0;
    }

    if (bitNum < size) {
      if (on) {
        this.value = this.value | (1 << bitNum);
      } else {
        this.value = this.value & ~(1 << bitNum);
      }
    }
    this.setChanged();
    this.notifyObservers(this.getValue());
  }

  /**
   * Only multi masks are toggled. Single masks and out-of-range bits stay unchanged, but observers
   * are still notified.
   */
  public void invertBit(int bitNum) {
    if (this.isMulti && bitNum < size) {
      this.value = this.value ^ (1 << bitNum);
    }

    this.setChanged();
    this.notifyObservers(this.getValue());
  }

  public int intValue() {
    return this.value;
  }

  /**
   * Writes size/8 bytes most-significant first: with size 16, value 0x0102 gives 0x01, 0x02.
   * Returns the count written.
   */
  public int getBytes(byte buf[], int pos) {
    int i, numBytes, val;

    numBytes = size / 8;

    val = value;

    for (i = 1; i <= numBytes; i++) {
      buf[pos + numBytes - i] = (byte) (val & 0xFF);
      val >>= 8;
    }

    return numBytes;
  }

  public int getBytesLength() {
    return size / 8;
  }

  /**
   * Record layout: a name-length byte, the name bytes, a type byte, then the mask bytes or as many
   * zeros.
   */
  public int getGDPItemBytes(byte buf[], int pos, boolean zeroValue) {
    int startingPos = pos;
    buf[pos++] = (byte) this.getName().length();

    byte[] nameArray = this.getName().getBytes();
    System.arraycopy(nameArray, 0, buf, pos, nameArray.length);
    pos += nameArray.length;

    buf[pos++] = (byte) typeEnum;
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
   * The length byte plus the name, one type byte and size/8 mask bytes, matching getGDPItemBytes.
   */
  public int getGDPItemBytesLength(boolean zeroValue) {
    int numBytes = this.getName().length() + 1;
    numBytes++;
    numBytes += this.getBytesLength();
    return numBytes;
  }

  public boolean equals(Object obj) {
    if (obj instanceof GDPMask) {
      GDPMask mask = (GDPMask) obj;
      return this.getSize() == mask.getSize() && this.getValue().equals(mask.getValue())
          && this.isMulti == mask.isMulti();
    } else {
      return false;
    }
  }

  public JComponent getDefaultComponent(GDPDataEditor topComp) {
    return new GDPMaskDefaultComponent(this, topComp);
  }

  public boolean isSimpleField() {
    return true;
  }

  public GDPElement createClone() throws CloneNotSupportedException {
    GDPMask el = new GDPMask(size, isMulti, value, typeEnum);
    this.copyCommonFields(el);
    return el;
  }

  public String toString() {
    return Integer.toHexString(value);
  }

  /**
   * Each call builds a new EditorMask, so the renderer and the editor do not share a component.
   */
  public TableCellRenderer getDefaultTableCellRenderer() {
    return new EditorMask();
  }

  public TableCellEditor getDefaultTableCellEditor() {
    return new EditorMask();
  }

  /**
   * Serves as both cell renderer and cell editor. The editor path reuses the renderer code with
   * hasFocus forced true, so a cell being edited gets the focus border.
   */
  private class EditorMask extends AbstractCellEditor implements TableCellEditor, TableCellRenderer {

    private MaskVisualComponent comp;
    private JPanel panel;
    private boolean clicked;
    private int clickX;
    private int clickY;

    public EditorMask() {
      clicked = false;
    }

    /**
     * The edited value is the visual component's current selection. The stopCellEditing calls in
     * the listeners below make the table fetch it.
     */
    public Object getCellEditorValue() {
      return new Integer(comp.getSelection());
    }

    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
      return getTableCellRendererComponent(table, value, isSelected, true, row, column);
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
        int row, int column) {
      // Built once on first use and reused for every cell this instance paints, taking its bit
      // count and mode from the enclosing mask.
      if (comp == null) {
        comp = new MaskVisualComponent(GDPMask.this.getSize(), GDPMask.this.isMulti(), true, SquareButton.getInstance());
        comp.addChangeListener(new ChangeListener() {
          public void stateChanged(ChangeEvent e) {
            stopCellEditing();
          }
        });
        panel = new JPanel(new FlowLayout(FlowLayout.CENTER));

        panel.add(comp);

        JPanel clearSet = new JPanel(new GridLayout(1, 2, 0, 0));
        JButton button;

        button = new JButton("Clear");

        clearSet.add(button);

        button.setBackground(panel.getBackground());
        button.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            comp.setSelection(0);
            stopCellEditing();
          }
        });

        button = new JButton("Set");

        clearSet.add(button);

        panel.add(clearSet);
        button.setBackground(panel.getBackground());
        button.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            // -1 has every bit set in two's complement and is passed as the all-on selection.
            comp.setSelection(-1);
            stopCellEditing();
          }
        });
      }

      if (hasFocus) {
        panel.setBorder(BorderFactory.createLineBorder(GDPDataElement.MELNENIX_YELLOW_2));
      } else {
        panel.setBorder(BorderFactory.createLineBorder(BluePanel.MELNENIX_BLUE_1));
      }

      panel.setOpaque(true);
      if (isSelected) {
        panel.setBackground(table.getSelectionBackground());
      } else {
        panel.setBackground(table.getBackground());
      }

      // Cell values must be Integer. The shared component is reset to each cell's value on every
      // call.
      comp.setSelection(((Integer) value).intValue());

      return panel;
    }
  }

  public String getIconBase() {
    return ICON_IMAGE_PATH + "maskIcon";
  }
}
