package com.tallarix.nk.vcp.options;

import com.tallarix.nk.globallabels.GlobalLabelsData;
import com.tallarix.nk.globallabels.GlobalLabelsProvider;
import com.tallarix.nk.swingutils.table.SelectingJTable;
import com.tallarix.nk.vcp.NKSystem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableModel;

/**
 * Panel for editing the labels of Inputs, Outputs, or Levels. Displays tables which
 * contain the labels (and values) of each Input, Output, or Level. Displays buttons
 * for each 100 -- so tables are broken up into 4 columns of 25, and then each page of
 * 100 (or one page if <100) can be selected with the toggle buttons. 
 *
 */
public class LabelEditPanel extends JPanel {
	
	private NumToggleButton[] toggleButtons; //buttons to toggle between different pages of labels
	private JTable[] tables; //tables to show input/output/level data
	private JPanel[] tablePanels; //componants for showing each table, including boarders, column labels, etc
	private JPanel[] tableInnerPanels; //componant for showing each table
	
	private JPanel topPanel;
	private JPanel centerPanel;
	private JPanel bottomPanel;
	
	private SpinnerModel spinnerModel;
	private JButton updateButton; //button to update the number of inputs, outpus, or levels
	
	/**
	 * The type of labels this panel displays.
	 */
	private int type; //type, either inputs, outputs, or levels
	
	/**
	 * The current page number of inputs or outputs, for accessing array values.
	 * Not used for levels because there is only one page.
	 */
	private int page = 0; //page number for inputs or outputs. Not used for levels.
	
	private ButtonGroup buttonGroup = new ButtonGroup();
	
	private NKVCPSettingsForConfig settings;
	
	private int columnSize = 25; //number of entries displayed in each column
	
	private static final String NUM_OUTPUTS_STRING = "Number of outputs:";
	private static final String NUM_INPUTS_STRING = "Number of inputs:";
	private static final String NUM_LEVELS_STRING = "Number of levels:";
	
	private static final String OUTPUT_STR = "Out";
	private static final String INPUT_STR = "In";
	private static final String LEVEL_STR = "Level";
	
	private static final String OUTPUT_SHORT = "Out";
	private static final String INPUT_SHORT = "In";
	private static final String LEVEL_SHORT = "Lev";

	
	/**
	 * TYPE_OUTPUT lets us know that the LabelEditPanel is editing the Outputs.
	 */
	public static final int TYPE_OUTPUT = 0;
	
	/**
	 * TYPE_INPUT lets us know that the LabelEditPanel is editing the Inputs.
	 */
	public static final int TYPE_INPUT = 1;
	
	/**
	 * TYPE_LEVEL lets us know that the LabelEditPanel is editing the Levels.
	 */
	public static final int TYPE_LEVEL = 2;


	
	/**
	 * Constructor.
	 */
	public LabelEditPanel(int type, NKVCPSettingsForConfig settings) {
		super();
		this.type = type;
		this.settings = settings;
		
		if (type == TYPE_LEVEL) {
			columnSize = 16;
		}
		tables = new JTable[4];
		tablePanels = new JPanel[4];
		tableInnerPanels = new JPanel[4];
		setLayout(new BorderLayout(0,0));
		if (type != TYPE_LEVEL) {
			createToggleButtons();
		}
		centerPanel = new JPanel();
		
		int numTablesEnabled;
		// Page 0's count decides how many of the four tables start visible: more than 100 fills
		// all four, otherwise ceil(count / columnSize). For example, 60 inputs with columnSize 25
		// gives 3 tables.
		if (numValues() > 100) {
			numTablesEnabled = 4;
		} else {
			if ((numValues()%columnSize)==0) {
				numTablesEnabled = numValues()/columnSize;
			} else {
				numTablesEnabled = (numValues()/columnSize) + 1;
			}
		}
		
		int rowHeight = 0;
		int tableHeight = 0;
		for (int i = 0; i < 4; i++) {
			JPanel tablePanel = new JPanel();
			JPanel tableInnerPanel = new JPanel();

			tablePanel.setLayout(new BorderLayout());
			
			tables[i] = new SelectingJTable(new LabelTableModel(i));

			DefaultCellEditor cellEdit = new DefaultCellEditor(new JTextField());
			cellEdit.setClickCountToStart(1);
			// Row height comes from a text field's preferred height minus 4, so rows match the
			// height of the editor used on the Name column.
			tables[i].setRowHeight(cellEdit.getComponent().getPreferredSize().height - 4);
			tables[i].getColumnModel().getColumn(2).setCellEditor(cellEdit);
			
			if (i == 0) {
				rowHeight = tables[i].getRowHeight();		
				// Every table panel uses the height measured on table 0: one row per entry plus
				// one for the header plus 24. For example, rowHeight 16 and columnSize 25 gives
				// 16*25 + 16 + 24 = 440.
				tableHeight = rowHeight*columnSize + rowHeight + 24;
			}
			Border border = BorderFactory.createTitledBorder("");
			tablePanel.setBorder(border);
			tablePanel.setPreferredSize(new Dimension(200, tableHeight));
		
			setTableDisplay(i);
		
			Border dualBorder = BorderFactory.createEtchedBorder(EtchedBorder.LOWERED);
		
			tableInnerPanel.setLayout(new BorderLayout());
			tableInnerPanel.setBorder(dualBorder);
			tableInnerPanel.add(tables[i].getTableHeader(), BorderLayout.NORTH);
			tableInnerPanel.add(tables[i], BorderLayout.CENTER);
			tableInnerPanels[i] = tableInnerPanel;
			if (i < numTablesEnabled) {
				tableInnerPanel.setVisible(true);
			} else {
				tableInnerPanel.setVisible(false);
			}
			tablePanel.add(tableInnerPanel, BorderLayout.NORTH);
			tablePanels[i] = tablePanel;
			centerPanel.add(tablePanel);
		}
		add(centerPanel, BorderLayout.CENTER);
		
	
		bottomPanel = new JPanel();
		String numValuesString = "";
		switch (type) {
		case (TYPE_INPUT):
			numValuesString = NUM_INPUTS_STRING;
			break;

		case (TYPE_OUTPUT):
			numValuesString = NUM_OUTPUTS_STRING;
			break;

		case (TYPE_LEVEL):
			numValuesString = NUM_LEVELS_STRING;
			break;
		}
		bottomPanel.add(new JLabel(numValuesString));

		int spinMax = 1000;
		switch (type) {
		case (TYPE_INPUT):
			spinMax = 1000;
			break;

		case (TYPE_OUTPUT):
			spinMax = 1000;
			break;

		case (TYPE_LEVEL):
			spinMax = NKSystem.MAX_NUM_LEVELS;
			break;
		}
		// SpinnerNumberModel throws IllegalArgumentException unless the starting count lies within
		// 1..spinMax.
		spinnerModel = new SpinnerNumberModel(numValues(), 1, spinMax, 1);
		JSpinner spinner = new JSpinner(spinnerModel);
		JSpinner.NumberEditor ne = (JSpinner.NumberEditor) spinner.getEditor();
		// Pressing Enter in the spinner's text field applies the count at once, the same as the
		// Update button.
		ne.getTextField().addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				int newValue = (Integer) spinner.getValue();
				updateNumValues(newValue);
			}
		} 
		);
		bottomPanel.add(spinner);
		
		updateButton = new JButton("Update");
		updateButton.addActionListener(new UpdateButtonActionListener());
		bottomPanel.add(updateButton);
		
		if (type == TYPE_INPUT || type == TYPE_OUTPUT) {
			JButton importButton = new JButton("Import Global Labels");
			bottomPanel.add(importButton);
			importButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					importGlobalLabels();
				}
				
			});
		}
		add(bottomPanel, BorderLayout.SOUTH);
	}

	
	protected void importGlobalLabels() {
		GlobalLabelsProvider provider = GlobalLabelsProvider.instance();
		if (provider != null) {
			GlobalLabelsData data = provider.getGlobalLabelsData();
			if (data != null) {
				String [] labels = null;
				
				//Find out which labels to import
				if (type == TYPE_INPUT) {
					labels = data.getSourceLabels();
				} else if (type == TYPE_OUTPUT){
					labels = data.getDestLabels();
				}

				//Double-make sure the selected label array isn't null
				if (labels != null) {
					//Go through the current tables to find what labels are currently used
					//and apply the values from the provided array instead of the current ones
					for (int i = 0; i < tables.length; i++) {
						TableModel model = tables[i].getModel();
						for (int j = 0; j < model.getRowCount(); j++) {
							// Column 1 shows the stored value plus 1, so subtracting 1 gives the
							// stored value. That value is used as the index into the global label
							// array.
							int currentValue = (Integer)tables[i].getModel().getValueAt(j, 1) - 1;
							if (currentValue >= labels.length) {
								// The first value beyond the global array ends the whole import.
								// Earlier rows keep their imported names and later rows keep their
								// old ones.
								return;
							} else {
								// The model's setValueAt fires no event, so the update is fired
								// here to repaint the cell.
								model.setValueAt(labels[currentValue], j, 2);
								((LabelTableModel)tables[i].getModel()).fireTableCellUpdated(j, 2);
							}
						}
					}
				}
			}
		}
	}


	/**
	 * Create buttons for the top of the editPanel, to toggle between different pages of 100 items.
	 */
	private void createToggleButtons() {
		
		toggleButtons = new NumToggleButton[10];
		// One page per started hundred. For example, 250 values enable 3 buttons, labelled 1, 101
		// and 201.
		int numButtonsEnabled = (numValues()/100)+1;

		ToggleButtonListener toggleListener = new ToggleButtonListener();
		for (int i = 0; i < 10; i++) {
			toggleButtons[i] = new NumToggleButton(i);
			buttonGroup.add(toggleButtons[i]);
			if (i >= numButtonsEnabled) {
				toggleButtons[i].setEnabled(false);
			}
			toggleButtons[i].addActionListener(toggleListener);
		} 
		// Matches the initial page of 0.
		toggleButtons[0].setSelected(true);
		
		
		topPanel = new JPanel();
		GridLayout topLayout = new GridLayout();
		topLayout.setHgap(0);
		topLayout.setColumns(10);
		topLayout.setRows(1);
		topPanel.setLayout(topLayout);
		
		for (int i = 0; i < toggleButtons.length; i++) {
			topPanel.add(toggleButtons[i]);
		}
		add(topPanel, BorderLayout.NORTH);
	}
	
	private void setTableDisplay(int tableNum) {
		JTable table = tables[tableNum];
		// Auto-resize is off, so the preferred widths of 30, 40 and 140 are kept as set.
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		table.getColumnModel().getColumn(0).setPreferredWidth(30);
		table.getColumnModel().getColumn(1).setPreferredWidth(40);
		table.getColumnModel().getColumn(2).setPreferredWidth(140);
		
		table.getColumnModel().getColumn(0).setCellRenderer(new CustomTableCellRenderer());
	}
	
	private class ToggleButtonListener implements ActionListener{

		public void actionPerformed(ActionEvent e) {

			NumToggleButton numButton = (NumToggleButton)e.getSource();
			// Every table's row count and indices depend on page, so all four are refreshed.
			page = numButton.getNum();
			for (int i = 0; i < 4; i++) {
				redoTable(i);
			}

		}
	}
	
	/**
	 * Returns the total number of inputs, outputs, or levels in the settings.
	 */
	private int numValues() {
		switch(type) {
		case TYPE_INPUT:
			return settings.getNumIns();
		case TYPE_OUTPUT:
			return settings.getNumOuts();
		case TYPE_LEVEL:
			return settings.getNumLevels();
		default: return 0;
		}
	}
	
	private NKVCPLabelSettings values() {
		switch(type) {
		case TYPE_INPUT:
			return settings.getInputs();
		case TYPE_OUTPUT:
			return settings.getOutputs();
		case TYPE_LEVEL:
			return settings.getLevels();
		default: return null;
		}
	}
	
	
	/**
	 * Changes the number of inputs, outputs, or levels in the settings
	 * and refreshes the tables and page buttons.
	 */
	private void updateNumValues(int newValue) {
		int oldValue = numValues();
		if (newValue != oldValue) {
			switch (type) {
			case (TYPE_INPUT):
				settings.setNumIns(newValue);
				break;
				
			case (TYPE_OUTPUT):
				settings.setNumOuts(newValue);
				break;
				
			case (TYPE_LEVEL):
				settings.setNumLevels(newValue);
				break;
			}

			
			// After shrinking, a page past the new last page falls back to 0. For example, page 2
			// with the count cut to 150 gives 150/100 = 1, which is below 2. setSelected fires no
			// action event, so page is also reset here directly.
			if (type != TYPE_LEVEL && page > numValues()/100) {
				page = 0;
				toggleButtons[0].setSelected(true);
			}
			// Refreshed after the settings change so row counts read the new size.
			for (int i = 0; i < tables.length; i++) {
				redoTable(i);
			}
			if (type != TYPE_LEVEL) {
				int numPages = (numValues()/100) + 1;
				for (int i = 0; i < 10; i++) {
					if (i < numPages) {
						toggleButtons[i].setEnabled(true);
					} else {
						toggleButtons[i].setEnabled(false);
					}
				}
			}
		}
		//do things to make the change reflect on screen
		repaint();
	}
	
	
	private class UpdateButtonActionListener implements ActionListener {

		public void actionPerformed(ActionEvent e) {
			int newValue = (Integer)spinnerModel.getValue();
			updateNumValues(newValue);
		}
		
	}
	
	
	private void redoTable(int tableNum) {
		
		// Counts from the start of the current page to the end. For example, 250 values on page 2
		// leaves 50, which shows 2 tables.
		int valuesOnThisPage = numValues() - page*100;
		
		int numTablesEnabled;
		if (valuesOnThisPage > 100) {
			numTablesEnabled = 4;
		} else {
			if ((valuesOnThisPage%columnSize)==0) {
				numTablesEnabled = valuesOnThisPage/columnSize;
			} else {
				numTablesEnabled = (valuesOnThisPage/columnSize) + 1;
			}
		}

		if (tableNum < numTablesEnabled) {
			tableInnerPanels[tableNum].setVisible(true);
		} else {
			tableInnerPanels[tableNum].setVisible(false);
		}
		((LabelTableModel)tables[tableNum].getModel()).fireTableDataChanged();
		setTableDisplay(tableNum);
		// Revalidates so the visibility change is laid out again.
		tableInnerPanels[tableNum].revalidate();
	}

	/**
	 * Table model for one of the four columns of a page. Table pos covers items page*100 +
	 * pos*columnSize onward. Levels never change page, so they show at most 4*16 = 64 rows.
	 */
	private class LabelTableModel extends AbstractTableModel {

		private int pos; //which column of items this table should display

		
		
		public LabelTableModel(int pos) {
			super();
			this.pos = pos; //0, 1, 2, or 3
		}
		
		/**
		 * Uses the stored array size. For example, with 250 items on page 2, pos 1 gets 50 - 25 =
		 * 25 rows, pos 2 gets 0 and pos 3 gets -25. Tables at zero or below are hidden by
		 * redoTable.
		 */
		public int getRowCount() {
			
			int pageOffset = page*100; //0, 100, 200, ... Goes with our introduction of "pages" to handle more than 100 of an item
			int numInThisPage = values().getSize() - pageOffset; //items from the start of this page to the end
			int setOffset = pos*columnSize; //index of the first item of this table within the page
			if ((numInThisPage - setOffset) >= columnSize) { //if we have at least a full column of items left to represent
				return columnSize; //it is a normal full tabls
			} 
			else {
				return numInThisPage - setOffset; //if there are fewer, return the remainder to use as row count.
			}
		}

		public int getColumnCount() {
			return 3;
		}

		/**
		 * Item index is page*100 + columnSize*pos + rowIndex. For example, page 1, pos 2, row 3
		 * gives 153. Columns 0 and 1 are shown 1-based.
		 */
		public Object getValueAt(int rowIndex, int columnIndex) {
			
			int pageOffset = page*100;
			
			switch (columnIndex) {
			case 0:
				return new Integer(pageOffset + columnSize*pos + rowIndex + 1);
			case 1:
				return values().getValues()[pageOffset + columnSize*pos + rowIndex] + 1;
			case 2:
				return values().getLabels()[pageOffset + columnSize*pos + rowIndex];
			default:
				return null;
			}
		}
		
		/**
		 * Column 0 is never written. Edits mark the settings changed but fire no table event.
		 */
		public void setValueAt(Object aValue, int rowIndex, int columnIndex) {

			int pageOffset = page*100;
			switch (columnIndex) {
			case 1:
				// Converts the 1-based display number back to the stored 0-based value.
				values().getValues()[pageOffset + columnSize*pos + rowIndex] = (Integer)aValue - 1;
				settings.setChanged(true);
				break;
			case 2:
				values().getLabels()[pageOffset + columnSize*pos + rowIndex] = (String)aValue;
				settings.setChanged(true);
				break;
			}
			
		}
		
		public String getColumnName(int column) {
			switch (column) {
			case 0:
				return "#";
			case 1:
				return getShortString();
			case 2:
				return "Name";
			default:
				return null;
			}
			
		}

		public boolean isCellEditable(int rowIndex, int columnIndex) {

			switch (columnIndex) {
			case 0:
				return false;

			default:
				return true;
			}

		}

		/**
		 * Integer for column 1 makes JTable use its number editor for the value column.
		 */
		public Class<?> getColumnClass(int columnIndex) {
			
			switch (columnIndex) {
			case 0:
				return Integer.class;
			case 1:
				return Integer.class;
			case 2:
				return String.class;
			default: return Object.class;
			}
		}
	}

	
	private String getShortString() {
		switch (type) {
		case TYPE_INPUT:
			return INPUT_SHORT;
		case TYPE_OUTPUT:
			return OUTPUT_SHORT;
		case TYPE_LEVEL:
			return LEVEL_SHORT;
		default: return "Val";
		}
	}
	

	/**
	 * The number column is drawn with the button background and black text, even when selected.
	 */
	private class CustomTableCellRenderer extends DefaultTableCellRenderer {
		
		public Component getTableCellRendererComponent(
                JTable table, Object value, boolean isSelected,
                boolean hasFocus, int row, int column) {
			
			Component cell = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			cell.setBackground(UIManager.getColor("Button.background"));
			cell.setForeground(Color.BLACK);
			return cell;
		}
		
		
	}
	
	
	
	private class NumToggleButton extends JToggleButton {
		
		private int num;
		
		public NumToggleButton(int num) {
			// The caption is the first item number on that page. For example, num 2 shows "201".
			super(Integer.toString(num*100+1));
			this.num = num;
		}

		public int getNum() {
			return num;
		}
		
		public void setNum(int num) {
			this.num = num;
		}
		
	}
}
