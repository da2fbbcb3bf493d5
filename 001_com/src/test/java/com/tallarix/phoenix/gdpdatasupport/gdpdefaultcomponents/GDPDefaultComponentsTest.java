package com.tallarix.phoenix.gdpdatasupport.gdpdefaultcomponents;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallarix.phoenix.gdpdatasupport.GDPDecoder;
import com.tallarix.phoenix.gdpdatasupport.editor.GDPDataEditor;
import com.tallarix.phoenix.gdpdatasupport.editor.ScrollableJPanel;
import com.tallarix.phoenix.gdpdatasupport.gdpdataelements.GDPDataElement;
import com.tallarix.phoenix.gdpdatasupport.gdpdataelements.GDPInt;
import com.tallarix.phoenix.gdpdatasupport.gdpdataelements.GDPResizeableTable;
import com.tallarix.phoenix.gdpdatasupport.gdpdataelements.GDPString;
import com.tallarix.phoenix.gdpdatasupport.gdpdataelements.GDPStringList;
import com.tallarix.phoenix.gdpdatasupport.gdpdataelements.GDPUnsignedInt;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JComboBox;
import javax.swing.JComponent;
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

	/** A resizable table of at most 4 rows: "#", "Label" (STRING of 2), "Gain" (UINT8), then the rows' cells. */
	private static GDPResizeableTable labels(int rows, String cells) {
		String hex = ("0004" + String.format("%04x", rows) + "03 0123 054c6162656c 044761696e 00 02 0000 08 00" + cells).replace(" ", "");
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return (GDPResizeableTable) GDPDecoder.findDecoder(46).decodeBytes(46, "Labels", bytes, 0).getDataElement();
	}

	/** The editor's default: each column's editor from its element, or none. */
	private static GDPDataEditor editor(boolean cellEditors) {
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

		JTable table = find(new GDPJTable(labels(1, "02 4131 05"), editor(false)), JTable.class);
		assertNotNull(table.getCellEditor(0, 2));	// the table's own
	}

	@Test
	void resizableGridShowsItsRowCountAndKeepsTheGridWhenRowsChange() {
		GDPResizeableTable table = labels(2, "02 4131 05 02 4132 06");
		ResizableGridTable grid = new ResizableGridTable(table, null);
		new JPanel().add(grid);
		JSpinner rows = find(grid, JSpinner.class);

		rows.setValue(1);
		rows.setValue(2);

		// the row count row, the headings, then the rows, three cells each
		assertEquals(12, grid.getComponentCount());
		assertEquals("Label", text(grid.getComponent(4)));
		assertEquals("1", text(grid.getComponent(6)));
		assertEquals("2", text(grid.getComponent(9)));
		assertSame(table.getElement(1, 1), ((GDPDefaultComponent) grid.getComponent(11)).getDataElement());	// the row added again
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

		Container lastCell = (Container) grid.getComponent(grid.getComponentCount() - 1);
		assertSame(table.getElement(1, 1), ((GDPDefaultComponent) lastCell.getComponent(0)).getDataElement());
	}

	private static String text(Component cell) {
		JLabel label = find((Container) cell, JLabel.class);
		return label == null ? null : label.getText();
	}

	@Test
	void unsignedIntTableFieldShowsNewValuesAndPutsBackTextThatIsNoNumber() throws Exception {
		GDPUnsignedInt uint32 = new GDPUnsignedInt(7, 4, 12, false);
		JTextField field = find(new UnsignedIntTableComponent(uint32, null), JTextField.class);

		SwingUtilities.invokeAndWait(() -> uint32.setValue(9, true));
		assertEquals("9", field.getText());

		SwingUtilities.invokeAndWait(() -> field.setText(""));
		SwingUtilities.invokeAndWait(() -> {
		});
		assertEquals("9", field.getText());
		assertEquals(9L, uint32.getValue());
	}

	@Test
	void fixedWidthPanelTracksTheHeightOfATallerViewport() {
		ScrollableJPanel panel = ScrollableJPanel.createFixedWidth();
		new JScrollPane(panel).getViewport().setSize(200, 400);

		assertTrue(panel.getScrollableTracksViewportHeight());
		assertFalse(panel.getScrollableTracksViewportWidth());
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
