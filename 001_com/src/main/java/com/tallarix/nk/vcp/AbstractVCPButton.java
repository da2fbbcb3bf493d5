/*
 * Base Swing button bound to one index of an NKSystem, with subclasses supplying the label, the
 * type name used in prompts, value access, and add and delete. Switchboard popup commands reach
 * doAction, which dispatches to renaming, value editing, add or delete; both edits write back only
 * when the dialog is confirmed.
 */
package com.tallarix.nk.vcp;

import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JOptionPane;

public abstract class AbstractVCPButton extends JButton implements SwitchboardPanel.PopUpHandler{
        private int index;
        private NKSystem system;
        /**
         * getButtonText is called here, before any subclass constructor body runs, so subclass
         * fields are still unset when the label is computed.
         */
        public AbstractVCPButton(NKSystem system, int index) {
                super();
                this.index = index;
                this.system = system;
                this.setText(getButtonText());
        }
        protected abstract String getButtonText();
        protected abstract String getTypeText();
        public abstract int getValue();
        protected abstract void setValue(int newValue);
        public abstract void add();
        public abstract void delete();
        
        /**
         * Commands other than these four menu labels are ignored.
         */
        public void doAction(ActionEvent evt) {
                if (evt.getActionCommand() == "Edit Text") {
                        editText();
                } else if (evt.getActionCommand() == "Edit Value") {
                        editValue();
                } else if (evt.getActionCommand() == "Add") {
                        add();
                } else if (evt.getActionCommand() == "Delete") {
                        delete();
                }
        }
        public int getIndex() {
                return index;
        }


        private void editText() {
                String newText = JOptionPane.showInputDialog(this, "Set " + getTypeText() + " Name", getText());
                if (newText != null) {
                        setText(newText);
                }
        }

        /**
         * Example: a stored value of 2 shows as 3, and typing 5 stores 4; cancel returns null and
         * changes nothing, while non-numeric text makes Integer.parseInt throw
         * NumberFormatException.
         */
        private void editValue() {
                // values are shown one-based and stored zero-based
                String value = JOptionPane.showInputDialog(this, "Set " + getTypeText(),
                                String.valueOf(getValue() + 1));
                if (value != null) {
                        getValue();
                        int newValue = Integer.parseInt(value) - 1;
                        setValue(newValue);
                }
        }

		public NKSystem getSystem() {
			return system;
		}
}
