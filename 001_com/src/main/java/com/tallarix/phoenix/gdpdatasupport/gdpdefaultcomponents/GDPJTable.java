/*
 * Shows a GDPTable data element as an editable Swing table. init builds an integer table model,
 * unless one is passed in, and a SelectingJTable over it, then lays out the header and the table.
 * For resizeable tables it also adds a row-count spinner and an Update button that resize the data
 * and refresh the view. refreshUI asks topComp for each column's renderer and editor and sizes
 * each column from sample components. update repaints only the row named by a cell-change
 * notification, and fillTableListener writes start or incremented values into a range of rows when
 * an option pane reports Ok.
 */
package com.tallarix.phoenix.gdpdatasupport.gdpdefaultcomponents;

import com.tallarix.nk.swingutils.table.SelectingJTable;
import com.tallarix.phoenix.gdpdatasupport.editor.BluePanel;
import com.tallarix.phoenix.gdpdatasupport.editor.GDPDataEditor;
import com.tallarix.phoenix.gdpdatasupport.gdpdataelements.GDPDataElement;
import com.tallarix.phoenix.gdpdatasupport.gdpdataelements.GDPResizeableTable;
import com.tallarix.phoenix.gdpdatasupport.gdpdataelements.GDPString;
import com.tallarix.phoenix.gdpdatasupport.gdpdataelements.GDPTable;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Observable;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.text.JTextComponent;

public class GDPJTable extends GDPDefaultComponent {

	private JDialog dialog;
	private JTable table;
	private GDPIntegerTableModel model;
	/**
	 * Used by refreshUI as the column count of a sizing text field; only the third constructor
	 * sets it, so it is 0 otherwise.
	 */
	private int colWidth;

	private static final RenderingHints AALIAS = new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
	private JSpinner spinner;
	private SpinnerNumberModel spinnerModel;
	/**
	 * Topmost selected row index, or -1 when nothing is selected; kept up to date by the selection
	 * listener in init.
	 */
	private int storedSelection = -1;
	private FillTablePanel fillTablePanel;

	/**
	 * init casts data to GDPTable to build the default model, so data must be a GDPTable.
	 */
	public GDPJTable(GDPDataElement data, GDPDataEditor topComp) {
		super(data, topComp);
		this.setBorder(BorderFactory.createEtchedBorder());
		init();
	}

	/**
	 * The supplied model is stored before init, so init keeps it and does not build its own.
	 */
	public GDPJTable(GDPDataElement data, GDPDataEditor topComp, GDPIntegerTableModel model) {
		super(data, topComp);
		this.setBorder(BorderFactory.createEtchedBorder());
		this.model = model;
		init();

	}

	/**
	 * Unlike the other constructors this sets no etched border; colWidth is set before init so
	 * refreshUI already sees it.
	 */
	public GDPJTable(GDPDataElement data, GDPDataEditor topComp, int colWidth ) {
		super(data, topComp);
		this.colWidth = colWidth;
		init();
	}

	/**
	 * refreshUI runs before the layout is built and before the selection listener is added, so it
	 * needs only model and table to exist.
	 */
	private void init() {
		if (model == null) {
			model = new GDPIntegerTableModel(((GDPTable) data)); 
		}

		table	= new SelectingJTable(model);

		//allow mouse click to directly give focus to the cell editor
		table.addMouseListener(new MouseAdapter()  {
			@Override
			public void mousePressed(MouseEvent e)  {
				// With no selection the row is -1, editCellAt returns false, and
				// getEditorComponent is null, so the instanceof checks below skip everything.
				table.editCellAt(table.getSelectedRow(), table.getSelectedColumn());
				Component comp = table.getEditorComponent();
				if (comp instanceof JComponent) {
					((JComponent)comp).grabFocus();
					// Selects all of the editor's text so that typing replaces the old value.
					if (comp instanceof JTextComponent) {
						((JTextComponent)comp).setSelectionStart(0);
						((JTextComponent)comp).setSelectionEnd(((JTextComponent)comp).getText().length());
					}
				}
			}
		});

		table.setOpaque(false);

		// Copies this panel's tooltip once, at construction; later tooltip changes do not reach
		// the table.
		table.setToolTipText(this.getToolTipText());
		refreshUI();
		/*
		 * Remember the first selected row
		 */
		ListSelectionModel rowSM = table.getSelectionModel();
		rowSM.addListSelectionListener(new ListSelectionListener()
		{
			public void valueChanged(ListSelectionEvent e) {
				// Skips the intermediate events fired while a drag selection is still in progress.
				if (e.getValueIsAdjusting()) {
					return;
				}
				ListSelectionModel lsm = (ListSelectionModel)e.getSource();
				if (lsm.isSelectionEmpty()) {
					storedSelection = -1;
				}
				else {
					int selectedRow = lsm.getMinSelectionIndex();
					storedSelection = selectedRow;
				}
			}
		});

		table.addFocusListener(new FocusListener() {
			public void focusGained(FocusEvent e) {}
			public void focusLost(FocusEvent e) {}
		});

		if (data instanceof GDPResizeableTable) {
			JPanel tablePanel = new JPanel();
			tablePanel.setLayout(new BorderLayout());
			// The header is added by hand because the table is not inside a scroll pane, where it
			// would appear on its own.
			tablePanel.add(table.getTableHeader(), BorderLayout.NORTH );
			tablePanel.add(table, BorderLayout.CENTER);

			JPanel addRowsPanel = new JPanel();
			addRowsPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
			addRowsPanel.add(new JLabel("Num. Rows:"));
			GDPResizeableTable gtab = ((GDPResizeableTable) data);
			// Clamps the stored row count first, because the SpinnerNumberModel constructor throws
			// IllegalArgumentException when the value is outside 0..max.
			if (gtab.getNumRows() > gtab.getMaxRows()) {
				gtab.setNumRows(gtab.getMaxRows());
			}
			spinnerModel = new SpinnerNumberModel(gtab.getNumRows(), 0, gtab.getMaxRows(), 1);
			spinner = new JSpinner(spinnerModel);
			spinner.setValue(model.getRowCount());
			spinner.setPreferredSize(new Dimension(60, spinner.getPreferredSize().height));
			addRowsPanel.add(spinner);
			JButton addRowButton = new JButton("Update");
			addRowButton.addActionListener(addRowButtonListener);
			addRowsPanel.add(addRowButton);

			this.setLayout(new BorderLayout());
			this.add(addRowsPanel, BorderLayout.NORTH);
			this.add(tablePanel, BorderLayout.CENTER);
		}
		else {
			this.setLayout(new BorderLayout());
			this.add(table.getTableHeader(), BorderLayout.NORTH);
			this.add(table, BorderLayout.CENTER);
		}
	}
	private class FillTableValue {
		public Integer initialValue;
		public Boolean increment;
	}
	/**
	 * Grid form with a starting row and a row count on top, then one line per data column holding
	 * the column's name, a start-value spinner and an increment checkbox.
	 */
	private class FillTablePanel extends JPanel {
		private JLabel startingRowLabel = new JLabel("Starting Row:");
		private JLabel numRowsLabel = new JLabel("Num Rows To Add:");
		private JSpinner startingRowSpinner = new JSpinner();
		private JSpinner numRowsSpinner = new JSpinner();
		private FillTableValue values[];
		private JSpinner[] valueSpinners;
		private JCheckBox[] incCheckBoxes;


		public FillTablePanel() {
			this.setLayout(new GridBagLayout());
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0; c.gridy = 0;
			this.add(startingRowLabel, c);
			c.gridx = 1;
			this.add(startingRowSpinner, c);
			c.gridx = 0; c.gridy = 1;
			this.add(numRowsLabel, c);
			c.gridx = 1;
			this.add(numRowsSpinner, c);

			//one row of value controls per column
			GDPTable gtab = ((GDPTable)data);
			valueSpinners = new JSpinner[gtab.getNumColumns()];
			incCheckBoxes = new JCheckBox[gtab.getNumColumns()];
			for (int col=0; col<gtab.getNumColumns(); col++) {
				c.gridx=0; c.gridy = 2 + col;
				// GDPTable names include the row-label column at index 0, so data column col is
				// shown under name col+1.
				this.add(new JLabel(gtab.getColumnName(col+1)), c);//skipping the first column
				c.gridx = 1;
				this.add(new JLabel("Initial Value:"), c);
				c.gridx = 2;
				valueSpinners[col] = new JSpinner();
				this.add(valueSpinners[col], c);
				c.gridx = 3;
				this.add(new JLabel("Increment:"), c);
				c.gridx = 4;
				incCheckBoxes[col] = new JCheckBox();
				this.add(incCheckBoxes[col], c);

			}
		}

		boolean isIncrement(int col) {
			return incCheckBoxes[col].isSelected();
		}

		int getInitialValue(int col) {
			// A default JSpinner uses a number model holding Integer, so the cast holds.
			return (Integer) valueSpinners[col].getValue();
		}

		int getStartingRow() {
			return (Integer) startingRowSpinner.getValue();
		}
		int getNumRows() {
			return (Integer) numRowsSpinner.getValue();
		}
	}


	/**
	 * Acts only while the dialog is visible and only on a JOptionPane VALUE_PROPERTY change; the
	 * chosen option is matched by its text.
	 */
	private PropertyChangeListener fillTableListener = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent e) {
			String prop = e.getPropertyName();
			if (dialog.isVisible() && e.getSource() instanceof JOptionPane &&
					prop.equals(JOptionPane.VALUE_PROPERTY)) {
				if ("Cancel".equals(e.getNewValue())) {
					dialog.setVisible(false);
				}
				else if ("Ok".equals(e.getNewValue())) {
					GDPResizeableTable gtab = (GDPResizeableTable)data;
					int startingRow = fillTablePanel.getStartingRow();
					int numRows = fillTablePanel.getNumRows();
					// The end row is clamped to the maximum; for example start 8, count 5 and max
					// 10 give endRow 10, so only rows 8 and 9 are filled.
					int endRow = Math.min(startingRow+numRows, gtab.getMaxRows());
					gtab.setNumRows(endRow);
					if (startingRow >= 0 && numRows > 0) {
						for (int row=startingRow; row<endRow; row++) {
							for (int col=0; col<gtab.getNumColumns(); col++) {
								// Columns whose default element is constant keep their values.
								if (gtab.getDefaultRowElements()[col].isConstant()) {
									continue;
								}
								int val = fillTablePanel.getInitialValue(col);
								if (fillTablePanel.isIncrement(col)) {
									// Adds the absolute row index, not the offset from the start
									// row: with start 3 and start value 10, row 3 gets 13 and row
									// 4 gets 14.
									val += row;
								}
								gtab.getElement(row, col).setValue(val, false);
							}
						}
					}
					// refresh the table view
					model.fireTableDataChanged();
				}
			}

		}
	};

	/**
	 * Listener for the addRowButton.
	 * Changes the number of row elements in the data element.
	 */
	private ActionListener addRowButtonListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			GDPTable gtab = (GDPTable)data;
			// The spinner model bounds this value to 0..max rows.
			gtab.setNumRows((Integer) spinnerModel.getValue());
			// refresh the table view
			model.fireTableDataChanged();
		}
	};


	/**
	 * Builds a new panel for each call and expects a non-null value; a yellow border marks the
	 * focused cell and a blue border marks the others.
	 */
	private class CustomTableCellRenderer extends DefaultTableCellRenderer {
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value,
				boolean isSelected, boolean hasFocus, int row, int column) {
			JPanel cell = new JPanel(new VerticalLayout(0, 0, 0));
			JLabel label  = new JLabel(value.toString());
			cell.add(label);
			if (hasFocus) {
				cell.setBorder(BorderFactory.createLineBorder(GDPDataElement.MELNENIX_YELLOW_2));
			}
			else {
				cell.setBorder(BorderFactory.createLineBorder(BluePanel.MELNENIX_BLUE_1));
			}
			cell.setOpaque(true);
			if (isSelected) {
				cell.setBackground(table.getSelectionBackground());
				label.setForeground(table.getSelectionForeground());
			}
			else {
				cell.setBackground(table.getBackground());
				label.setForeground(table.getForeground());
			}
			return cell;
		}
	}

	/**
	 * Draws the column name centred and ignores selection and focus, so refreshUI can also call it
	 * with a null table.
	 */
	private class HeaderTableCellRenderer extends DefaultTableCellRenderer {
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value,
				boolean isSelected, boolean hasFocus, int row, int column) {
			JPanel cell = new GradientPanel();
			JLabel label  = new JLabel(value.toString());
			cell.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
			cell.add(label);
			return cell;
		}
	}

	/* Panel for header cells */
	private class GradientPanel extends JPanel {
		@Override
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
		}
	}

	/**
	 * Observer callback: only cell-change arguments are handled, and each one repaints just the
	 * changed row; any other argument is ignored.
	 */
	@Override
	public void update(Observable o, Object arg) {
		if (arg instanceof GDPTable.CellChangeArgument) {
			GDPTable.CellChangeArgument carg = (GDPTable.CellChangeArgument)arg;
			int row  = carg.getRow();
			model.fireTableRowsUpdated(row, row);
		}
	}

	@Override
	public void refreshUI() {

		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		// Asks topComp for a renderer for column 0 with no element; if one is given it also
		// decides that column's width.
		TableCellRenderer columnZero = topComp.getCellRenderer(this, 0, null);
		if (columnZero != null) {
			table.getColumnModel().getColumn(0).setCellRenderer(columnZero);
		}
		else {
			table.getColumnModel().getColumn(0).setCellRenderer(new CustomTableCellRenderer());
		}
		table.setRowMargin(2);
		table.getColumnModel().setColumnMargin(2);
		table.setShowGrid(false);
		table.getTableHeader().setDefaultRenderer(new HeaderTableCellRenderer());

		GDPTable gdpTable = (GDPTable)data;
		if (columnZero == null) {
			// Width is eight pixels per character of the first column name, at least 40; "Id"
			// gives 16, which becomes 40, and "Frequency" gives 72.
			int firstColWidth = gdpTable.getColumnNames()[0].length()*8;
			if (firstColWidth < 40) {
				firstColWidth = 40;
			}
			table.getColumnModel().getColumn(0).setPreferredWidth(firstColWidth);
		}
		else {
			// Samples the renderer with the value 0 at row 0 and takes its preferred width.
			Component comp = columnZero.getTableCellRendererComponent(table, 0, false, false, 0, 0);
			if (comp != null) {
				table.getColumnModel().getColumn(0).setPreferredWidth(comp.getPreferredSize().width);
			}
		}

		JTextField sizeField = new JTextField();
		int maxRowHeight = 0;

		// Model column i shows data column i-1, so the default elements are indexed with i-1.
		for (int i=1; i<model.getColumnCount(); i++) {//start at 1, because column zero is handled explicitly
			GDPDataElement el = gdpTable.getDefaultRowElements()[i-1];
			// String columns are sized from the element in the first real row, so the width
			// follows actual text rather than the default.
			if (el instanceof GDPString && gdpTable.getNumRows() > 0) {//for string columns, size from the first row's element
				el = gdpTable.getElement(0, i-1);
			}
			TableCellRenderer renderer = topComp.getCellRenderer(this, i, el);
			TableCellEditor editor = topComp.getCellEditor(this, i, el);

			TableColumn tCol = table.getColumnModel().getColumn(i);
			tCol.setCellRenderer(renderer);
			if (editor != null) {
				tCol.setCellEditor(editor);
			}

			sizeField.setColumns(colWidth);
			//row 0 is used as a sample for sizing
			Component edComp = table.getCellEditor(0, i).getTableCellEditorComponent(table, el.getValue(), false, 0, i);
			Component rendComp = table.getCellRenderer(0, i).getTableCellRendererComponent(table, el.getValue(), false, false, 0, i);

			Component headComp = new HeaderTableCellRenderer().getTableCellRendererComponent(null, model.getColumnName(i), false, false, 0, 0);

			// The starting width is the wider of the cell and the header, plus the space between
			// cells.
			int editorWidth = Math.max(rendComp.getPreferredSize().width, headComp.getPreferredSize().width) + table.getIntercellSpacing().width;
			if (model.isCellEditable(0, i)) {
				editorWidth = Math.max(editorWidth, edComp.getPreferredSize().width);
			}
			else {
				// Read-only columns get 40% more room, truncated to int; 50 becomes 70 and 45
				// becomes 63.
				editorWidth *= 1.4;
			}
			editorWidth = Math.max(editorWidth, 40);//minimum column width
			// Every row gets the height of the tallest sample editor across all columns, plus 2.
			maxRowHeight = Math.max(edComp.getPreferredSize().height + 2, maxRowHeight);
			tCol.setPreferredWidth(editorWidth);
		}

		table.setRowHeight(maxRowHeight);

		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// The superclass refresh runs last, after the columns have been set up.
		super.refreshUI();
	}



}
