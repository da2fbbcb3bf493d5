/*
 * Shows one GDPStringList element either as a label or as a combo box of its options, and keeps
 * the two in step both ways. The element's value is an Integer index into getOptions(). The combo
 * box writes the new index on selection, and Observer.update moves the selection when the element
 * changes. writeLock stops each direction from echoing back into the other.
 */
package com.tallarix.phoenix.gdpdatasupport.gdpdefaultcomponents;

import com.tallarix.phoenix.gdpdatasupport.editor.GDPDataEditor;
import com.tallarix.phoenix.gdpdatasupport.gdpdataelements.GDPStringList;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JComboBox;
import javax.swing.JLabel;

/** Makes a combo box of the options of a GDPStringList object */
public class GDPStringListDefaultComponent extends GDPDefaultComponent
        implements Observer {

    private JComboBox<String> comboBox;
    private JLabel label;
    private boolean writeLock = false;

    /**
     * Creates a new GDPStringListDefaultComponent: a label for constant lists,
     * else a combo box of the options.
     *
     * @param data the GDPStringList element to encapsulate
     * @param topComp the editor containing this component
     */
    public GDPStringListDefaultComponent(GDPStringList data, GDPDataEditor topComp) {
        super(data, topComp);
        setLayout(new BorderLayout());
        // A list with no options gets a label too, since a combo box would have nothing to select.
        if (data.isConstant() || data.getOptions().length == 0) {
            // An invalid value is shown as empty text rather than as an option name.
            label = new JLabel(data.isValueValid() ? data.toString() : "");
            add(label, BorderLayout.CENTER);
        } else {
            comboBox = new JComboBox<String>(data.getOptions());
            comboBox.setToolTipText(getToolTipText());
            setAppropriateBorder(comboBox, false);
            // Only a valid value selects an index. Otherwise the combo box keeps the selection its
            // model starts with, the first option.
            if (data.isValueValid()) {
                comboBox.setSelectedIndex(((Integer) data.getValue()).intValue());
            }
            comboBox.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // An index of -1 means nothing is selected and writes nothing. The lock makes
                    // update ignore the notification this write causes.
                    if (!writeLock && comboBox.getSelectedIndex() >= 0) {
                        writeLock = true;
                        GDPStringListDefaultComponent.this.data.setValue(Integer.valueOf(comboBox.getSelectedIndex()), true);
                        writeLock = false;
                    }
                }
            });
            add(comboBox, BorderLayout.WEST);
        }
        data.addObserver(this);
    }

    @Override
    public void update(Observable o, Object arg) {
        if (o instanceof GDPStringList && !writeLock) {
            GDPStringList list = (GDPStringList) o;
            if (label != null) {
                label.setText(list.isValueValid() ? list.toString() : "");
            } else if (list.isValueValid()) {
                writeLock = true;
                // setSelectedIndex fires the action listener above; the lock keeps that event from
                // writing the same index back into the element.
                comboBox.setSelectedIndex(((Integer) list.getValue()).intValue());
                writeLock = false;
            }
        }
    }

    @Override
    public void setOpaque(boolean isOpaque) {
        super.setOpaque(isOpaque);
        if (label != null) {
            label.setOpaque(isOpaque);
        }
    }
}
