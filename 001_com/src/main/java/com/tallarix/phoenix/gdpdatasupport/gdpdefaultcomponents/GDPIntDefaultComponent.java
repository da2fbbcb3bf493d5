/*
 * Edits an integer element with a spinner bounded either by the element's byte width or by its own
 * minimum and maximum. Spinner changes flow through a change listener into the element, and
 * element changes come back through update() into the spinner model. Each constructor sets the
 * bounds before calling init, which builds the model before initComponents installs it in the
 * spinner.
 */
package com.tallarix.phoenix.gdpdatasupport.gdpdefaultcomponents;

import com.tallarix.phoenix.gdpdatasupport.editor.GDPDataEditor;
import com.tallarix.phoenix.gdpdatasupport.gdpdataelements.GDPAbstractDataElement;
import com.tallarix.phoenix.gdpdatasupport.gdpdataelements.GDPInt;
import com.tallarix.phoenix.gdpdatasupport.gdpdataelements.GDPRangedInt;
import com.tallarix.tbusprotocols.DebugLog;

import java.awt.FlowLayout;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class GDPIntDefaultComponent extends GDPDefaultComponent
        implements Observer
{
    private SpinnerNumberModel model;
    private int maxValue;
    private int minValue;

    public GDPIntDefaultComponent(GDPInt data, GDPDataEditor topComp)
    {
        super(data, topComp);
        // Signed range from the byte count, e.g. 2 bytes: 1<<15 = 32768, minus 1 gives 32767, and
        // min is -32768. With 4 bytes, 1<<31 wraps to Integer.MIN_VALUE and minus 1 wraps to
        // Integer.MAX_VALUE, so the full int range results.
        maxValue = (1 << (data.getNumBytes()*8 - 1)) - 1;
        minValue = -maxValue - 1;
        init();
    }

    public GDPIntDefaultComponent(GDPRangedInt data, GDPDataEditor topComp)
    {
        super(data, topComp);
        maxValue = data.getMaxValue();
        minValue = data.getMinValue();
        init();
    }


    private void init()
    {
        try
        {
            // The element's value must be an Integer. SpinnerNumberModel throws
            // IllegalArgumentException when it lies outside [min, max]; that is caught below and
            // logged, and the panel then gets no spinner.
            model = new SpinnerNumberModel(((Integer)data.getValue()).intValue(), minValue, maxValue, 1);
            model.addChangeListener(changeL);
            initComponents();
            // The model already holds this value, and it fires change events only when the value
            // differs, so this does not write back to the element.
            jSpinnerValue.setValue((Integer)data.getValue());
            jSpinnerValue.setToolTipText(getToolTipText());

            // The default spinner editor's first child is its text field; the listener attached to
            // it only logs focus changes.
            jSpinnerValue.getEditor().getComponent(0).addFocusListener(new IntFocusListener(this));
            if(data instanceof GDPAbstractDataElement)
            {
                ((GDPAbstractDataElement)data).addObserver(this);
            }
        }
        catch(IllegalArgumentException ex)
        {
            DebugLog.addMessage(ex.getMessage());
            DebugLog.addMessage("name: "+data.getName()+", value: "+(Integer)data.getValue());
        }
    }

    /**
     * Field initializers run after the super constructor returns and before the constructor body,
     * so this listener already exists when init uses it.
     */
    private ChangeListener changeL = new ChangeListener()
    {
        public void stateChanged(ChangeEvent e)
        {
            spinnerModelChanged(e);
        }
    };

    private void spinnerModelChanged(ChangeEvent evt)
    {
        DebugLog.addMessage("spinner model changed, value = "+model.getNumber().intValue());
        // Each model change is written into the element, including changes that come from update()
        // when the element's value differs from the spinner.
        data.setValue(model.getNumber(), true);
    }

    private class IntFocusListener extends FocusAdapter
    {
        GDPIntDefaultComponent comp;

        public IntFocusListener(GDPIntDefaultComponent comp)
        {
            this.comp = comp;
        }
        public void focusGained(FocusEvent e)
        {
            DebugLog.addMessage("INT focusGained");
        }

        public void focusLost(FocusEvent e)
        {
            DebugLog.addMessage("INT focusLost called");
        }
    }


    public void update(Observable o, Object arg)
    {
        // Only integer elements trigger a refresh, and the value is read from this panel's own
        // element rather than from the notifying object.
        if(o instanceof GDPInt || o instanceof GDPRangedInt)
        {
            jSpinnerValue.getModel().setValue(data.getValue());
        }
    }

    private JSpinner jSpinnerValue;


    /**
     * The model must already exist, because the spinner adopts it here; the spinner is centered
     * with no gaps.
     */
    private void initComponents()
    {
        jSpinnerValue = new JSpinner();
        setAppropriateBorder(jSpinnerValue, data.isConstant());

        setLayout(new FlowLayout(FlowLayout.CENTER,0,0));
        jSpinnerValue.setModel(model);
        add(jSpinnerValue);
    }
}
