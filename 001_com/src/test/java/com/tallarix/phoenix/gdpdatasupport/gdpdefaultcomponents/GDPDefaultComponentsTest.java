/*
 * Tests that the editor's Swing fields for GDP data elements (spinner, text field, combo box,
 * knob, switch, mask squares and tables) show their element's value and write edits back to it.
 * Most tests build an element, build its component, use the recursive find helper to reach the
 * inner Swing control, then drive it directly or with key and mouse events and check both sides.
 * The table tests decode a small resizable table from hex through the type 46 decoder in labels.
 * Where updates run on the Swing event thread, the test waits for them with invokeAndWait.
 */
package com.tallarix.phoenix.gdpdatasupport.gdpdefaultcomponents;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallarix.phoenix.gdpdatasupport.GDPDecoder;
import com.tallarix.phoenix.gdpdatasupport.editor.GDPDataEditor;
import com.tallarix.phoenix.gdpdatasupport.editor.ScrollableJPanel;
import com.tallarix.phoenix.gdpdatasupport.gdpdataelements.GDPBoolean;
import com.tallarix.phoenix.gdpdatasupport.gdpdataelements.GDPDataElement;
import com.tallarix.phoenix.gdpdatasupport.gdpdataelements.GDPInt;
import com.tallarix.phoenix.gdpdatasupport.gdpdataelements.GDPRUInt;
import com.tallarix.phoenix.gdpdatasupport.gdpdataelements.GDPResizeableTable;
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
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellEditor;

import org.junit.jupiter.api.Test;

/** The fields of the device editor edit their elements' values. */
class GDPDefaultComponentsTest {

	@Test
	void signedIntSpinnerTakesValuesBelowZero() {
		GDPInt int8 = new GDPInt(-5, 1, 2);
		JSpinner spinner = find(new GDPIntDefaultComponent(int8, null), JSpinner.class);

		assertNotNull(spinner);
		SpinnerNumberModel model = (SpinnerNumberModel) spinner.getModel();
		// A range of -128 to 127 is the signed 8-bit range, so the spinner must accept a value
		// below zero and pass it to the element unchanged.
		assertEquals(-128, model.getMinimum());
		assertEquals(127, model.getMaximum());
		spinner.setValue(-100);
		assertEquals(-100, int8.getValue());
	}

	@Test
	void stringFieldEditsTheElementUpToItsMaximumLength() {
		GDPString string = new GDPString("ab", 4);
		JTextField field = find(string.getDefaultComponent(null), JTextField.class);

		// With a maximum length of 4, six typed characters reach the element as only the first
		// four; the change also flows back, from element to field.
		field.setText("abcdef");
		assertEquals("abcd", string.getValue());
		string.setValue("xy", true);
		assertEquals("xy", field.getText());
	}

	@Test
	void stringListComboSelectsTheElementsOption() {
		GDPStringList list = new GDPStringList(new String[] {"Auto", "Manual", "Off"}, 1);
		JComboBox<?> combo = find(list.getDefaultComponent(null), JComboBox.class);

		// The list is built with index 1 selected, so the combo shows the second option; the
		// element's value is the selected index, not its text.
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
			// A press inside the first square, then a drag to two pixels above the bottom edge;
			// whatever lies under the pointer there, the selection must stay 0.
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
		// A release on a disabled mask must leave the selection at 0.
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
		// A value of 255 on the 8-bit element puts the knob at its top, 1.0.
		assertEquals(1f, new GDPKnob(new GDPUnsignedInt(255, 1, 8, false), null).getValue());
		GDPUnsignedInt uint32 = new GDPUnsignedInt(0, 4, 12, false);
		new GDPKnob(uint32, null).setValue(1f);
		// For this element the knob's top maps to Integer.MAX_VALUE, 2147483647, read back as a
		// long.
		assertEquals((long) Integer.MAX_VALUE, uint32.getValue());
	}

	@Test
	void knobRightArrowStepsASmallRangeUp() {
		GDPRUInt ruint = new GDPRUInt(0, 12, 7, 1, 35);
		GDPKnob knob = new GDPKnob(ruint, null);
		KeyEvent right = new KeyEvent(knob, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_RIGHT, KeyEvent.CHAR_UNDEFINED);
		// Calling each key listener directly delivers the press without the knob needing focus or
		// a window; one right arrow raises the value by exactly one.
		for (KeyListener l : knob.getKeyListeners()) {
			l.keyPressed(right);
		}
		assertEquals(8, ruint.getValue());
	}

	@Test
	void switchFollowsItsValueBeforeItIsShown() {
		GDPBoolean bool = new GDPBoolean(false);
		new GDPSwitch(bool, null, "On", "Off");
		// The switch is never added to a container; a later change of its element's value must
		// still not throw.
		assertDoesNotThrow(() -> bool.setValue(Boolean.TRUE, true));
	}

	private static void mouse(Component c, int id, int x, int y) {
		// Each event carries button 1 and a click count of 1, and dispatchEvent hands it to the
		// component's listeners on the calling thread.
		c.dispatchEvent(new MouseEvent(c, id, 0, InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
	}

	/** A resizable table of at most 4 rows: "#", "Label" (STRING of 2), "Gain" (UINT8), then the rows' cells. */
	private static GDPResizeableTable labels(int rows, String cells) {
		// The row count is written as four hex digits, so labels(2, ...) puts 0002 right after the
		// 0004; each row's cells then follow in column order, and spaces are stripped before the
		// hex is read two digits per byte.
		String hex = ("0004" + String.format("%04x", rows) + "03 0123 054c6162656c 044761696e 00 02 0000 08 00" + cells).replace(" ", "");
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		// The decoder registered for type 46 reads the table from offset 0 under the name
		// "Labels"; the element it yields is the resizable table.
		return (GDPResizeableTable) GDPDecoder.findDecoder(46).decodeBytes(46, "Labels", bytes, 0).getDataElement();
	}

	/** The editor's default: each column's editor from its element, or none. */
	private static GDPDataEditor editor(boolean cellEditors) {
		// The panel-building methods are emptied, so only getCellEditor matters: with cellEditors
		// false it returns null for every column.
		return new GDPDataEditor(null) {
			protected void customInitComponents() {
			}

			public void updatePanels() {
			}

			protected void addDataToPanel() {
			}

			public TableCellEditor getCellEditor(JComponent table, int col, GDPDataElement el) {
				return cellEditors ? super.getCellEditor(table, col, el) : null;
			}
		};
	}

	@Test
	void tableIsShownWithoutRowsAndWithoutTheEditorsCellEditors() {
		GDPJTable empty = new GDPJTable(labels(0, ""), editor(true));
		assertEquals(0, find(empty, JTable.class).getRowCount());

		// With the editor offering no cell editor, column 2 must still have one.
		JTable table = find(new GDPJTable(labels(1, "02 4131 05"), editor(false)), JTable.class);
		assertNotNull(table.getCellEditor(0, 2));	// the table's own
	}

	@Test
	void resizableGridShowsItsRowCountAndKeepsTheGridWhenRowsChange() {
		GDPResizeableTable table = labels(2, "02 4131 05 02 4132 06");
		ResizableGridTable grid = new ResizableGridTable(table, null);
		new JPanel().add(grid);
		JSpinner rows = find(grid, JSpinner.class);

		// Dropping to one row and back to two removes the second row and adds it again.
		rows.setValue(1);
		rows.setValue(2);

		// the row count row, the headings, then the rows, three cells each
		assertEquals(12, grid.getComponentCount());
		// Components 0 to 2 are the row count row, 3 to 5 the headings, 6 to 8 and 9 to 11 the two
		// rows; so 4 is the "Label" heading and 6 and 9 the row numbers.
		assertEquals("Label", text(grid.getComponent(4)));
		assertEquals("1", text(grid.getComponent(6)));
		assertEquals("2", text(grid.getComponent(9)));
		// The last cell of the re-added row must hold the table's own element at (1, 1), not a new
		// one.
		assertSame(table.getElement(1, 1), ((GDPDefaultComponent) grid.getComponent(11)).getDataElement());	// the row added again
		// The grid is given its preferred size and laid out so its cells have real x positions to
		// compare.
		grid.setSize(grid.getPreferredSize());
		grid.doLayout();
		assertEquals(grid.getComponent(3).getX(), grid.getComponent(9).getX());	// in the "#" column
	}

	@Test
	void gridBagTableShowsTheElementsOfRowsAddedAgain() {
		GDPResizeableTable table = labels(2, "02 4131 05 02 4132 06");
		GridBagTable grid = new GridBagTable(table, null);
		new JPanel().add(grid);
		JSpinner rows = find(grid, JSpinner.class);

		rows.setValue(1);
		rows.setValue(2);

		// Each cell of this grid is a container wrapping the field, so the element is read from
		// the last cell's first child.
		Container lastCell = (Container) grid.getComponent(grid.getComponentCount() - 1);
		assertSame(table.getElement(1, 1), ((GDPDefaultComponent) lastCell.getComponent(0)).getDataElement());
	}

	private static String text(Component cell) {
		JLabel label = find((Container) cell, JLabel.class);
		// The first label found in the cell, or null when there is none.
		return label == null ? null : label.getText();
	}

	@Test
	void unsignedIntTableFieldShowsNewValuesAndPutsBackTextThatIsNoNumber() throws Exception {
		GDPUnsignedInt uint32 = new GDPUnsignedInt(7, 4, 12, false);
		JTextField field = find(new UnsignedIntTableComponent(uint32, null), JTextField.class);

		// The element is changed on the event thread; once that call returns, the field shows the
		// new value.
		SwingUtilities.invokeAndWait(() -> uint32.setValue(9, true));
		assertEquals("9", field.getText());

		SwingUtilities.invokeAndWait(() -> field.setText(""));
		// An empty task queued after the clearing waits until events it queued have run too.
		SwingUtilities.invokeAndWait(() -> {
		});
		// Empty text is no number, so the field shows 9 again and the element keeps 9.
		assertEquals("9", field.getText());
		assertEquals(9L, uint32.getValue());
	}

	@Test
	void fixedWidthPanelTracksTheHeightOfATallerViewport() {
		ScrollableJPanel panel = ScrollableJPanel.createFixedWidth();
		// A 400-pixel-high viewport is taller than the panel needs, so the panel stretches to its
		// height while keeping its own width.
		new JScrollPane(panel).getViewport().setSize(200, 400);

		assertTrue(panel.getScrollableTracksViewportHeight());
		assertFalse(panel.getScrollableTracksViewportWidth());
	}

	/**
	 * Searches depth-first in component order, testing a child before its descendants, and returns
	 * the first match or null.
	 */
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
