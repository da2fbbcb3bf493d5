package com.tallarix.phoenix.gdpdatasupport.gdpdefaultcomponents;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.tallarix.phoenix.gdpdatasupport.gdpdataelements.GDPDataElement;
import com.tallarix.phoenix.gdpdatasupport.gdpdataelements.GDPInt;
import com.tallarix.phoenix.gdpdatasupport.gdpdataelements.GDPString;
import com.tallarix.phoenix.gdpdatasupport.gdpdataelements.GDPStringList;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JComboBox;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

import org.junit.jupiter.api.Test;

/** The fields of the device editor edit their elements' values. */
class GDPDefaultComponentsTest {

	@Test
	void signedIntSpinnerTakesValuesBelowZero() {
		GDPInt int8 = new GDPInt(-5, 1, 2);
		JSpinner spinner = find(new GDPIntDefaultComponent(int8, null), JSpinner.class);

		assertNotNull(spinner);
		SpinnerNumberModel model = (SpinnerNumberModel) spinner.getModel();
		assertEquals(-128, model.getMinimum());
		assertEquals(127, model.getMaximum());
		spinner.setValue(-100);
		assertEquals(-100, int8.getValue());
	}

	@Test
	void stringFieldEditsTheElementUpToItsMaximumLength() {
		GDPString string = new GDPString("ab", 4);
		JTextField field = find(string.getDefaultComponent(null), JTextField.class);

		field.setText("abcdef");
		assertEquals("abcd", string.getValue());
		string.setValue("xy", true);
		assertEquals("xy", field.getText());
	}

	@Test
	void stringListComboSelectsTheElementsOption() {
		GDPStringList list = new GDPStringList(new String[] {"Auto", "Manual", "Off"}, 1);
		JComboBox<?> combo = find(list.getDefaultComponent(null), JComboBox.class);

		assertEquals("Manual", combo.getSelectedItem());
		combo.setSelectedIndex(2);
		assertEquals(2, ((GDPDataElement) list).getValue());
		list.setValue(0, true);
		assertEquals("Auto", combo.getSelectedItem());
	}

	private static <T> T find(Container c, Class<T> type) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child)) {
				return type.cast(child);
			}
			if (child instanceof Container) {
				T found = find((Container) child, type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
