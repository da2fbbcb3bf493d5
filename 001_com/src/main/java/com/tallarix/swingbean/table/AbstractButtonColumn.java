package com.tallarix.swingbean.table;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.Serializable;

import javax.swing.AbstractCellEditor;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Shows a button in every cell of a table column and calls
 * {@link #buttonPressed(JTable, int, int)} when one is clicked. The object
 * installs itself as renderer and editor of the column when it is created,
 * so the column must be editable in the table model.
 */
public abstract class AbstractButtonColumn extends AbstractCellEditor implements TableCellRenderer, TableCellEditor, ActionListener, Serializable {

	private static final long serialVersionUID = -2871204625484927393L;

	private final JTable table;

	private final int column;

	private final JButton renderButton;

	private final JButton editButton;

	private int editingRow = -1;

	/**
	 * Installs the button column.
	 * 
	 * @param table the table
	 * @param col the column index in the table's column model
	 * @param colName the column header, or an empty string to keep the model's column name
	 * @param icon the icon shown on every button
	 */
	public AbstractButtonColumn(JTable table, int col, String colName, Icon icon) {
		this.table = table;
		this.column = col;
		renderButton = new JButton(icon);
		editButton = new JButton(icon);
		editButton.setFocusPainted(false);
		editButton.addActionListener(this);

		TableColumn tableColumn = table.getColumnModel().getColumn(col);
		if (colName != null && colName.length() > 0)
			tableColumn.setHeaderValue(colName);
		tableColumn.setCellRenderer(this);
		tableColumn.setCellEditor(this);
	}

	/**
	 * @return the column index the buttons are in
	 */
	public int getColumn() {
		return column;
	}

	/**
	 * Called when the button of a cell is clicked.
	 * 
	 * @param table the table
	 * @param row the row of the button
	 * @param col the column of the button
	 */
	public abstract void buttonPressed(JTable table, int row, int col);

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		return renderButton;
	}

	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		editingRow = row;
		return editButton;
	}

	public Object getCellEditorValue() {
		return null;
	}

	public void actionPerformed(ActionEvent e) {
		int row = editingRow;
		fireEditingStopped();
		buttonPressed(table, row, column);
	}
}
