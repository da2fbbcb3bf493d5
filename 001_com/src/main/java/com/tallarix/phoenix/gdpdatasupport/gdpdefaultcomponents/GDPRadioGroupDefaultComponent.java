/*
 * Shows one JRadioButton per option string of a GDPRadioGroup and keeps the selected button and
 * the element's integer value matched in both directions. The constructor clamps a stored value
 * that is too high, builds and groups the buttons, then registers as an observer. A click writes
 * the selected index back to the element, and update selects the button for a value pushed from
 * it. setOpaque and setBackground pass their settings on to all buttons.
 */
package com.tallarix.phoenix.gdpdatasupport.gdpdefaultcomponents;

import com.tallarix.phoenix.gdpdatasupport.editor.GDPDataEditor;
import com.tallarix.phoenix.gdpdatasupport.gdpdataelements.GDPRadioGroup;
import com.tallarix.tbusprotocols.DebugLog;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.Observable;

import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;

/** Makes a number of radio buttons to handle a GDPRadioGroup object */
public class GDPRadioGroupDefaultComponent extends GDPDefaultComponent {
    JRadioButton[] buttons;

    private RadioGroupFocusListener focusListener = new RadioGroupFocusListener();

    private class RadioGroupFocusListener extends FocusAdapter {
        @Override
        public void focusGained(FocusEvent e) {
            DebugLog.addMessage("RADIOGROUP focusGained");
        }

        @Override
        public void focusLost(FocusEvent e) {
            DebugLog.addMessage("RADIO GROUP focusLost called");
        }
    }
    /** Creates new form GDPRadioGroupDefaultComponent */
    public GDPRadioGroupDefaultComponent(GDPRadioGroup data, GDPDataEditor topComp) {
        super(data,topComp);

        // Must run before the loop, which adds each button to the buttonGroup created here.
        initComponents();

        // With null data no buttons are made and buttons stays null, which setOpaque and
        // setBackground check for.
        if(data != null) {

            String[] options = data.getOptions();

            buttons = new JRadioButton[options.length];

            DebugLog.addMessage("adding buttons, num="+buttons.length);

            // if current value outside range, set it to highest value
            if(((Integer)data.getValue()).intValue() >= options.length)
                data.setValue(new Integer(options.length-1),false);


            for(int i = 0; i < options.length; i++) {

                JRadioButton button = new JRadioButton(options[i],false);

                button.setToolTipText(getToolTipText());

                int selected = (Integer)data.getValue();

                if(selected == i)
                    button.setSelected(true);

                button.addFocusListener(focusListener);
                setAppropriateBorder(button,data.isConstant());
                // The ButtonGroup makes selection exclusive, so the action listener's scan finds
                // at most one selected button.
                buttonGroup.add(button);

                buttons[i] = button;

                // Every button gets its own listener, but all of them run the same scan over the
                // whole array.
                button.addActionListener(new ButtonActionListener());

                add(button);
            }

            data.addObserver(this);
        }
    }

    /**
     * Writes the index of the first selected button; for example, clicking the third option stores
     * 2.
     */
    private class ButtonActionListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            // store the index of the selected button
            for(int i = 0; i < buttons.length; i++) {
                if(buttons[i].isSelected()) {
                    data.setValue(new Integer(i),true); // force it to notify subscribers
                    return;
                }
            }
        }
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {

        buttonGroup = new ButtonGroup();
        setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));

    }

    @Override
    public void update(Observable o, Object arg) {
        if(o instanceof GDPRadioGroup) {
            // Relies on arg being the new value as an Integer within 0..buttons.length-1, since it
            // indexes the array directly.
            int val = (Integer)arg;
            buttons[val].setSelected(true);
        }
    }

    @Override
    public void setOpaque(boolean isOpaque) {
        super.setOpaque(isOpaque);
        if(buttons != null) {
            for(int i = 0; i < buttons.length; i++) {
                buttons[i].setOpaque(isOpaque);
            }
        }
    }


    @Override
    public void setBackground(Color bg) {
        // The colour is applied to each button as well as the panel, so the buttons blend with it.
        super.setBackground(bg);

        if(buttons != null) {
            for(int i = 0; i < buttons.length; i++) {
                buttons[i].setBackground(bg);
            }
        }
    }

    private ButtonGroup buttonGroup;

}
