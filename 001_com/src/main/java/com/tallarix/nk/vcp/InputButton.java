/*
 * Button for one input slot of an NKSystem, labeled from getInputButtonString, that forwards add,
 * delete and value changes straight to the system by index. Renaming only changes this button's
 * label.
 */
package com.tallarix.nk.vcp;

import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JOptionPane;

class InputButton extends JButton implements SwitchboardPanel.PopUpHandler {
	private int index;
	NKSystem system;

	public InputButton(NKSystem system, int index) {
		super(system.getInputButtonString(index));
		this.index = index;
		this.system = system;
	}

	public void doAction(ActionEvent evt) {
		if (evt.getActionCommand() == "Edit Text") {
			editText();
		} else if (evt.getActionCommand() == "Edit Value") {
			editValue();
		} else if (evt.getActionCommand() == "Add") {
			system.addInputButton();
		} else if (evt.getActionCommand() == "Delete") {
			system.deleteInputButton(index);
		}
	}

	public int getInput() {
		return system.getIn(index);
	}

	public int getIndex() {
		return index;
	}

	private void editText() {
		String newText = JOptionPane.showInputDialog(this, "Set Input Name", getText());
		if (newText != null) {
			setText(newText);
		}
	}

	private void editValue() {
		// Shown one-based: stored input 0 appears as 1, and entering 4 sends 3 to
		// setInputButtonValue; cancel does nothing.
		String value = JOptionPane.showInputDialog(this, "Set Input", String.valueOf(getInput() + 1));
		if (value != null) {
			getInput();
			int newValue = Integer.parseInt(value) - 1;
			system.setInputButtonValue(index, newValue);
		}
	}
}
