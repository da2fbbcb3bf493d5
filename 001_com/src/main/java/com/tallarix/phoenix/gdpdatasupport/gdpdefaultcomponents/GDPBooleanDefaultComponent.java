/*
 * Binds a GDPBoolean to a check box in both directions. Clicks write the new state into the data
 * element. As an Observer, the component receives the element's notifications and copies the
 * Boolean argument back onto the box. Constant elements show a disabled box.
 */
package com.tallarix.phoenix.gdpdatasupport.gdpdefaultcomponents;

import com.tallarix.phoenix.gdpdatasupport.editor.GDPDataEditor;
import com.tallarix.phoenix.gdpdatasupport.gdpdataelements.GDPBoolean;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JCheckBox;

public class GDPBooleanDefaultComponent extends GDPDefaultComponent
        implements Observer
{
    private JCheckBox checkBox;

    public GDPBooleanDefaultComponent(GDPBoolean data, GDPDataEditor topComp)
    {
        super(data, topComp);
        // Runs after the superclass constructor because initComponents reads the inherited data
        // field when it picks the border.
        initComponents();
        checkBox.setSelected(((Boolean)data.getValue()).booleanValue());

        data.addObserver(this);
        checkBox.setEnabled(!data.isConstant());
    }

    private void initComponents()
    {
        checkBox = new JCheckBox();
        checkBox.setToolTipText(getToolTipText());
        setAppropriateBorder(checkBox, data.isConstant());

        setLayout(new BorderLayout());
        checkBox.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                checkBoxActionPerformed(evt);
            }
        });
        add(checkBox, BorderLayout.CENTER);

    }

    private void checkBoxActionPerformed(ActionEvent evt)
    {
        // Passes true as the second argument, as the user-driven write in the fixed-point
        // component does.
        data.setValue(new Boolean(checkBox.isSelected()), true);
    }

    /**
     * Expects arg to be a Boolean; any other type throws ClassCastException. setSelected fires no
     * action event, so copying the value here does not write it back into data.
     */
    public void update(Observable o, Object arg)
    {
        checkBox.setSelected(((Boolean)arg).booleanValue());
    }

    public void setOpaque(boolean isOpaque)
    {
        super.setOpaque(isOpaque);
        // checkBox is null until initComponents runs, so calls made before then change only the
        // panel.
        if(checkBox != null)
        {
            checkBox.setOpaque(isOpaque);
        }
    }

    public void setBackground(Color bg)
    {
        super.setBackground(bg);
        if(checkBox != null)
        {
            checkBox.setBackground(bg);
        }
    }
}
