/*
 * Shows a GDPUnsignedInt as one table cell: a plain label when the value is constant, otherwise a
 * text field. Typed text is written back to the data through lockSetData on every document change
 * and on Enter. The component also observes the data, so update puts changes made elsewhere back
 * into the field. The writeLock flag links the two paths, so a value that is being written is not
 * also written back into the field.
 */
package com.tallarix.phoenix.gdpdatasupport.gdpdefaultcomponents;

import com.tallarix.phoenix.gdpdatasupport.editor.GDPDataEditor;
import com.tallarix.phoenix.gdpdatasupport.gdpdataelements.GDPUnsignedInt;
import com.tallarix.tbusprotocols.DebugLog;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 *
 *  This is a default component for representing an int value, in the table view
 * of a gdp integer tree
 */



public class UnsignedIntTableComponent extends GDPDefaultComponent implements Observer {
    private JTextField textField;
    /**
     * True only while lockSetData is inside data.setValue.
     */
    private Boolean writeLock = false;
    
    public UnsignedIntTableComponent(GDPUnsignedInt data, GDPDataEditor topComp) {
       super(data,topComp);
       init();
       
    }
    
    
    
 
    
    private void init(){
        GDPUnsignedInt uintdata = (GDPUnsignedInt)data;
        DebugLog.addMessage("GDPUnsignedInt Table Default Component, value:"+uintdata.getValue()+", numBytes: "+uintdata.getNumBytes()*8);
        
        // Constant values get only a label, with no text field, observer or listeners.
        if(uintdata.isConstant()){
            setLayout(new BorderLayout());
            JLabel lbl = new JLabel(uintdata.getValue().toString());
            add(lbl, BorderLayout.CENTER);
            return;
        }
       
        try {
            initComponents();
            // The text is set before attachListeners, so filling in the starting value does not
            // trigger a write back.
            textField.setText(uintdata.getValue().toString());
            uintdata.addObserver(this);
            attachListeners();
        } catch (IllegalArgumentException ex) {
            // An IllegalArgumentException here is logged together with the element's name and
            // value instead of being passed on.
            DebugLog.addMessage(ex.getMessage());
            DebugLog.addMessage("name: "+data.getName()+", value: "+data.getValue());
        }
        
        
    }
     private void attachListeners(){
       textField.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jTextFieldValueActionPerformed(evt);
            }
        });
        textField.getDocument().addDocumentListener(documentListener);
    }
    
       private void initComponents() {
        textField = new javax.swing.JTextField();
        this.setLayout(new java.awt.BorderLayout());
        GDPUnsignedInt uintdata = (GDPUnsignedInt)data;
        // The field width grows with the value size at three columns per byte, e.g. 4 bytes give
        // 12.
        textField.setColumns(uintdata.getNumBytes()*3);
        this.add(textField,java.awt.BorderLayout.WEST);

       
    }
    /**
                 * jTextFieldValueActionPerformed Event handler
     * @param evt action event heard by listener
                 */
    private void jTextFieldValueActionPerformed(ActionEvent evt) {
        DebugLog.addMessage("GDP Unsigned Int Table DefaultComponent.jTextFieldValueActionPerformed() called");
        lockSetData(textField.getText());
    }
    
     @Override
    public void update(Observable o, Object arg) {
        // textField is null for constant values, and writeLock skips updates that arrive while
        // this component is itself writing.
        if(o instanceof GDPUnsignedInt && textField != null && !writeLock) {
            GDPUnsignedInt uintData = (GDPUnsignedInt)o;
            textField.setText(uintData.getValue().toString());   
        }
    }
    
    private void lockSetData(String value){
        try {
            // Parsed only as a check: any text Integer.parseInt accepts is passed on as the
            // original string; deleting all text fails here, and the field gets the data's current
            // value back afterwards.
            Integer.parseInt(value);
            // Skips the write if one is already in progress.
            if(!writeLock){
                writeLock = true;
                data.setValue(value,true);
                writeLock = false;
            }
        } catch (NumberFormatException e) {
            // the field may be notifying its document listener: put the value back afterwards
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    if (!textField.getText().equals(data.getValue().toString())) {
                        textField.setText(data.getValue().toString());
                    }
                }
            });
            DebugLog.addMessage("Unsigned Int Table Component: Invalid Integer");
        }
    }
    
     /**
      * Fires on every insert or removal, so each keystroke that leaves a valid number is written
      * at once.
      */
     DocumentListener documentListener = new javax.swing.event.DocumentListener() {

                public void changedUpdate(DocumentEvent e) {
                    lockSetData(textField.getText());
                }

                public void insertUpdate(DocumentEvent e) {
                    
                    lockSetData(textField.getText());
                }

                public void removeUpdate(DocumentEvent e) {
                    lockSetData(textField.getText());
                }
         };
         



}
