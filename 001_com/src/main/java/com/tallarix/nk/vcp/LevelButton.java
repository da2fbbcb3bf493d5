/*
 * Toggle button for one level slot of an NKSystem, labeled from getLevelButtonString and reading
 * its level through getLev by index.
 */
package com.tallarix.nk.vcp;

import javax.swing.JOptionPane;
import javax.swing.JToggleButton;

class LevelButton extends JToggleButton
{
	

	private NKSystem system; 
	private int index;

	public LevelButton(NKSystem system, int index) {
		super(system.getLevelButtonString(index));
		this.index = index; 
		this.system = system;
	}

	public int getLevel() {
		return system.getLev(index);
	}

	public int getIndex() {
		return index;
	}

	/**
	 * Renaming changes only this button's label, not the system's string.
	 */
	private void editText() {


		String newText = JOptionPane.showInputDialog(this, "Set Level Name", getText());

		if (newText != null) {
			setText(newText);
		}

	}

	private void editValue() {


		// Entering 5 sends 4 to setLevelButtonValue; cancel leaves the level unchanged.
		String value = JOptionPane.showInputDialog(this, "Set Level", String.valueOf(getLevel()));

		if (value != null) {
			getLevel();

			int newValue = Integer.parseInt(value);

			system.setLevelButtonValue(index, newValue - 1);
		}
	}
}
