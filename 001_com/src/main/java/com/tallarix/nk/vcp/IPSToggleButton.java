/*
 * Toggle button labeled with the NKSystem's settings name, whose custom model recolors it with
 * UIManager selection or panel colors on every state change. Deselection through the model and
 * user clicks both report to buttonChanged, with false and true respectively.
 */
package com.tallarix.nk.vcp;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JToggleButton;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class IPSToggleButton extends JToggleButton {

	private NKSystem nksystem;

	class IpsToggleModel extends JToggleButton.ToggleButtonModel {
		private IPSToggleButton owner;

		public IpsToggleModel(IPSToggleButton owner) {
			this.owner = owner;
			// setBackground and setForeground resolve to the enclosing IPSToggleButton, since
			// neither the listener nor the model declares them, while isSelected is the model's
			// own.
			addChangeListener(new ChangeListener() {

				@Override
				public void stateChanged(ChangeEvent e) {
					boolean selected = isSelected();
					if (!selected) {
						setBackground(UIManager.getDefaults().getColor("Panel.Background"));
						setForeground(UIManager.getDefaults().getColor("Panel.Foreground"));
					} else {
						setBackground(UIManager.getDefaults().getColor("Defaults.SelectionBackground"));
						setForeground(UIManager.getDefaults().getColor("Defaults.SelectionForeground"));
					}
				}
			});
		}

		/**
		 * The false notice goes out before the state changes, and on every setSelected(false)
		 * call, even when already deselected.
		 */
		@Override
		public void setSelected(boolean b) {
			if (!b) {
				owner.buttonChanged(false);
			}

			super.setSelected(b);
		}

	}

	public IPSToggleButton(NKSystem nksystem) {
		super(nksystem.getSettings().getName());

		setModel(new IpsToggleModel(this));
		setNksystem(nksystem);
		// Swing toggles the model before firing the action, so a click that deselects reports
		// false from the model and then true here.
		addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				buttonChanged(true);
			}
		});
	}

	private void buttonChanged(boolean selected) {
	}

	public NKSystem getNksystem() {
		return nksystem;
	}

	public void setNksystem(NKSystem nksystem) {
		this.nksystem = nksystem;
	}
}
