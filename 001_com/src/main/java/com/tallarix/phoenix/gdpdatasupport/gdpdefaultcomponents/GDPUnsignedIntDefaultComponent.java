/*
 * Edits a GDPUnsignedInt either as a read-only label or as a spinner. For a constant element, init
 * shows the value as text and registers no listeners. Otherwise it builds a SpinnerNumberModel
 * whose range is 0 up to the largest value the element's byte count allows. Spinner edits are
 * written to the element through spinnerModelChanged, and element changes are written back to the
 * spinner through update. The element must hold a Number value when the component is created.
 */
package com.tallarix.phoenix.gdpdatasupport.gdpdefaultcomponents;

import com.tallarix.phoenix.gdpdatasupport.editor.GDPDataEditor;
import com.tallarix.phoenix.gdpdatasupport.gdpdataelements.GDPUnsignedInt;
import com.tallarix.tbusprotocols.DebugLog;

import java.awt.BorderLayout;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A component for editing GDP Unsigned Integer Data.
 */
public class GDPUnsignedIntDefaultComponent extends GDPDefaultComponent
        implements Observer {


    private SpinnerNumberModel model;
    private JSpinner jSpinnerValue;         // the actual component

    /**
     * Creates a new GDPUnsignedIntDefaultComponent. This component works on
     * GDPUnsignedInt data.
     *
     * @param data the GDPUnsignedInt element to encapsulate; there must be a
     * value in this data element.
     * @param topComp the editor containing this component
     */
    public GDPUnsignedIntDefaultComponent(GDPUnsignedInt data,
            GDPDataEditor topComp) {
        super(data, topComp);
        init();                        // Initialize the GUI
    }

    private void init() {
        GDPUnsignedInt uintdata = (GDPUnsignedInt) data;
        // The second logged number is the width in bits (bytes times 8).
        DebugLog.addMessage("GDPUnsignedInt Default Component, value:" + uintdata.getValue() + ", numBytes: " + uintdata.getNumBytes() * 8);
        if (uintdata.isConstant()) {
            setLayout(new BorderLayout());
            add(new JLabel(uintdata.getValue().toString()), BorderLayout.CENTER);
        } else {
            try {
                int maxval;
                if (uintdata.getNumBytes() == 4) {
                    // Four bytes need a special case because Java masks int shift distances to
                    // 0..31: 1 << 32 is 1, and the formula would give 0. The upper limit for 4
                    // bytes is therefore Integer.MAX_VALUE, not the full unsigned range.
                    maxval = Integer.MAX_VALUE;
                } else {
                    // For example, 1 byte gives 255, 2 bytes give 65535 and 3 bytes give 16777215.
                    maxval = (1 << uintdata.getNumBytes() * 8) - 1;
                }
                // The model is created before initComponents, which installs it in the spinner.
                // The constructor throws IllegalArgumentException when the current value lies
                // outside 0..maxval.
                model = new SpinnerNumberModel(((Number) uintdata.getValue()).intValue(), 0,
                        maxval, 1);
                model.addChangeListener(new ChangeListener() {

                    public void stateChanged(ChangeEvent evt) {
                        spinnerModelChanged(evt);
                    }
                });
                initComponents();
                jSpinnerValue.setValue(((Number) data.getValue()));
                // add a focus listener to the component in the JSpinner editor
                jSpinnerValue.getEditor().getComponent(0).addFocusListener(new UnsignedIntFocusListener(this));

                // The observer is added last, so a failed model build leaves the component with no
                // spinner and no observer.
                uintdata.addObserver(this);
            } catch (IllegalArgumentException ex) {
                // On a value out of range, only the details are logged and the component stays
                // empty.
                DebugLog.addMessage(ex.getMessage());
                DebugLog.addMessage("name: " + data.getName() + ", value: " + ((Number) data.getValue()));
            }
        }
    }

    private void spinnerModelChanged(ChangeEvent evt) {
        DebugLog.addMessage("Unsigned Int spinner model changed, value = " + model.getNumber().intValue());
        // Pushes every spinner change to the element. When the element then notifies update,
        // SpinnerNumberModel fires no new change for an equal value, so the round trip ends there.
        data.setValue(model.getNumber(), true);
    }
    
    /**
     * Attached to the spinner's text field. Both handlers only write to the debug log.
     */
    private class UnsignedIntFocusListener extends FocusAdapter {
        GDPUnsignedIntDefaultComponent comp;
        
        public UnsignedIntFocusListener(GDPUnsignedIntDefaultComponent comp)
        {
            this.comp = comp;
        }
        
        @Override
        public void focusGained(FocusEvent e) {
            DebugLog.addMessage("USIGNED INT focusGained");
        }

        @Override
        public void focusLost(FocusEvent e) {
            DebugLog.addMessage("UNSIGNED INT focusLost called");
        }
    }

    @Override
    public void update(Observable o, Object arg) {
        if ((o instanceof GDPUnsignedInt)) {
            // Mirrors the element's value into the spinner. The value must be accepted by the
            // model.
            jSpinnerValue.getModel().setValue(data.getValue());
        }
    }

    /**
     * This method is called from within the constructor to initialize the dialog's layout.
     */
    private void initComponents() {
        jSpinnerValue = new JSpinner(); // the component itself

        // set its basic properties
        jSpinnerValue.setToolTipText(getToolTipText());
        setAppropriateBorder(jSpinnerValue, data.isConstant());

        setLayout(new java.awt.BorderLayout());
        jSpinnerValue.setModel(model);
        // In BorderLayout's WEST region the spinner keeps its preferred width rather than
        // stretching across the panel.
        add(jSpinnerValue, java.awt.BorderLayout.WEST);
    }


}
