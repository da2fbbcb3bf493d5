package com.tallarix.phoenix.gdpdatasupport.editor;

import com.tallarix.nk.model.INKDevice;
import com.tallarix.nk.model.INKDeviceListener;
import com.tallarix.nk.model.ITopNKDevice;
import com.tallarix.nk.model.NKFileDeviceImpl;
import com.tallarix.nk.model.NKIPSList;
import com.tallarix.nk.swingutils.NKFileLocationUtility;
import com.tallarix.nk.swingutils.SwingWorkerCBDFileWriter;
import com.tallarix.nk.swingutils.SwingWorkerNKPageLoader;
import com.tallarix.nk.tmp.common.upload.ConfirmUploadDialog;
import com.tallarix.nk.tmp.common.upload.FileUploadDialog;
import com.tallarix.nk.tmp.common.upload.TFIFileValidator;
import com.tallarix.nk.tmp.common.upload.ValidationStatus;
import com.tallarix.phoenix.gdpdatasupport.GDPDeviceData;
import com.tallarix.phoenix.gdpdatasupport.gdpdataelements.GDPDataElement;
import com.tallarix.phoenix.gdpdatasupport.send.FileSenderNKTFI;
import com.tallarix.phoenix.gdpdatasupport.send.SendDialog;
import com.tallarix.phoenix.gdpdatasupport.tfiloader.TFIFile;
import com.tallarix.swingbean.chooser.ExtendedFileNameExtensionFilter;
import com.tallarix.tbusprotocols.DebugLog;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.ProgressMonitor;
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

	private static final String ACTION_RELOAD = "Reload";
	private static final String ACTION_PASTE = "Paste From...";
	private static final String ACTION_SAVE = "Save...";
	private static final String ACTION_UPLOAD = "Upload Firmware...";
	private static final String ACTION_SEND = "Send...";
	private static final String PASTE_FROM_FILE = "Saved file (.cbd)...";

	private ActionListener buttonBarListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			String action = e.getActionCommand();
			if (ACTION_RELOAD.equals(action)) {
				device.reload();
			} else if (ACTION_PASTE.equals(action)) {
				pasteFromDevice();
			} else if (ACTION_SAVE.equals(action)) {
				saveToFile();
			} else if (ACTION_UPLOAD.equals(action)) {
				uploadFirmware();
			} else if (ACTION_SEND.equals(action)) {
				sendPages();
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
	 * Creates the bar of the editor's actions, shown below the pages: reload the
	 * pages, paste the pages of another device or saved file, save the device to
	 * a .cbd file, upload firmware (not to a saved file) and send the pages to this
	 * and other devices. Subclasses add their buttons to the bar this returns.
	 *
	 * @return the button bar
	 */
	protected JPanel createButtonBar() {
		JPanel buttonBar = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttonBar.setOpaque(false);
		if (device != null) {
			String[] actions = device.getGDPDeviceInfo().isSavedFile()
					? new String[] { ACTION_RELOAD, ACTION_PASTE, ACTION_SAVE, ACTION_SEND }
					: new String[] { ACTION_RELOAD, ACTION_PASTE, ACTION_SAVE, ACTION_UPLOAD, ACTION_SEND };
			for (String action : actions) {
				JButton button = new JButton(action);
				button.addActionListener(buttonBarListener);
				buttonBar.add(button);
			}
		}
		return buttonBar;
	}

	/**
	 * Opens the send dialog for the device's pages; pages sent to this device
	 * are read back from it.
	 */
	private void sendPages() {
		new SendDialog(device).createDialog(JOptionPane.getFrameForComponent(this));
		GDPDeviceData data = device.getGDPDeviceData();
		for (int i = 0; i < data.getNumPages(); i++) {
			if (!data.pageValid(i)) {
				updatePanels();
				return;
			}
		}
	}

	/**
	 * @return a chooser of .cbd files in the folder last used for them
	 */
	private JFileChooser createCBDChooser() {
		JFileChooser chooser = new JFileChooser(NKFileLocationUtility.getDefault().getCbdDir());
		chooser.setFileFilter(new ExtendedFileNameExtensionFilter("NK Device Configuration (*.cbd)", new String[] { "cbd" }));
		return chooser;
	}

	/**
	 * Saves the device's pages to a .cbd file the user chooses, with a progress monitor.
	 */
	private void saveToFile() {
		JFileChooser chooser = createCBDChooser();
		chooser.setDialogTitle("Save " + device.getGDPDeviceInfo().getName());
		chooser.setSelectedFile(new File(chooser.getCurrentDirectory(), device.getGDPDeviceInfo().getName() + ".cbd"));
		if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		File file = chooser.getSelectedFile();
		if (!file.getName().toLowerCase().endsWith(".cbd")) {
			file = new File(file.getPath() + ".cbd");
		}
		NKFileLocationUtility.getDefault().setCbdDir(file.getParentFile());
		final ProgressMonitor monitor = new ProgressMonitor(this, "Saving " + file.getName(), null, 0, 100);
		final SwingWorkerCBDFileWriter writer = new SwingWorkerCBDFileWriter(device, file, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				monitor.close();
				SwingWorkerCBDFileWriter w = (SwingWorkerCBDFileWriter) e.getSource();
				boolean saved = false;
				try {
					saved = !w.isCancelled() && w.get();
				} catch (Exception ex) {
					DebugLog.addMessage("GDPDataEditor: save failed", ex);
				}
				if (!saved && !w.isCancelled()) {
					JOptionPane.showMessageDialog(GDPDataEditor.this, "Unable to save the device: "
							+ (w.getException() != null ? w.getException().getMessage() : w.getStatus()),
							"Unable to Save", JOptionPane.ERROR_MESSAGE);
				}
			}
		});
		writer.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				if (monitor.isCanceled()) {
					writer.cancel(true);
				} else if ("progress".equals(evt.getPropertyName())) {
					monitor.setProgress((Integer) evt.getNewValue());
					monitor.setNote(writer.getStatus());
				}
			}
		});
		writer.execute();
	}

	/**
	 * Pastes into this device's pages the values of another device of its type,
	 * or of a saved file, that the user chooses (smart paste by group and name).
	 */
	private void pasteFromDevice() {
		ArrayList<Object> sources = new ArrayList<Object>();
		for (ITopNKDevice ips : NKIPSList.getInstance().getOnlineIPSDevices()) {
			for (INKDevice dev : ips.getDevices()) {
				if (dev != device && dev.getGDPDeviceInfo().getFamilyNum() == device.getGDPDeviceInfo().getFamilyNum()
						&& dev.getGDPDeviceInfo().getDeviceTypeNum() == device.getGDPDeviceInfo().getDeviceTypeNum()) {
					sources.add(dev);
				}
			}
		}
		sources.add(PASTE_FROM_FILE);
		Object source = JOptionPane.showInputDialog(this, "Paste the pages of:", "Paste From",
				JOptionPane.QUESTION_MESSAGE, null, sources.toArray(), sources.get(0));
		if (source == PASTE_FROM_FILE) {
			JFileChooser chooser = createCBDChooser();
			chooser.setDialogTitle("Paste From");
			if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
				return;
			}
			NKFileLocationUtility.getDefault().setCbdDir(chooser.getSelectedFile().getParentFile());
			source = new NKFileDeviceImpl(chooser.getSelectedFile());
		}
		if (source != null) {
			INKDevice.SmartPasteReturn result = device.pasteFrom((INKDevice) source, null);
			if (result != INKDevice.SmartPasteReturn.SUCCESS) {
				JOptionPane.showMessageDialog(this, "Unable to paste from " + source + ": " + result,
						"Unable to Paste", JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	/**
	 * Uploads a firmware file to the device: the user chooses a .tfi file, it is
	 * validated against the device and confirmed, then sent with a progress dialog
	 * and a completion prompt.
	 */
	private void uploadFirmware() {
		JFileChooser chooser = NKFileLocationUtility.getDefault().getSharedTfiChooser("Upload Firmware to " + device.getGDPDeviceInfo().getName(), null);
		if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		File file = chooser.getSelectedFile();
		NKFileLocationUtility.getDefault().setTfiDir(file.getParentFile());
		TFIFile tfi = new TFIFile(file);
		ValidationStatus status = tfi.isValidTFIFlags() ? new TFIFileValidator(tfi).isValid(device)
				: new ValidationStatus(ValidationStatus.SEVERITY_ERROR, TFIFileValidator.CODE_INVALID_FILE, file.getName() + " is not a tagged firmware image.", null);
		if (status.isError()) {
			JOptionPane.showMessageDialog(this, status.getMessage(), "Unable to Upload", JOptionPane.ERROR_MESSAGE);
			return;
		}
		if (status.isWarning() && JOptionPane.showConfirmDialog(this, status.getMessage() + "\n\nDo you wish to continue?",
				"Upload Warning", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) {
			return;
		}
		ConfirmUploadDialog confirm = new ConfirmUploadDialog(this, file, device.getGDPDeviceInfo().getName(),
				device.getGDPDeviceInfo().getDeviceTypeName() + " " + device.getGDPDeviceInfo().getSerialNum());
		confirm.setVisible(true);
		confirm.dispose();
		if (!confirm.isProceed()) {
			return;
		}
		FileUploadDialog upload = new FileUploadDialog(this, "Uploading Firmware");
		FileSenderNKTFI sender = new FileSenderNKTFI(tfi, device);
		String result;
		try {
			result = upload.sendFile(sender);
		} catch (IOException ex) {
			result = sender.getReturnString();
		}
		if (upload.showCompletionPrompt(result, sender.getRebootOption())) {
			device.reboot();
		}
		upload.dispose();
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
