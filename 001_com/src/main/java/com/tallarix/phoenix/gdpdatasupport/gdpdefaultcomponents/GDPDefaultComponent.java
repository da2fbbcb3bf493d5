/*
 * Base editing panel for one data element, kept together with its owning editor. While the panel
 * is part of a displayed component hierarchy it registers as an observer of the element, and
 * leaves that registration when removed, so element changes reach update(), which subclasses
 * override. A static helper recolors an editing control from the look-and-feel's text field
 * colors, depending on whether the value is constant.
 */
package com.tallarix.phoenix.gdpdatasupport.gdpdefaultcomponents;

import com.tallarix.common.lnf.UIUtils;
import com.tallarix.phoenix.gdpdatasupport.editor.GDPDataEditor;
import com.tallarix.phoenix.gdpdatasupport.gdpdataelements.GDPAbstractDataElement;
import com.tallarix.phoenix.gdpdatasupport.gdpdataelements.GDPDataElement;
import com.tallarix.tbusprotocols.DebugLog;

import java.awt.Color;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.UIManager;

public class GDPDefaultComponent extends JPanel implements Observer
{
    private static final long serialVersionUID = 60018415224051384L;

    protected GDPDataElement data;
    protected GDPDataEditor topComp;

    /**
     * Translucent white: alpha 80 out of 255, about 31 percent opaque.
     */
    protected static Color DEFAULT_FOCUS_COLOR = new Color(255,255,255,80);

    public GDPDefaultComponent(GDPDataElement data, GDPDataEditor topComp)
    {
        this.data = data;
        this.topComp = topComp;
    }

    /**
     * The base implementation only logs; subclasses override it to copy the element's new value
     * into their controls.
     */
    public void update(Observable o, Object arg)
    {
        DebugLog.addMessage("GDPDefaultComponent.update() called");
    }

    /**
     * Pairs with addNotify: once the panel leaves the hierarchy it stops being notified. Only
     * GDPAbstractDataElement instances take observers here. The data element must be non-null,
     * since its name is read first.
     */
    public void removeNotify()
    {
        super.removeNotify();
        DebugLog.addMessage("GDPDefaultComponent "+data.getName()+" removeNotify");
        if(data instanceof GDPAbstractDataElement)
        {
            GDPAbstractDataElement obs = (GDPAbstractDataElement)data;
            obs.deleteObserver(this);
        }
    }

    /**
     * Registration happens when the panel joins a displayed hierarchy, so a panel that is removed
     * and added again is registered again.
     */
    public void addNotify()
    {
        super.addNotify();
        if(data instanceof GDPAbstractDataElement)
        {
            GDPAbstractDataElement obs = (GDPAbstractDataElement)data;
            obs.addObserver(this);
        }        
    }

    public GDPDataElement getDataElement()
    {
        return data;
    }

    /**
     * Hook for subclasses to redraw from the element; it does nothing here.
     */
    public void refreshUI(){}

    /**
     * Logs the element's name, or its class when the name is empty.
     */
    protected void finalize() throws Throwable
    {
        super.finalize();
        if (data.getName().length() > 0)
        {
            DebugLog.addMessage("GDPDefaultComponent " + data.getName() +
                                " finalized");
        }
        else
        {
            DebugLog.addMessage("GDPDefaultComponent " + data.getClass() +
                                " finalized");
        }
    }

    /**
     * Sets colors, not a border: editable controls get TextField.background/foreground, constant
     * ones the inactive pair. It does nothing unless the common look and feel is active and the
     * control is non-null.
     */
    public static void setAppropriateBorder(JComponent editingControl,
                                            boolean isConstant)
    {
        if (UIUtils.rossCommonLookAndFeel() && editingControl != null)
        {
            if (!isConstant)
            {
                Color myBGColor = UIManager.getColor(
                        "TextField.background");
                Color myFGColor = UIManager.getColor(
                        "TextField.foreground");
                // Both colors must exist, so a control never gets half of a pair and keeps its
                // current colors otherwise.
                if (myBGColor != null && myFGColor != null)
                {
                    editingControl.setBackground(myBGColor);
                    editingControl.setForeground(myFGColor);
                }
            }
            else
            {
                Color myBGColor = UIManager.getColor(
                        "TextField.inactiveBackground");
                Color myFGColor = UIManager.getColor(
                        "TextField.inactiveForeground");
                if (myBGColor != null && myFGColor != null)
                {
                    editingControl.setBackground(myBGColor);
                    editingControl.setForeground(myFGColor);
                }
            }
        }
    }

}
