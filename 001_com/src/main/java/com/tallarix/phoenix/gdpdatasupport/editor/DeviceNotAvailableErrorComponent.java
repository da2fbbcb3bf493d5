/*
 * Shows a left-aligned row holding the look-and-feel's error icon, followed by a fixed message
 * that the device has been removed from the system. The constructor builds both labels itself,
 * after calling the empty initComponents.
 */
package com.tallarix.phoenix.gdpdatasupport.editor;

import java.awt.Dimension;

import javax.swing.Icon;
import javax.swing.UIManager;

public class DeviceNotAvailableErrorComponent extends javax.swing.JPanel {

	/**
	 * The icon is looked up from UIManager when the panel is created and can be null if the
	 * current look and feel defines no icon for this key.
	 */
	private Icon warningIcon = UIManager.getIcon("OptionPane.errorIcon");  //$NON-NLS-1$
    private javax.swing.JLabel jLabel1;
	private javax.swing.JLabel jLabel2;
	/** Creates new form DeviceNotAvailableErrorComponent */
    public DeviceNotAvailableErrorComponent() {
        initComponents();
        
        jLabel1 = new javax.swing.JLabel();
        jLabel2 = new javax.swing.JLabel();
        // A left-aligned FlowLayout keeps the icon and the message side by side at the left edge.
        this.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT));
        
        jLabel1.setIcon(warningIcon);
        // With no icon, this step is skipped and the label keeps its default, empty size.
        if ( warningIcon != null ) {
        	jLabel1.setPreferredSize( new Dimension( warningIcon.getIconWidth(), warningIcon.getIconHeight() ) );
        }
        this.add( jLabel1 );
        
        jLabel2.setText( "This device has been removed from the system." );
        this.add( jLabel2 );
    }

    // <editor-fold defaultstate="collapsed" desc=" Generated Code ">//GEN-BEGIN:initComponents
    private void initComponents() {
    }
    // </editor-fold>//GEN-END:initComponents
   
}
