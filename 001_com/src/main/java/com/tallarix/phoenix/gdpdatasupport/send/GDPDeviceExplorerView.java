/*
 * Shows a Swing table of devices, found on the online IPS units, that share the source device's
 * family and type number, with columns for name, serial, version, IPS name and a SmartPaste check
 * box. The constructor runs findMatchingDevices once to fill deviceList, and DeviceTableModel then
 * reads and edits the NKDeviceWithIPS entries in that array. ETable draws column 4 with the check
 * box renderer. addNotify selects the source device's row, and getSelectedDevices maps the
 * selected rows back to their entries.
 */
package com.tallarix.phoenix.gdpdatasupport.send;

import com.melnenix.modules.tbusprotocols.GDPDeviceInfo;
import com.tallarix.nk.model.INKDevice;
import com.tallarix.nk.model.ITopNKDevice;
import com.tallarix.nk.model.NKIPSList;
import com.tallarix.tbusprotocols.DebugLog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

public class GDPDeviceExplorerView extends JPanel {

	private JScrollPane scrollPane;
	private ETable table;
	private DeviceTableModel model;
	/**
	 * Filled once in the constructor; table row i always shows deviceList[i].
	 */
	NKDeviceWithIPS[] deviceList;
	INKDevice sourceDevice;

	public GDPDeviceExplorerView(INKDevice sourceDevice) {
		this.sourceDevice = sourceDevice;
		// Must come before the table is built, since the model's getRowCount reads
		// deviceList.length.
		findMatchingDevices();
		this.setLayout(new BorderLayout());
		setPreferredSize(new Dimension(600, 150));
		scrollPane = new JScrollPane();
		scrollPane.setPreferredSize(new Dimension(600, 150));
		table = new ETable(getModel());
		table.setShowHorizontalLines(false);
		table.setShowVerticalLines(false);
		// Replaces the table's Enter binding, which by default moves the selection to the next
		// row.
		table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "none");
		table.setRowHeight(new JCheckBox().getPreferredSize().height); //adjust row height to allow check boxes to be seen
		scrollPane.setViewportView(table);
		add(scrollPane, BorderLayout.CENTER);
	}

	private void findMatchingDevices() {
		List<NKDeviceWithIPS> matchingDevices = new ArrayList<NKDeviceWithIPS>();
		int sourceFamily = sourceDevice.getGDPDeviceInfo().getFamilyNum();
		int sourceType = sourceDevice.getGDPDeviceInfo().getDeviceTypeNum();
		ITopNKDevice[] ipsArray = NKIPSList.getInstance().getOnlineIPSDevices();
		for (int i = 0; i < ipsArray.length; i++) {
			INKDevice[] subDevices = ipsArray[i].getDevices();
			for (int j = 0; j < subDevices.length; j++) {
				GDPDeviceInfo subDeviceInfo = subDevices[j].getGDPDeviceInfo();
				// A device identical to the source gets pasteRequired false; one with only the
				// same family and type gets pasteRequired true; any other device is left out.
				if (subDeviceInfo.identicalDevice(sourceDevice.getGDPDeviceInfo())) {
					matchingDevices.add(new NKDeviceWithIPS(subDevices[j], ipsArray[i], false));
				} else if (subDeviceInfo.getFamilyNum() == sourceFamily && subDeviceInfo.getDeviceTypeNum() == sourceType){
					matchingDevices.add(new NKDeviceWithIPS(subDevices[j], ipsArray[i], true));
				}
			}
		}

		// Order is IPS order, then sub-device order within each IPS, and this is the row order of
		// the table.
		deviceList = matchingDevices.toArray(new NKDeviceWithIPS[0]);

	}

// PROPERTY CHANGE LISTENERS


	private VetoableChangeListener vetoableListener = new VetoableChangeListener() {

		public void vetoableChange(PropertyChangeEvent evt) throws PropertyVetoException {
			DebugLog.addMessage("GDPDeviceExplorerView.VetoableChangeListener: " + evt.getPropertyName());
		}

	};

	private PropertyChangeListener propertyListener = new PropertyChangeListener() {

		public void propertyChange(PropertyChangeEvent evt) {
			DebugLog.addMessage("GDPDeviceExplorerView.PropertyChangeListener: " + evt.getPropertyName());
		}

	};

// END PROPERTY CHANGE LISTENERS

	public void addNotify() {
		super.addNotify();
		DebugLog.addMessage("GDPDeviceExplorerView.addNotify()");
		// Each row whose device equals the source is selected and scrolled into view;
		// setRowSelectionInterval replaces the previous selection, so if several rows match, the
		// last one stays selected.
		for (int i = 0; i < deviceList.length; i++) {
			if (deviceList[i].device.equals(sourceDevice)) {
				table.setRowSelectionInterval(i, i);
				table.scrollRectToVisible(table.getCellRect(i, 0, true));
			}
		}
		//add list selection listener to track changes to list selection
		ListSelectionModel rowSM = table.getSelectionModel();
		rowSM.addListSelectionListener(new ListSelectionListener() {

			public void valueChanged(ListSelectionEvent e) {
				//Ignore extra messages.
				if (e.getValueIsAdjusting())
					return;

				ListSelectionModel lsm = (ListSelectionModel) e.getSource();
				if (lsm.isSelectionEmpty()) {
					// no lines selected
				} else {
					int minIndex = lsm.getMinSelectionIndex();
					int maxIndex = lsm.getMaxSelectionIndex();
					List<INKDevice> devices = new ArrayList<INKDevice>();
				}
			}

		});
	}

	public void removeNotify() {
		super.removeNotify();
	}

	/**
	 * Created lazily; the constructor calls this, so the table and later callers share one model
	 * instance.
	 */
	public DeviceTableModel getModel() {
		if (model == null) {
			model = new DeviceTableModel();
		}
		return model;
	}

	private class DeviceTableModel extends AbstractTableModel {

		private static final long serialVersionUID = 4906701689258427862L;

		private String[] colNames = new String[] {"Name", "Serial Number", "Version", "Connected to IPS", "SmartPaste"};

		public DeviceTableModel() {
		}

		public int getRowCount() {
			return deviceList.length;
		}

		public int getColumnCount() {
			return colNames.length;
		}

		public Object getValueAt(int rowIndex, int columnIndex) {
			if (deviceList == null || deviceList.length <= rowIndex) {
				return null;
			}
			INKDevice device = deviceList[rowIndex].device;
			if (device == null) {
				return null;
			}
			switch (columnIndex) {
				case 0:
					// An asterisk in front of the name marks rows where pasteRequired is set.
					return (deviceList[rowIndex].pasteRequired) ? "*" + device.getGDPDeviceInfo().getName() : device.getGDPDeviceInfo().getName();
				case 1:
					return device.getGDPDeviceInfo().getSerialNum();
				case 2:
					// The minor version is padded to two digits: major 2 with minor 5 gives
					// "2.05", and minor 12 gives "2.12".
					String verString = device.getGDPDeviceInfo().getMajorVersion() + ".";
					int minor = device.getGDPDeviceInfo().getMinorVersion();
					if (minor < 10) {
						verString += "0";
					}
					verString += minor;
					return verString;
				case 3:
					ITopNKDevice ips = deviceList[rowIndex].ips;
					// Blank when the entry has no IPS or the IPS has no device info.
					if (ips == null) {
						return "";
					} else {
						GDPDeviceInfo gdpInfo = ips.getGDPDeviceInfo();
						if (gdpInfo == null) {
							return "";
						} else {
							return deviceList[rowIndex].ips.getGDPDeviceInfo().getName();
						}
					}
				case 4:
					// The source device's own row always shows unchecked, whatever its
					// pasteSelected flag holds.
					return (deviceList[rowIndex].pasteSelected && deviceList[rowIndex].device != sourceDevice) ? true : false;
			}
			return null;
		}

		public String getColumnName(int column) {
			if (column < colNames.length) {
				return colNames[column];
			} else {
				return super.getColumnName(column);
			}
		}

		/** @inheritDoc */
		public Class<?> getColumnClass(final int columnIndex) {
			// Reporting Boolean for column 4 makes JTable use its check box editor for that
			// column.
			if (columnIndex == 4) {
				return Boolean.class;
			}
			return String.class;
		}

		/** @inheritDoc */
		public boolean isCellEditable(final int rowIndex, final int columnIndex) {
			NKDeviceWithIPS device = null;
			if (deviceList != null && rowIndex < deviceList.length) {
				device = deviceList[rowIndex];
			}
			if (device == null) {
				return false;
			} else if (columnIndex == 4 ) {
				// Only rows that are neither pasteRequired nor the source device can be edited, so
				// required rows keep pasteSelected true from construction.
				if (!device.pasteRequired && device.device != sourceDevice) {
					return true;
				} else {
					return false;
				}
			}
			// Every other column falls back to AbstractTableModel, which returns false.
			return super.isCellEditable(rowIndex, columnIndex);
		}

		/** @inheritDoc */
		public void setValueAt(final Object aValue, final int rowIndex, final int columnIndex) {
			NKDeviceWithIPS device = null;
			if (deviceList != null && rowIndex < deviceList.length) {
				device = deviceList[rowIndex];
			}
			if (device == null) {
				return;
			} else if (columnIndex == 4 && !device.pasteRequired && device.device != sourceDevice) {
				device.pasteSelected = Boolean.TRUE.equals(aValue);
				fireTableCellUpdated(rowIndex, columnIndex);
			}			
		}
	}

	private class CustomTableCellRenderer extends DefaultTableCellRenderer {
		private static final long serialVersionUID = 1224284638711629648L;
		private JPanel panel;
		private JCheckBox checkBox;

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			// One panel and check box are built on the first call and reused for every cell this
			// renderer paints.
			if (panel == null) {
				panel = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
				panel.setOpaque(true);
				checkBox = new JCheckBox();
				panel.add(checkBox);
			}
			checkBox.setSelected(Boolean.TRUE.equals(value));
			// Locked rows (required or the source) draw a disabled check box, matching
			// isCellEditable.
			checkBox.setEnabled(table.isCellEditable(row, column));
			if (isSelected) {
				panel.setBackground(table.getSelectionBackground());
				panel.setForeground(table.getSelectionForeground());
			} else {
				panel.setBackground(table.getBackground());
				panel.setForeground(table.getForeground());
			}
			return panel;
		}
	}
	private class ETable extends JTable {

		private static final long serialVersionUID = 7436632335079638386L;

		TableCellRenderer customRenderer;

		public ETable(AbstractTableModel model) {
			super(model);
			customRenderer = new CustomTableCellRenderer();
		}

		// modify the ETable to show blank rows to make uniform sized list, if possible
		public boolean getScrollableTracksViewportHeight() {
			// Returns true only when the viewport is taller than the table's preferred height, so
			// a short table stretches to fill it; otherwise the scroll pane scrolls as usual.
			if (getParent() instanceof JViewport) {
				JViewport parent = (JViewport) getParent();
				if (parent.getHeight() > getPreferredSize().height) {
					return true;
				}
			}
			return false;
		}

		/** @inheritDoc */
		@Override
		public TableCellRenderer getCellRenderer(int row, int column) {
			// Only column 4 uses the check box renderer; other columns keep JTable's default.
			if (column == 4) {
				return customRenderer;
			}
			return super.getCellRenderer(row, column);
		}
	}
	/**
	 * Selected view row indices are used directly as deviceList indices, in selection order; an
	 * empty array is returned when no row is selected.
	 */
	public NKDeviceWithIPS[] getSelectedDevices() {
		if (table.getSelectedRowCount() > 0) {
			NKDeviceWithIPS[] selectedDevices = new NKDeviceWithIPS[table.getSelectedRowCount()];
			int[] selectedRows = table.getSelectedRows();
			for (int i = 0; i < selectedRows.length; i++) {
				selectedDevices[i] = deviceList[selectedRows[i]];
			}
			return selectedDevices;
		} else {
			return new NKDeviceWithIPS[0];
		}
	}
	
	/**
	 * Pairs a matching device with the IPS it was found on; pasteSelected starts equal to
	 * pasteRequired and only the table model changes it afterwards.
	 */
	public class NKDeviceWithIPS {
		public boolean pasteRequired;
		public INKDevice device;
		public ITopNKDevice ips;
		public boolean pasteSelected;

		public NKDeviceWithIPS(INKDevice device, ITopNKDevice ips, boolean pasteRequired) {
			this.device = device;
			this.ips = ips;
			this.pasteRequired = pasteRequired;
			this.pasteSelected = pasteRequired;
		}
	}
}
