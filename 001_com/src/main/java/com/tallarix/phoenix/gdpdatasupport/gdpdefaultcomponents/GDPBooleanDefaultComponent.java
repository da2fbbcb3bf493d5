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
    private JCheckBox jCheckBox1;

    public GDPBooleanDefaultComponent(GDPBoolean data, GDPDataEditor topComp)
    {
        super(data, topComp);
        initComponents();
        jCheckBox1.setSelected(((Boolean)data.getValue()).booleanValue());

        data.addObserver(this);
        jCheckBox1.setEnabled(!data.isConstant());
    }

    private void initComponents()
    {
        jCheckBox1 = new JCheckBox();
        jCheckBox1.setToolTipText(getToolTipText());
        setAppropriateBorder(jCheckBox1, data.isConstant());

        setLayout(new BorderLayout());
        jCheckBox1.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                jCheckBox1ActionPerformed(evt);
            }
        });
        add(jCheckBox1, BorderLayout.CENTER);

    }

    private void jCheckBox1ActionPerformed(ActionEvent evt)
    {
        data.setValue(new Boolean(jCheckBox1.isSelected()), true);
    }

    public void update(Observable o, Object arg)
    {
        jCheckBox1.setSelected(((Boolean)arg).booleanValue());
    }

    public void setOpaque(boolean isOpaque)
    {
        super.setOpaque(isOpaque);
        if(jCheckBox1 != null)
        {
            jCheckBox1.setOpaque(isOpaque);
        }
    }

    public void setBackground(Color bg)
    {
        super.setBackground(bg);
        if(jCheckBox1 != null)
        {
            jCheckBox1.setBackground(bg);
        }
    }
}
