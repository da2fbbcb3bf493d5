package com.tallarix.phoenix.gdpdatasupport.gdpdefaultcomponents;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.tallarix.phoenix.gdpdatasupport.gdpdataelements.GDPBoolean;
import com.tallarix.phoenix.gdpdatasupport.gdpdataelements.GDPDataElement;
import com.tallarix.phoenix.gdpdatasupport.gdpdataelements.GDPInt;
import com.tallarix.phoenix.gdpdatasupport.gdpdataelements.GDPRUInt;
import com.tallarix.phoenix.gdpdatasupport.gdpdataelements.GDPString;
import com.tallarix.phoenix.gdpdatasupport.gdpdataelements.GDPStringList;
import com.tallarix.phoenix.gdpdatasupport.gdpdataelements.GDPUnsignedInt;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;

import javax.swing.JComboBox;
import javax.swing.JFrame;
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

	@Test
	void masksIgnoreThePointerBelowTheirLastSquare() {
		// 16 bits: the strip below the first square is the first cell of a second row that is not shown
		MaskVisualComponent mask = new MaskVisualComponent(16, true, true, SquareButton.getInstance());
		CopyOfMaskVisualComponent copy = new CopyOfMaskVisualComponent(16, true);
		JFrame frame = new JFrame();
		try {
			frame.getContentPane().add(mask);
			frame.getContentPane().add(copy);
			frame.pack();
			mouse(mask, MouseEvent.MOUSE_PRESSED, 4, 10);
			mouse(mask, MouseEvent.MOUSE_DRAGGED, 4, mask.getPreferredSize().height - 2);
			mouse(copy, MouseEvent.MOUSE_PRESSED, 4, 8);
			mouse(copy, MouseEvent.MOUSE_DRAGGED, 4, copy.getPreferredSize().height - 2);
			assertEquals(0, mask.getSelection());
			assertEquals(0, copy.getSelection());
		} finally {
			frame.dispose();
		}
	}

	@Test
	void disabledMasksIgnoreClicks() {
		MaskVisualComponent mask = new MaskVisualComponent(8, true, true, SquareButton.getInstance());
		CopyOfMaskVisualComponent copy = new CopyOfMaskVisualComponent(8, true);
		mask.setEnabled(false);
		copy.setEnabled(false);
		mouse(mask, MouseEvent.MOUSE_RELEASED, 10, 10);
		mouse(copy, MouseEvent.MOUSE_RELEASED, 8, 8);
		assertEquals(0, mask.getSelection());
		assertEquals(0, copy.getSelection());
	}

	@Test
	void alarmComponentIsBuiltWithoutAnAlarm() {
		assertDoesNotThrow(() -> new GDPAlarmDefaultComponent());
	}

	@Test
	void knobSpansTheWholeRangeOfAnUnsignedValue() {
		assertEquals(1f, new GDPKnob(new GDPUnsignedInt(255, 1, 8, false), null).getValue());
		GDPUnsignedInt uint32 = new GDPUnsignedInt(0, 4, 12, false);
		new GDPKnob(uint32, null).setValue(1f);
		assertEquals((long) Integer.MAX_VALUE, uint32.getValue());
	}

	@Test
	void knobRightArrowStepsASmallRangeUp() {
		GDPRUInt ruint = new GDPRUInt(0, 12, 7, 1, 35);
		GDPKnob knob = new GDPKnob(ruint, null);
		KeyEvent right = new KeyEvent(knob, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_RIGHT, KeyEvent.CHAR_UNDEFINED);
		for (KeyListener l : knob.getKeyListeners()) {
			l.keyPressed(right);
		}
		assertEquals(8, ruint.getValue());
	}

	@Test
	void switchFollowsItsValueBeforeItIsShown() {
		GDPBoolean bool = new GDPBoolean(false);
		new GDPSwitch(bool, null, "On", "Off");
		assertDoesNotThrow(() -> bool.setValue(Boolean.TRUE, true));
	}

	private static void mouse(Component c, int id, int x, int y) {
		c.dispatchEvent(new MouseEvent(c, id, 0, InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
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
