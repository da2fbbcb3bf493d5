package com.tallarix.nk.swingutils;

import com.tallarix.common.lnf.UIUtils;
import com.tallarix.phoenix.gdpdatasupport.tfiloader.TFIFile;
import com.tallarix.swingbean.chooser.ExtendedFileNameExtensionFilter;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Class responsible for managing file chooser and cached locations.
 */
public class NKFileLocationUtility {

	/**
	 * Singleton instance of Config file location utility
	 */
	private static NKFileLocationUtility util;
	
	/** Base directory to open when choosing tfi -- set this using the preferences page */
	private File tfiDir;
	/** Base directory to open when choosing cbd -- set this using the preferences page */
	private File cbdDir;
	/** Base directory to open when choosing lbl -- set this using the preferences page */
	private File lblDir;
	/** Base directory to open when choosing nks -- set this using the preferences page */
	private File nksDir;
	
	/**
	 * Each entry is a description and an extension, the extension without a dot.
	 */
	public static final String[][] NK_FILTERS = {
		{ "NK Firmware (*.tfi)", "tfi" }
	};
	
	/**
	 * Gets the singleton instance of the file location utility
	 * 
	 * @return
	 */
	public synchronized static NKFileLocationUtility getDefault() {
		// The method is synchronized so concurrent first calls create only one instance.
		if (util == null) {
			util = new NKFileLocationUtility();
		}
		
		return util;
	}
	
	/** File chooser */
	private JFileChooser chooser = null;
	
	/**
	 * Returns the shared tfi chooser. If the chooser hasn't been created, creates it first.
	 * The current directory is reset to the currently set default TFI directory.
	 * The selectedFile is reset to the filename passed, if one is passed.
	 * 
	 * @param filename the default filename to use, if one is passed.
	 * 
	 * @return
	 */
	public JFileChooser getSharedTfiChooser(String title, String filename) {
		// The chooser is built once and reused, so the preview and filters are added only on the
		// first call and are never duplicated.
		if (chooser == null) {
			chooser = new JFileChooser();
			TFIPreviewPanel preview = new TFIPreviewPanel();
			UIUtils.formatInsetJPanel(preview);
			chooser.setAccessory(preview);
			
			// The preview listens for SELECTED_FILE_CHANGED on the chooser to refresh its labels.
			chooser.addPropertyChangeListener(preview);
			
			chooser.addChoosableFileFilter(chooser.getAcceptAllFileFilter());
			for (String[] filterData : NK_FILTERS) {
				chooser.addChoosableFileFilter(
					new ExtendedFileNameExtensionFilter(
						filterData[0],
						new String[] { filterData[1] }));
			}
			chooser.setMultiSelectionEnabled(false);
			chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		}
		
		chooser.setDialogTitle(title);
		// The directory is reset on every call. A null tfiDir makes the chooser fall back to the
		// user's default directory.
		chooser.setCurrentDirectory(getTfiDir());
		
		// If a filename was passed, set that to the selected file.
		if (filename != null) {
			// The filename is resolved against the directory just set, so it should be a bare
			// name.
			chooser.setSelectedFile(new File(chooser.getCurrentDirectory(), filename));
		}
		
		return chooser;
	}

	
	
	/**
	 * @return the tfiDir
	 */
	public File getTfiDir() {
		return tfiDir;
	}

	
	
	/**
	 * @param tfiDir the tfiDir to set
	 */
	public void setTfiDir(File tfiDir) {
		this.tfiDir = tfiDir;
	}

	
	
	/**
	 * @return the cbdDir
	 */
	public File getCbdDir() {
		return cbdDir;
	}

	
	
	/**
	 * @param cbdDir the cbdDir to set
	 */
	public void setCbdDir(File cbdDir) {
		this.cbdDir = cbdDir;
	}

	
	
	/**
	 * @return the lblDir
	 */
	public File getLblDir() {
		return lblDir;
	}

	
	
	/**
	 * @param lblDir the lblDir to set
	 */
	public void setLblDir(File lblDir) {
		this.lblDir = lblDir;
	}

	
	
	/**
	 * @return the nksDir
	 */
	public File getNksDir() {
		return nksDir;
	}

	
	
	/**
	 * @param nksDir the nksDir to set
	 */
	public void setNksDir(File nksDir) {
		this.nksDir = nksDir;
	}
	
	
	/**
	 * Panel to preview the Tagged Firmware Image files tfis when selecting a new one.
	 */
	protected class TFIPreviewPanel extends JPanel implements PropertyChangeListener {
		/** The unique version id of the class */
		private static final long serialVersionUID = 3740433169769543377L;
		/** device number label */
		private JLabel deviceNumber;
		/** hardware rev label */
		private JLabel hardwareRev;
		/** firmware version label */
		private JLabel firmwareVer;
		/** build date label */
		private JLabel buildDate;
		
		/**
		 * Constructor
		 */
		public TFIPreviewPanel() {
			initComponents();
		}
		
		/**
		 * Initializes the components
		 */
		protected void initComponents() {
			// set the panel layout and create new labels
			setLayout(new GridBagLayout());
			deviceNumber = new JLabel();
			hardwareRev = new JLabel();
			firmwareVer = new JLabel();
			buildDate = new JLabel();
			
			// y is the current grid row. The header spans both columns.
			int y = 0;
			// initialize the header label and add to the layout
			JLabel header = new JLabel("Tagged Firmware Image Details");
			UIUtils.formatHeader(header);
			add(header, new GridBagConstraints(0,  y,  2,  1,  1.0,  0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, 
					new Insets(0, 0, 0, 0), 0 , 0));
			y++;

			// initialize the device number label and add to layout
			JLabel label = new JLabel("Device Number: ");
			add(label, new GridBagConstraints(0, y, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0 , 0));
			deviceNumber = new JLabel();
			add(deviceNumber, new GridBagConstraints(1, y, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0 , 0));
			y++;
			
			// initialize the hardware rev label and add to layout
			label = new JLabel("Hardware Revision: ");
			add(label, new GridBagConstraints(0, y, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0 , 0));
			hardwareRev = new JLabel();
			add(hardwareRev, new GridBagConstraints(1, y, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0 , 0));
			y++;
			
			// initialize the firmware version label and add to layout
			label = new JLabel("Firmware Version: ");
			add(label, new GridBagConstraints(0, y, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0 , 0));
			firmwareVer = new JLabel();
			add(firmwareVer, new GridBagConstraints(1, y, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0 , 0));
			y++;
			
			// initialize the build date label and add to layout
			label = new JLabel("Build Date: ");
			add(label, new GridBagConstraints(0, y, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0 , 0));
			buildDate = new JLabel();
			add(buildDate, new GridBagConstraints(1, y, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0 , 0));
			y++;
			// add a dummy panel to the layout
			add(new JPanel(), new GridBagConstraints(1, y, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0 , 0));		
		}
		
		// event handler for when a new file is selected. Updates the panel with the new file's information.
		@Override
		public void propertyChange (PropertyChangeEvent evt) {
			// Only selection changes update the labels, but doLayout below runs for every property
			// event.
			if (JFileChooser.SELECTED_FILE_CHANGED_PROPERTY.equals(evt.getPropertyName())) {
				// declare label texts
				String deviceNumStr = null;
				String hardwareRevStr = null;
				String firmwareVerStr = null;
				String buildDateStr = null;
				
				// get the newly selected file
				File newFile = (File) evt.getNewValue();
				
				if (newFile != null) {
					// a new file has been selected
					String path = newFile.getName().toLowerCase();
					// The name is lower-cased so .TFI also matches. Other files leave every label
					// blank.
					if (path.endsWith(".tfi")) {
						// make a TFI file for the selected file
						TFIFile tfiFile = new TFIFile(newFile);
						
						if (tfiFile.isValidTFIFlags()) {
							// retrieve the file information to be displayed
							deviceNumStr = String.format("%04d",tfiFile.getFamilyNum()) +"-" + String.format("%03d",tfiFile.getDeviceNum());
							hardwareRevStr = String.valueOf(tfiFile.getHardwareRevision());
							firmwareVerStr = tfiFile.getMajVersion() + "." + String.format("%02d",tfiFile.getMinVersion());
							buildDateStr = tfiFile.getBuildDate();
						} else {
							// the file isn't a valid tfi, display invalid message
							deviceNumStr = "File is not valid";
						}
					}
				}
				// display the labels with the collected information for the file or reset them
				deviceNumber.setText(deviceNumStr != null ? deviceNumStr : ""); 
				hardwareRev.setText(hardwareRevStr != null ? hardwareRevStr : "");
				firmwareVer.setText(firmwareVerStr != null ? firmwareVerStr : "");
				buildDate.setText(buildDateStr != null ? buildDateStr : "");
			}		
			//update the panel layout to show the label changes
			doLayout();
		}
	}
}
