/*
 * Shows an optional heading string as a level-two HTML heading label on an underline panel.
 */
package com.tallarix.phoenix.gdpdatasupport.gdpdefaultcomponents;

import com.tallarix.phoenix.gdpdatasupport.gdpdataelements.UnderlinePanel;

import javax.swing.JLabel;

/**
 *
 *	Default component for a GDP markup heading
 */
public class GDPMarkupDefaultComponent extends UnderlinePanel {
    
    public GDPMarkupDefaultComponent(String heading) {
    
        // A null heading leaves the panel without a label.
        if(heading != null) {
            JLabel jLabelHeading = new JLabel("<html><h2>" + heading);
            add(jLabelHeading);
        }
    }

}
