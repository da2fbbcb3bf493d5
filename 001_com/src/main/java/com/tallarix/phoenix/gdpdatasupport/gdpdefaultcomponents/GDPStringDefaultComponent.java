/*
 * Shows one GDPString element either as a read-only label, when the string is constant, or as an
 * editable text field. Typed text is written into the element through a document listener. Changes
 * to the element reach the component through Observer.update. The writeLock flag keeps each
 * direction from echoing back into the other.
 */
package com.tallarix.phoenix.gdpdatasupport.gdpdefaultcomponents;

import com.tallarix.phoenix.gdpdatasupport.editor.GDPDataEditor;
import com.tallarix.phoenix.gdpdatasupport.gdpdataelements.GDPString;
import com.tallarix.tbusprotocols.DebugLog;

import java.awt.BorderLayout;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A component for editing GDP String Data: a label for constant strings, else
 * a text field as wide as the string's maximum length.
 */
public class GDPStringDefaultComponent extends GDPDefaultComponent
        implements Observer {

    private JTextField textField;
    private JLabel label;
    /**
     * Set while a value is being copied one way, so the notification that copy causes on the other
     * side is ignored instead of starting another copy.
     */
    private boolean writeLock = false;

    /**
     * Creates a new GDPStringDefaultComponent.
     *
     * @param data the GDPString element to encapsulate
     * @param topComp the editor containing this component
     */
    public GDPStringDefaultComponent(GDPString data, GDPDataEditor topComp) {
        super(data, topComp);
        // init reads the data field that the superclass constructor has just set, so it must run
        // after super.
        init();
    }

    private void init() {
        GDPString strdata = (GDPString) data;
        setLayout(new BorderLayout());
        if (strdata.isConstant()) {
            label = new JLabel(strdata.getValue().toString());
            add(label, BorderLayout.CENTER);
        } else {
            textField = new JTextField(strdata.getValue().toString());
            // A maximum length of 0 or less leaves the column count unset, and the field then
            // takes its width from its initial text.
            if (strdata.getMaxLength() > 0) {
                textField.setColumns(strdata.getMaxLength());
            }
            textField.setToolTipText(getToolTipText());
            setAppropriateBorder(textField, false);
            // All three document events write the whole current text, so every keystroke, deletion
            // or attribute change updates the element.
            textField.getDocument().addDocumentListener(new DocumentListener() {

                public void changedUpdate(DocumentEvent e) {
                    lockSetData();
                }

                public void insertUpdate(DocumentEvent e) {
                    lockSetData();
                }

                public void removeUpdate(DocumentEvent e) {
                    lockSetData();
                }
            });
            add(textField, BorderLayout.WEST);
        }
        // Registered last, once the label or text field exists, because update uses whichever one
        // was built.
        strdata.addObserver(this);
    }

    /**
     * Writes the field's text into the element while holding the lock, so the element's resulting
     * notification to update is skipped and the caret is not disturbed.
     */
    private void lockSetData() {
        if (!writeLock) {
            writeLock = true;
            data.setValue(textField.getText(), true);
            writeLock = false;
        }
    }

    @Override
    public void update(Observable o, Object arg) {
        if (o instanceof GDPString && !writeLock) {
            String value = data.getValue().toString();
            DebugLog.addMessage("GDPStringDefaultComponent.update(), value = " + value);
            if (label != null) {
                label.setText(value);
            } else if (!value.equals(textField.getText())) {
                writeLock = true;
                textField.setText(value);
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
