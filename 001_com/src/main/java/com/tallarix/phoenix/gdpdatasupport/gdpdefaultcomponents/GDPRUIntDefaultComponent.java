package com.tallarix.phoenix.gdpdatasupport.gdpdefaultcomponents;

import com.tallarix.phoenix.gdpdatasupport.editor.GDPDataEditor;
import com.tallarix.phoenix.gdpdatasupport.gdpdataelements.GDPRUInt;
import com.tallarix.tbusprotocols.DebugLog;

import java.awt.BorderLayout;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * GDP RUInt default component.  The component is a
 * spinner, limited by max and min values of the data
 * element.
 */
public class GDPRUIntDefaultComponent extends GDPDefaultComponent 
                                      implements Observer {
    private SpinnerNumberModel model;

    /** Creates new form GPDRUIntDefaultComponent */
    public GDPRUIntDefaultComponent(GDPRUInt data, GDPDataEditor topComp) {
        super(data,topComp);
        
        DebugLog.addMessage("adding GDPRUIntDefaultComponent, data="+ data.getValue());
        
        // check for bizarre out of range values and correct
        int val = (Integer)data.getValue();
        // SpinnerNumberModel throws IllegalArgumentException when the initial value is outside
        // min..max, so the stored value is pulled into range first.
        if(val < data.getMin()) data.setValue(Integer.valueOf(data.getMin()));
        if(val > data.getMax()) data.setValue(Integer.valueOf(data.getMax()));

        // set up the spinner model, max, min, and value
        val = (Integer)data.getValue();
        model = new SpinnerNumberModel(val,data.getMin(),data.getMax(),1);
        // changeL is a field initializer, which runs right after super(), so it is already set
        // here.
        model.addChangeListener(changeL);

        initComponents();
        data.addObserver(this);
    }

    private ChangeListener changeL = new ChangeListener() {
        public void stateChanged(ChangeEvent e) {
            spinnerModelChanged(e);
        }
    };
    
    private void spinnerModelChanged(ChangeEvent evt) {
        DebugLog.addMessage("spinner model changed, value = "+model.getNumber().intValue());
        data.setValue(model.getNumber(),true);
    }
    
    /**
     * SpinnerNumberModel fires only when the new value differs from its own, so the write-back
     * through spinnerModelChanged stops after one round.
     */
    public void update(Observable o, Object arg) {
        if(o instanceof GDPRUInt)
            spinner.getModel().setValue(data.getValue());
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {
        spinner = new JSpinner();

        spinner.setToolTipText(getToolTipText());
        setAppropriateBorder(spinner, data.isConstant());
        setLayout(new BorderLayout());
        spinner.setModel(model);
        add(spinner, BorderLayout.WEST);
    }


    public void removeNotify() {
        super.removeNotify();
    }

    private JSpinner spinner;

}
