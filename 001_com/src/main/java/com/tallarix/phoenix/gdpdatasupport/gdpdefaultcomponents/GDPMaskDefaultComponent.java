/*
 * Shows a GDP mask value in a MaskVisualComponent and keeps the two in step both ways.
 * Construction builds the visual from the mask's size and multi flag and seeds its selection from
 * the value as an Integer. A change listener, attached only while the component is displayable,
 * writes user edits back to the data, and update pushes data changes into the visual.
 */
package com.tallarix.phoenix.gdpdatasupport.gdpdefaultcomponents;

import com.tallarix.phoenix.gdpdatasupport.editor.GDPDataEditor;
import com.tallarix.phoenix.gdpdatasupport.gdpdataelements.GDPDataElement;
import com.tallarix.phoenix.gdpdatasupport.gdpdataelements.GDPMask;

import java.util.Observable;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 *
 *	Default component for GDP mask element
 */
public class GDPMaskDefaultComponent extends GDPDefaultComponent {

    private MaskVisualComponent comp;

    public GDPMaskDefaultComponent(GDPDataElement data, GDPDataEditor topComp) {
        super(data,topComp);
        init();
    }
    
    private void init() {
        if(data instanceof GDPMask) {
            //use maskvisualcomponent to show mask.....
            GDPMask mask = (GDPMask)data;

            comp = new MaskVisualComponent(mask.getSize(), mask.isMulti(),true,SquareButton.getInstance());
            
            comp.setToolTipText(getToolTipText());
            comp.setSelection(((Integer)mask.getValue()));
            
            // A constant element gets a read-only visual, so its value cannot be changed on
            // screen.
            if(data.isConstant())
                comp.setEditable(false);

            add(comp);

        }
    }

    /**
     * Registering here and removing in removeNotify means a component taken off screen stops
     * writing into the data.
     */
    public void addNotify() {
        super.addNotify();
        comp.addChangeListener(changeListener);
    }

    public void removeNotify() {
        super.removeNotify();
        comp.removeChangeListener(changeListener);
    }

    private ChangeListener changeListener = new ChangeListener() {
        @Override
        public void stateChanged(ChangeEvent e) {
            data.setValue(new Integer(comp.getSelection()),true);
            
        }
    };

    @Override
    public void update(Observable o, Object arg) {
        comp.setSelection((Integer)data.getValue());
    }
}
