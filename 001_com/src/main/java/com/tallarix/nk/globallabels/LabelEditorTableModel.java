package com.tallarix.nk.globallabels;

import java.util.Arrays;

import javax.swing.table.AbstractTableModel;

/**
 * Table model of one list of global labels: a read-only number column,
 * then a label column and, for sources and destinations, a description
 * column. Empty cells hold "".
 */
public class LabelEditorTableModel extends AbstractTableModel {

	private static final long serialVersionUID = -3120488375632214417L;

	/** Rows of the source and destination label lists */
	private static final int DEFAULT_ROWS = 1000;

	private static final String[] COLUMN_NAMES = { "#", "Label", "Description" };

	private final int firstNumber;

	private final String[][] text;

	/**
	 * A source or destination list: 1000 rows numbered from 1, with label
	 * and description.
	 */
	public LabelEditorTableModel() {
		this(DEFAULT_ROWS, 2, 1);
	}

	/**
	 * @param rows the number of rows
	 * @param textColumns 1 for a label column only, 2 for label and description
	 * @param firstNumber the number shown in the first row
	 */
	public LabelEditorTableModel(int rows, int textColumns, int firstNumber) {
		this.firstNumber = firstNumber;
		this.text = new String[textColumns][rows];
		reset();
	}

	public int getRowCount() {
		return text[0].length;
	}

	public int getColumnCount() {
		return text.length + 1;
	}

	@Override
	public String getColumnName(int column) {
		return COLUMN_NAMES[column];
	}

	@Override
	public Class<?> getColumnClass(int column) {
		return column == 0 ? Integer.class : String.class;
	}

	public Object getValueAt(int row, int column) {
		if (column == 0)
			return Integer.valueOf(firstNumber + row);
		return text[column - 1][row];
	}

	/**
	 * Sets a label or description; null is stored as "". Rows outside the
	 * table and the number column are ignored.
	 */
	@Override
	public void setValueAt(Object value, int row, int column) {
		if (row < 0 || row >= getRowCount() || column < 1 || column >= getColumnCount())
			return;
		text[column - 1][row] = value == null ? "" : value.toString();
		fireTableCellUpdated(row, column);
	}

	@Override
	public boolean isCellEditable(int row, int column) {
		return column != 0;
	}

	/**
	 * @return the labels (column 1), one per row
	 */
	public String[] getLabels() {
		return text[0].clone();
	}

	/**
	 * Empties every label and description.
	 */
	public void reset() {
		for (String[] column : text) {
			Arrays.fill(column, "");
		}
		fireTableDataChanged();
	}
}
