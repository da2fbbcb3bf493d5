package com.tallarix.rice.p2.ui2.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.swing.AbstractCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.Version;

/**
 * A table model for holding IUs and installation state.
 */
public class IUTableModel extends AbstractTableModel {
	private static final long serialVersionUID = 4894931335757582003L;

	public static enum SelectionOption {
		None, Updates, New, All
	}

	/** Our cached set of IUs */
	private IUWrapper[] ius;

	/**
	 * Fancy cell renderer that will draw radios or checkboxes depending on if one or more
	 * versions of an IU are available.
	 */
	public class SelectionRenderer extends AbstractCellEditor implements
			TableCellRenderer, TableCellEditor {

		private JPanel radioPanel = new JPanel(new GridBagLayout());
		private JPanel checkPanel = new JPanel(new GridBagLayout());
		private JRadioButton rButton = new JRadioButton();
		private JCheckBox cButton = new JCheckBox();
		private Boolean currentValue;

		public SelectionRenderer() {
			GridBagConstraints gbc = new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
					GridBagConstraints.NONE, new Insets(0,0,0,0), 0, 0);
			radioPanel.add(rButton, gbc);
			checkPanel.add(cButton, gbc);
			radioPanel.setOpaque(true);
			checkPanel.setOpaque(true);

			cButton.addItemListener(new ItemListener() {

				// Any toggle commits at once. stopCellEditing passes currentValue to the model's
				// setValueAt for column 0.
				public void itemStateChanged(ItemEvent e) {
					currentValue = cButton.isSelected();
					stopCellEditing();
				}
			});

			rButton.addItemListener(new ItemListener() {

				public void itemStateChanged(ItemEvent e) {
					currentValue = rButton.isSelected();
					stopCellEditing();
				}
			});
		}

		public Object getCellEditorValue() {
			return currentValue;
		}

		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {
			// The row index is used directly on ius, so it must match the model order. That holds
			// only while the table is not sorted or filtered.
			IUWrapper iuw = ius[row];

			// Default colors
			Color fg = table.getForeground();
			Color bg = table.getBackground();
			Color sfg = table.getSelectionForeground();
			Color sbg = table.getSelectionBackground();

			// Downgrade is yellow, install is green
			if (iuw.isInstallIU()) {
				if (iuw.isDowngrade()) {
					fg = Color.black;
					bg = Color.decode("#FFFFBB");
					sfg = Color.black;
					sbg = Color.yellow;
				} else {
					fg = Color.black;
					bg = Color.decode("#BBFFBB");
					sfg = Color.black;
					sbg = Color.green;
				}
			}

			// Setup correct selection overrides
			if (isSelected) {
				checkPanel.setBackground(sbg);
				checkPanel.setForeground(sfg);
				radioPanel.setBackground(sbg);
				radioPanel.setForeground(sfg);
			} else {
				checkPanel.setBackground(bg);
				checkPanel.setForeground(fg);
				radioPanel.setBackground(bg);
				radioPanel.setForeground(fg);
			}

			// The editor value is reset from the model on every render. Without this, a click
			// would start from the value of the last row drawn.
			currentValue = iuw.isInstallIU();
			cButton.setSelected(currentValue);
			rButton.setSelected(currentValue);

			// Determine if we need a radio button or a checkbox
			for (int i = 0; i < getRowCount(); i++) {
				if (row != i
						&& ius[row].getUnit().getId().equals(ius[i].getUnit().getId())) {
					return radioPanel;
				}
			}

			return checkPanel;
		}

		public Component getTableCellEditorComponent(JTable table,
				Object value, boolean isSelected, int row, int column) {
			Component comp = getTableCellRendererComponent(table, value,
					isSelected, true, row, column);
			System.out.println(comp);
			return comp;
		}
	}

	public class VersionRenderer extends JLabel implements TableCellRenderer {
		private static final long serialVersionUID = -6049279981567577080L;

		public VersionRenderer() {
			setHorizontalAlignment(CENTER);
			setOpaque(true);
		}

		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {

			// Colours are still applied below, so an empty Current cell keeps the row's highlight.
			if (value == null) {
				setText("n/a");
			}

			IUWrapper iuw = ius[row];

			// Default colors
			Color fg = table.getForeground();
			Color bg = table.getBackground();
			Color sfg = table.getSelectionForeground();
			Color sbg = table.getSelectionBackground();

			// Blacklisted is red, downgrade is yellow, install is green
			if (iuw.isBlackListed()) {
				fg = Color.black;
				bg = Color.decode("#FFBBBB");
				sfg = Color.white;
				sbg = Color.red;
			} else if (iuw.isInstallIU()) {
				if (iuw.isDowngrade()) {
					fg = Color.black;
					bg = Color.decode("#FFFFBB");
					sfg = Color.black;
					sbg = Color.yellow;
				} else {
					fg = Color.black;
					bg = Color.decode("#BBFFBB");
					sfg = Color.black;
					sbg = Color.green;
				}
			}

			// Setup correct selection overrides
			if (isSelected) {
				super.setBackground(sbg);
				super.setForeground(sfg);
			} else {
				super.setBackground(bg);
				super.setForeground(fg);
			}

			if (value == null) {
				return this;
			}

			setText(value.toString());

			return this;
		}

	}
	/**
	 * Column names
	 */
	public static final String[] colNames = { "Install",
			"Plug-in Information", "Available", "Current" };

	/**
	 * Cache and prepare an array of IUs for install.
	 * 
	 * @param ius the IUs to show
	 */
	public IUTableModel(IUWrapper[] ius) {
		this.ius = ius;
	}

	/**
	 * Install all the required renderers and sizes for a table, based on this model.
	 * 
	 * @param iuTable the table to set up
	 */
	public void installRenderers(JTable iuTable) {
		new SelectionRenderer();
		iuTable.setDefaultRenderer(IUWrapper.class, new IUCellRenderer());
		iuTable.setDefaultRenderer(Version.class, new VersionRenderer());
		iuTable.setRowHeight(70);
		// Columns 0, 2 and 3 are fixed at 50, 100 and 100 pixels, so column 1 takes any spare
		// width. The table's column model must already hold four columns.
		iuTable.getColumnModel().getColumn(0).setWidth(50);
		iuTable.getColumnModel().getColumn(0).setPreferredWidth(50);
		iuTable.getColumnModel().getColumn(0).setMaxWidth(50);
		iuTable.getColumnModel().getColumn(0).setResizable(false);

		iuTable.getColumnModel().getColumn(1).setResizable(true);
		iuTable.getColumnModel().getColumn(2).setWidth(100);
		iuTable.getColumnModel().getColumn(2).setPreferredWidth(100);
		iuTable.getColumnModel().getColumn(2).setMaxWidth(100);
		iuTable.getColumnModel().getColumn(2).setResizable(false);
		iuTable.getColumnModel().getColumn(3).setWidth(100);
		iuTable.getColumnModel().getColumn(3).setPreferredWidth(100);
		iuTable.getColumnModel().getColumn(3).setMaxWidth(100);
		iuTable.getColumnModel().getColumn(3).setResizable(false);
	}

	
	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		if (columnIndex == 0)
			return ius[rowIndex].isInstallIU();
		if (columnIndex == 1)
			return ius[rowIndex];
		if (columnIndex == 2)
			return ius[rowIndex].getUnit().getVersion().toString();
		if (columnIndex == 3) {
			IInstallableUnit currentUnit = ius[rowIndex].getCurrentUnit();
			// Null when nothing is installed. VersionRenderer shows it as "n/a".
			if (currentUnit == null)
				return null;
			return currentUnit.getVersion();
		}

		return null;
	}
	
	@Override
	public int getRowCount() {
		return ius.length;
	}

	@Override
	public int getColumnCount() {
		return colNames.length;
	}

	@Override
	public String getColumnName(int column) {
		// Out-of-range indexes fall back to AbstractTableModel's spreadsheet-style names.
		if (column >= 0 && column < colNames.length)
			return colNames[column];
		else
			return super.getColumnName(column);
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		if (columnIndex == 0)
			return Boolean.class;
		if (columnIndex == 1)
			return IUWrapper.class;
		if (columnIndex == 2)
			return Version.class;
		if (columnIndex == 3)
			return Version.class;
		else
			return super.getColumnClass(columnIndex);
	}

	@Override
	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
		if (columnIndex == 0) {
			// Null or any non-Boolean value counts as false. Marking a row clears every other row
			// with the same unit ID and fires an update for each of them. Unmarking leaves the
			// other rows untouched.
			ius[rowIndex].setInstallIU(Boolean.TRUE.equals(aValue));

			// Find the other rows that need to change, if this one changed
			if (ius[rowIndex].isInstallIU()) {
				for (int i = 0; i < getRowCount(); i++) {
					if (rowIndex != i
							&& ius[rowIndex].getUnit().getId().equals(
									ius[i].getUnit().getId())) {
						ius[i].setInstallIU(false);
						fireTableRowsUpdated(i,i);
					}
				}
			}

			// Update the row we are changing
			fireTableRowsUpdated(rowIndex, rowIndex);
		}
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		if (columnIndex == 0)
			return true;
		else
			return false;
	}

	/**
	 * Given a list of IUs, reset the IUs and select the install
	 * IUs as specified.
	 * 
	 * @param selectedUnits the units to select
	 */
	protected void selectInstallIUs(IInstallableUnit[] selectedUnits) {
		// A null array leaves the marks as they are. An empty array clears them all.
		if (selectedUnits == null)
			return;
		
		// Set all to nothing first
		for (int i = 0; i < getRowCount(); i++) {
			setValueAt(false, i, 0);
		}
		
		// Find each set value.
		for (IInstallableUnit iu : selectedUnits) {
			if (iu == null)
				continue;
			for (int j = 0; j < getRowCount(); j++) {
				// Only the first row equal to each unit is marked. Marking clears same-ID rows, so
				// when two given units share an ID, the later one wins.
				if (iu.equals(ius[j].getUnit())) {
					setValueAt(true, j, 0);
					break;
				}
			}
		}
	}
	
	
	/**
	 * Set the selection option.  This will update the model to have the correct ones selected.
	 * 
	 * @param option the selection option
	 */
	protected void setSelectionOption(SelectionOption option) {
		// Clear already selected
		for (IUWrapper wrapper : ius) {
			wrapper.setInstallIU(false);
		}
		
		// For none, we're done
		if (option == SelectionOption.None) {
			fireTableDataChanged();
			return;
		}
		
		// Find all the most important ones, based on the selected option
		Map<String, IUWrapper> units = new HashMap<String, IUWrapper>();
		for (IUWrapper wrapper : ius) {
			// New
			if (option == SelectionOption.New && wrapper.getCurrentUnit() != null)
				continue;
		
			// Updates
			if (option == SelectionOption.Updates && wrapper.getCurrentUnit() == null)
				continue;
			if (option == SelectionOption.Updates && wrapper.getCurrentUnit() != null) {
				IInstallableUnit current = wrapper.getCurrentUnit();
				// A row is skipped when the installed version is the same or newer. With 2.0
				// installed, an offer of 2.0 or 1.5 is skipped and 2.1 is kept.
				if (current.getVersion().compareTo(wrapper.getUnit().getVersion()) >= 0)
					continue;
			}
		
			// Save best version
			IUWrapper sel = units.get(wrapper.getUnit().getId());
			if (sel == null) {
				units.put(wrapper.getUnit().getId(), wrapper);
				wrapper.setInstallIU(true);
			} else if (sel.getUnit().getVersion().compareTo(wrapper.getUnit().getVersion()) < 0) {
				sel.setInstallIU(false);
				units.put(wrapper.getUnit().getId(), wrapper);
				wrapper.setInstallIU(true);
			}
		}
		
		// Assume all was changed.
		fireTableDataChanged();
		
	}

	/**
	 * Get the array of selected IUs
	 * 
	 * @return the IUs marked for install
	 */
	protected IUWrapper[] getSelectedIUs() {
		Collection<IUWrapper> wrappers = new LinkedList<IUWrapper>();

		for (IUWrapper wrap : ius) {
			if (wrap.isInstallIU())
				wrappers.add(wrap);
		}

		// The result keeps table order. It is empty, never null, when nothing is marked.
		return wrappers.toArray(new IUWrapper[wrappers.size()]);
	}

}
