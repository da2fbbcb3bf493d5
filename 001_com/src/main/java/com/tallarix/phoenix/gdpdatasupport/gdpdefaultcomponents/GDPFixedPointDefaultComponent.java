/*
 * Edits a GDPFixedPoint with a spinner bounded by the element's min, max and step size, or shows a
 * plain label when the element is constant. During setup, a value outside the range is reset to
 * the minimum, and the spinner text turns red until the user first changes it. User edits go
 * through the model's change listener into the data element. The Observer callback pushes the
 * element's current value back into the model.
 */
package com.tallarix.phoenix.gdpdatasupport.gdpdefaultcomponents;

import com.tallarix.phoenix.gdpdatasupport.editor.GDPDataEditor;
import com.tallarix.phoenix.gdpdatasupport.gdpdataelements.GDPFixedPoint;
import com.tallarix.tbusprotocols.DebugLog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class GDPFixedPointDefaultComponent extends GDPDefaultComponent
    implements Observer
{
    private SpinnerNumberModel model;
    private ErrorSpinner jSpinnerValue;

    public GDPFixedPointDefaultComponent(GDPFixedPoint data, GDPDataEditor topComp)
    {
        super(data, topComp);
        init();
    }

    private void init()
    {
        GDPFixedPoint fpdata = (GDPFixedPoint)data;

        jSpinnerValue = new ErrorSpinner();

        // A constant element gets a read-only label, with no model, listener or observer
        // registration.
        if(fpdata.isConstant())
        {
            setLayout(new BorderLayout());
            add(new JLabel(fpdata.getValue().toString()), BorderLayout.CENTER);
        }
        else
        {
            try
            {
                double dval = ((Double)fpdata.getValue()).doubleValue();
                double maxVal = fpdata.getMax();
                double minVal = fpdata.getMin();
                // Example: with min 0, max 10 and value 12, both the stored value and dval become
                // 0 and the spinner is marked as in error.
                if(dval < minVal || dval > maxVal)
                {
                    // Passes false here, while the listener's user-driven writes pass true.
                    fpdata.setValue(new Double(minVal), false);
                    dval = minVal;
                    jSpinnerValue.setNumberError(true);
                }
                double stepSize = fpdata.getStepSize();
                // The bounds are widened by 0.001 on each side. SpinnerNumberModel throws
                // IllegalArgumentException when the value lies outside its bounds, and the catch
                // below logs that.
                model = new SpinnerNumberModel(dval, minVal-0.001, maxVal+0.001, stepSize);

                initComponents();
                // setModel replaces the spinner's editor, so the red text set before the model
                // existed has to be applied again to the new editor.
                if(jSpinnerValue.getNumberError())
                {
                    jSpinnerValue.setNumberError(true); // again, on the editor of the new model
                }
                jSpinnerValue.setValue((Double)data.getValue());

                // The listener is added after the initial setValue, so setup does not write the
                // value back into data.
                model.addChangeListener(new ChangeListener()
                {
                    public void stateChanged(ChangeEvent evt)
                    {
                        spinnerModelChanged(evt);
                    }
                });
                fpdata.addObserver(this);
            }
            catch(IllegalArgumentException ex)
            {
                // On failure the panel gets no spinner and is not registered as an observer.
                DebugLog.addMessage(ex.getMessage());
                DebugLog.addMessage("name: " + data.getName() + ", value: " +
                                    (Double)data.getValue());
            }
        }
    }

    private void spinnerModelChanged(ChangeEvent evt)
    {
        DebugLog.addMessage("spinner model changed, value = " +
                            model.getValue() + ", iof: " +
                            model.getValue().getClass());
        data.setValue(model.getValue(), true);
        // The red error colour is cleared on the first change made through the model.
        if(jSpinnerValue.getNumberError())
        {
            jSpinnerValue.setNumberError(false);
        }
    }

    private void initComponents()
    {
        setLayout(new BorderLayout());
        jSpinnerValue.setModel(model);
        jSpinnerValue.setPreferredSize(new Dimension(80,18));
        add(jSpinnerValue, BorderLayout.WEST);
    }

    public void update(Observable o, Object arg)
    {
        if(o instanceof GDPFixedPoint)
        {
            // Uses the element's current value rather than arg. SpinnerNumberModel notifies its
            // listeners only when the new value differs, so echoing the same value does not write
            // it back into data.
            jSpinnerValue.getModel().setValue(data.getValue());
        }
    }

    private class ErrorSpinner extends JSpinner
    {
        private boolean numberError  = false;

        public void setNumberError(boolean isError)
        {
            if(isError)
            {
                // Red is applied to any DefaultEditor's text field, but black is restored only on
                // a NumberEditor, which is the editor JSpinner creates for a SpinnerNumberModel.
                if(getEditor() instanceof DefaultEditor)
                {
                    DefaultEditor numEditor = (DefaultEditor)getEditor();
                    numEditor.getTextField().setForeground(Color.RED);
                }
            }
            else
            {
                if(getEditor() instanceof NumberEditor)
                {
                    NumberEditor numEditor = (NumberEditor)getEditor();
                    numEditor.getTextField().setForeground(Color.BLACK);
                }
            }
            numberError = isError;
        }
        
        public boolean getNumberError()
        {
            return numberError;
        }
    }
  
}
