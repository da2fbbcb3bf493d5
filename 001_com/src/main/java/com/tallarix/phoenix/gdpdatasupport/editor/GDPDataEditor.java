package com.tallarix.phoenix.gdpdatasupport.editor;

import com.tallarix.nk.model.INKDevice;
import com.tallarix.nk.model.INKDeviceListener;
import com.tallarix.nk.swingutils.SwingWorkerNKPageLoader;
import com.tallarix.phoenix.gdpdatasupport.gdpdataelements.GDPDataElement;
import com.tallarix.tbusprotocols.DebugLog;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * Swing base of the editor of one device. The panels and default components of
 * the device's pages are given this editor; it loads the pages, then lets the
 * subclass build the header, the page tabs and the button bar, and rebuilds them
 * whenever the device reports a change (a reload or new device info).
 */
public abstract class GDPDataEditor extends JPanel {

	private static final long serialVersionUID = 1L;

	/** The device being edited. */
	protected INKDevice device;

	/** The title of the page tab that is shown, kept across rebuilds. */
	private String currentPageName;

	/**
	 * Called back by the page loader: adds the data once every page is loaded,
	 * otherwise tells why the pages are not shown.
	 */
	protected ActionListener loadAllPagesActionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			if (SwingWorkerNKPageLoader.PAGE_LOAD_DONE.equals(e.getActionCommand())) {
				addDataToPanel();
			} else {
				DebugLog.addMessage("GDPDataEditor: pages not loaded, " + e.getActionCommand());
				showLoadError(e.getActionCommand());
			}
		}
	};

	private INKDeviceListener deviceListener = new INKDeviceListener() {
		public void propertyChanged(INKDevice dev, String property, Object oldValue, Object newValue) {
		}

		public void deviceAdded(INKDevice dev) {
		}

		public void deviceRemoved(INKDevice dev) {
		}

		public void deviceChanged(INKDevice dev) {
			if (dev == device) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						if (device != null) {
							updatePanels();
						}
					}
				});
			}
		}
	};

	/**
	 * Creates the editor of a device and starts loading its pages.
	 *
	 * @param device the device to edit
	 */
	public GDPDataEditor(INKDevice device) {
		this.device = device;
		customInitComponents();
		if (device != null) {
			device.addNKDeviceListener(deviceListener);
		}
		updatePanels();
	}

	/**
	 * Sets up this panel (its layout) before the first load.
	 */
	protected abstract void customInitComponents();

	/**
	 * Throws away the panels and loads the pages again; called at creation and
	 * when the device changes.
	 */
	public abstract void updatePanels();

	/**
	 * Builds the editor's panels from the loaded pages.
	 */
	protected abstract void addDataToPanel();

	/**
	 * Stops following the device and releases the panels; the editor is not used again.
	 */
	public void destroyPanels() {
		if (device != null) {
			device.removeNKDeviceListener(deviceListener);
		}
		destroyRebuildableUIComponents();
		removeAll();
	}

	/**
	 * Releases the parts that are built anew on every load. Subclasses that keep
	 * panels release them here.
	 */
	protected void destroyRebuildableUIComponents() {
	}

	/**
	 * Creates the bar of the editor's actions, shown below the pages. Subclasses
	 * add their buttons to the bar this returns.
	 *
	 * @return the button bar
	 */
	protected JPanel createButtonBar() {
		JPanel buttonBar = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttonBar.setOpaque(false);
		return buttonBar;
	}

	/**
	 * Shows why the pages could not be shown in place of the panels.
	 *
	 * @param command the page loader's result
	 */
	private void showLoadError(String command) {
		removeAll();
		destroyRebuildableUIComponents();
		setLayout(new BorderLayout());
		JComponent message;
		if (device == null || !device.isOnline()) {
			message = new DeviceNotAvailableErrorComponent();
		} else if (SwingWorkerNKPageLoader.PAGE_LOAD_CANCEL.equals(command)) {
			message = new JLabel("Loading the device's pages was cancelled.");
		} else if (device.getGDPDeviceInfo() != null && device.getGDPDeviceInfo().isBootMode()) {
			message = new JLabel("The device is in boot mode: its pages cannot be read.");
		} else {
			message = new JLabel("Unable to load the device's pages.");
		}
		add(message, BorderLayout.NORTH);
		revalidate();
		repaint();
	}

	public String getCurrentPageName() {
		return currentPageName;
	}

	public void setCurrentPageName(String currentPageName) {
		this.currentPageName = currentPageName;
	}

	/**
	 * Returns the renderer of a table column whose cells hold elements like the one given.
	 *
	 * @param table the component showing the table
	 * @param col the column, 0 being the row labels
	 * @param el a sample element of the column, or null for the row labels
	 * @return the element's renderer, or null to leave the table's own
	 */
	public TableCellRenderer getCellRenderer(JComponent table, int col, GDPDataElement el) {
		if (el == null) {
			return null;
		}
		return el.getDefaultTableCellRenderer();
	}

	/**
	 * Returns the editor of a table column whose cells hold elements like the one given.
	 *
	 * @param table the component showing the table
	 * @param col the column
	 * @param el a sample element of the column
	 * @return the element's editor
	 */
	public TableCellEditor getCellEditor(JComponent table, int col, GDPDataElement el) {
		return el.getDefaultTableCellEditor();
	}
}
