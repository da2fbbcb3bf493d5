/*
 * Boolean data element that stores one flag, writes it as a single byte and shows it in tables as
 * a centred check box. Constant instances come from create_C_BOOL and are written with the C_BOOL
 * type byte, while all others use BOOL. setValue accepts only Boolean objects and, when asked,
 * marks the element changed and passes the new value to its observers. The cell editor and the
 * cell renderer each build their check box once and reuse it for every cell.
 */
package com.tallarix.phoenix.gdpdatasupport.gdpdataelements;

import com.tallarix.phoenix.gdpdatasupport.editor.BluePanel;
import com.tallarix.phoenix.gdpdatasupport.editor.GDPDataEditor;
import com.tallarix.phoenix.gdpdatasupport.gdpdefaultcomponents.GDPBooleanDefaultComponent;
import com.tallarix.tbusprotocols.DebugLog;
import com.tallarix.tbusprotocols.gdp.GDPProtocol;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

public class GDPBoolean extends GDPAbstractDataElement
{
    private boolean value;
    GDPBoolean INSTANCE = this;
    
    public GDPBoolean(boolean value)
    {
        this.value = value;
        // Every constructor leaves the element editable; create_C_BOOL switches it to constant
        // afterwards.
        setConstant(false);
    }
    
    public GDPBoolean()
    {
        this(false);
    }

    public static GDPBoolean create_C_BOOL(boolean value)
    {
        GDPBoolean retVal = new GDPBoolean(value);
        retVal.setConstant(true);
        return retVal;
    }

    public int getBytes(byte[] buf, int pos)
    {
        // True becomes 1 and false becomes 0, and exactly one byte is written at pos.
        if (value) buf[pos] = 1;
        else buf[pos] = 0;
        return 1;
    }

    public int getBytesLength()
    {
        return 1;
    }

    public JComponent getDefaultComponent(GDPDataEditor topComp)
    {
        return new GDPBooleanDefaultComponent(this, topComp);
    }

    public boolean isSimpleField()
    {
        return true;
    }

    public GDPElement createClone()
    {
        GDPAbstractDataElement el = new GDPBoolean(value);
        copyCommonFields(el);
        return el;
    }

    public Object getValue()
    {
        return new Boolean(value);
    }

    public boolean isValueValid()
    {
        return true;
    }

    public void setValue(Object value, boolean notify)
    {
        // Logged even when the value is then ignored.
        DebugLog.addMessage("Boolean.setValue called, value=" + value);
        // Any value that is not a Boolean, null included, leaves the state unchanged and notifies
        // no one.
        if (value instanceof Boolean)
        {
            this.value = ((Boolean) value).booleanValue();
            if (notify)
            {
                // The element is marked changed before its observers are notified with the Boolean
                // passed in.
                setChanged();
                notifyObservers(value);
            }
        }
    }
    
    public String getIconBase() {
        return ICON_IMAGE_PATH + "booleanIcon";
    }

    public int getGDPItemBytes(byte[] buf, int pos, boolean zeroValue)
    {
        int startingPos = pos;
        
        buf[pos++] = (byte) getName().length();
        byte[] nameArray = getName().getBytes();
        System.arraycopy(nameArray, 0, buf, pos, nameArray.length);
        pos += nameArray.length;
        
        // element type: constant or editable boolean
        if (isConstant())
            buf[pos++] = GDPProtocol.C_BOOL; 
        else
            buf[pos++] = GDPProtocol.BOOL;
        
        // A zero value still takes one byte, which is why getGDPItemBytesLength ignores zeroValue.
        if (zeroValue)
            buf[pos++] = 0x00;
        else
            pos += getBytes(buf, pos);
        
        // E.g. an editable element named "on" and set to true writes 0x02, 'o', 'n', BOOL, 0x01
        // and returns 5.
        return pos - startingPos;
    }

    public int getGDPItemBytesLength(boolean zeroValue)
    {
        int numBytes = 0;
        // Length byte plus name, then one type byte and one value byte, matching getGDPItemBytes.
        numBytes = getName().length() + 1;
        
        numBytes += 1;
        
        numBytes += getBytesLength();
        
        return numBytes;
    }

    public TableCellRenderer getDefaultTableCellRenderer()
    {
        return new RendererJCheckBox();
    }

    @Override
    public TableCellEditor getDefaultTableCellEditor()
    {
        return new MyCellEditor();
    }
    
    /**
     * Editor holding one check box inside a GridBag panel, which centres it; the pair is created
     * on first use and reused for every edited cell.
     */
    private class MyCellEditor extends AbstractCellEditor implements TableCellEditor
    {
        private JCheckBox comp;
        private JPanel panel;
        
        public Object getCellEditorValue()
        {
            // Before any cell has been edited there is no box, so false is reported.
            if (comp != null)
                return comp.isSelected();
            else
                return false;
        }
        

        public Component getTableCellEditorComponent(final JTable table, Object value, boolean isSelected, int row, int column)
        {
            if (comp == null)
            {
                comp = new JCheckBox();
                panel = new JPanel();
                panel.setLayout(new GridBagLayout());
                panel.add(comp, new GridBagConstraints());
                // Added only once, inside the null check; toggling the box ends editing at once,
                // so a single click commits the new value.
                comp.addItemListener(new ItemListener()
                {

                    public void itemStateChanged(ItemEvent e)
                    {
                        stopCellEditing();
                    }
                    
                });
            }
            
            panel.setOpaque(true);
            panel.setBorder(BorderFactory.createLineBorder(MELNENIX_YELLOW_2));
            if (isSelected)
                panel.setBackground(table.getSelectionBackground());
            else
                panel.setBackground(table.getBackground());
            // The cell value must be a Boolean, or the cast fails.
            comp.setSelected(((Boolean) value).booleanValue());
            return panel;
        }
        
    }

    /**
     * Renderer built like the editor, but with a border that shows focus and a box greyed out for
     * constants.
     */
    private class RendererJCheckBox implements TableCellRenderer
    {
        private JCheckBox comp;
        private JPanel panel;

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
        {
            if (comp == null)
            {
                comp = new JCheckBox();
                // Whether the box is enabled is decided only on the first render and is kept after
                // that.
                if (isConstant()) comp.setEnabled(false);
                panel = new JPanel();
                panel.setLayout(new GridBagLayout());
                panel.add(comp, new GridBagConstraints());
            }
            // A yellow border marks the focused cell and a blue one all other cells.
            if (hasFocus)
                panel.setBorder(BorderFactory.createLineBorder(MELNENIX_YELLOW_2));
            else
                panel.setBorder(BorderFactory.createLineBorder(BluePanel.MELNENIX_BLUE_1));

            panel.setOpaque(true);
            if (isSelected)
                panel.setBackground(table.getSelectionBackground());
            else
                panel.setBackground(table.getBackground());
            comp.setSelected(((Boolean) value).booleanValue());
            return panel;
        }
        
    }
}
