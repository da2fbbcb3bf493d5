package com.tallarix.nk.vcp.options;

import com.melnenix.ipscomms.IPSCommsRegistry;
import com.melnenix.ipscomms.IPSConnection;
import com.melnenix.ipscomms.api.IPSComms;
import com.tallarix.nk.model.NKDeviceImpl;
import com.tallarix.phoenix.gdpdatasupport.SavedObjectXML;
import com.tallarix.tbusprotocols.DebugLog;
import com.talia.modules.nkseries.vcp.NKVCPSettingsSingle;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class NKVCPModel {
	
	private static NKVCPModel model;
	
	/*
	 * Used for sorting the settings list elements in the table.
	 * Compares on IPS names. If the IPS names match, then
	 * compares on serial number. No two devices can have the same
	 * serial number at the moment, so this should order data consistently.
	 */
	private class IPSCompare implements Comparator<NKVCPSettingsForConfig>{

		/* (non-Javadoc)
		 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
		 */
		@Override
		public int compare(NKVCPSettingsForConfig s1,
				NKVCPSettingsForConfig s2) {
			int result = s1.getName().compareTo(s2.getName());
			if (result != 0) {
				return result;
			}
			// Serial breaks ties between equal names, so equal-named devices still come out in the
			// same order on every sort.
			return s1.getSerialNum().compareTo(s2.getSerialNum());
		}
		
	}
	
	/*
	 * List of configuration settings. There should be exactly one of these per
	 * configurable IPS. Order doesn't really matter (except for sorting the table
	 * but that shouldn't have to change after the table is first initialized).
	 */
	private ArrayList<NKVCPSettingsForConfig> settingsList = new ArrayList<NKVCPSettingsForConfig>(); 
	
	/*
	 * Specifies the directory that files storing cached IPS data will be located.
	 * Cached IPS data serve to provide the last 'stable configuration' of the devices.
	 * The user can start from these or access these to undo inappropriate changes.
	 * Can be null in which case the cache will not be used.
	 */
	private File cacheDirectory;
	
	/*
	 * When a new device is introduced, we obtain a set of constant config settings
	 * from this object. 
	 */
	private NKVCPSettingsConfigurator defaultNKSService;
	
	/*
	 * Singleton pattern for this class as one and only one of these is needed.
	 */
	public static NKVCPModel getDefault() {
		if (model == null) {
			model = new NKVCPModel();
		}
		return model;
	}
	
	/*
	 * Sets the file directory for caching device settings. Should be called once at startup.
	 */
	public void setCacheDirectory(File dir) {
		this.cacheDirectory = dir;
	}
	
	/*
	 * Returns the file directory where device settings are cached.
	 */
	public File getCacheDirectory() {
		return this.cacheDirectory;
	}
	
	/*
	 * Private Constructor. Sets up the default config service,  creates settings 
	 * for initially connected devices, and creates a listener for additional devices
	 * that come online later.
	 */
	private NKVCPModel() {
		this.defaultNKSService = new NKVCPSettingsConfigurator();

		IPSCommsRegistry.getInstance().addPropertyChangeListener("IPSList",
           new PropertyChangeListener() {
               public void propertyChange(PropertyChangeEvent evt) {
            	   DebugLog.addMessage("NKVCPOptionsTable detected IPS change");
            	   updateOnlineIPS();
               }
         });
		// The listener only reacts to later changes of "IPSList", so the devices already present
		// are loaded here.
		updateOnlineIPS();	// Make sure to make an initial list based on current IPS 
	}
	
	/*
	 * Go through list of settings and revert changes (those for which changes were
	 * not yet committed). 
	 */
	public void update() {
		// Unlike cancel, this reverts every entry whether or not it reports a change.
		for (NKVCPSettingsForConfig elem : this.settingsList) {
			elem.revert();
		}
	}
	
	/*
	 * Update a particular NKVCPSettingsForConfig object to match the data in its
	 * corresponding NKVCPSettingsSingle. Also update any model data. This is an indication
	 * that the user changed the virtual board info externally.
	 */
	public void update(String serial) {
		NKVCPSettingsForConfig settings = getSettings(serial);
		if (settings != null) {
			// Only the virtual-enabled flag is taken from the source. The entry is then saved,
			// which happens only if it is custom.
			settings.setVirtualEnabled(settings.getSource().getVirtualEnabled());
			serializeSettings(settings);
		}
	}
	
	/*
	 * Commit changes to any settings which have been changed and 
	 * serialize them.
	 */
	public void commitChanges() {
		for (NKVCPSettingsForConfig elem : this.settingsList) {
			if (elem.isChanged()) {
				elem.commit();
			}
			// Every entry is passed to serializeSettings, not only changed ones. Non-custom
			// entries are skipped inside it.
			serializeSettings(elem);
		}
	}
	
	/*
	 * Returns true if there are any changes in any of the settings.
	 */
	public boolean isChanged() {
		for (NKVCPSettingsForConfig elem : this.settingsList) {
			if (elem.isChanged()) {
				return true;
			}
		}
		return false;
	}
	
	/*
	 * Returns true only if all settings are valid.
	 */
	public boolean isValid() {
		// once verification is implemented, actually implement this as well
		return true;
	}
	
	/*
	 * Cancels any changes which have been made by reverting settings.
	 */
	public void cancel() {
		for (NKVCPSettingsForConfig elem : this.settingsList) {
			if (elem.isChanged()) {
				elem.revert();
			}
		}
	}
	
	/*
	 * Check for new devices that have come online and create settings for them,
	 * or drop the settings of devices that have gone offline. Settings for new
	 * IPS are either from the cache directory (if availible) or scanned for in
	 * the connected IPS (if cache is absent).
	 * The user should be aware of this method's connection to the bus via the 
	 * IPS when it is called which should be avoided when called from swing 
	 * event dispatch threads.
	 */
	private synchronized void updateOnlineIPS() {
		IPSComms[] comms = IPSCommsRegistry.getInstance().getIPSList();
		for (IPSComms commObj : comms) {
			commObj.getConnection().getDevices();
			String serial = commObj.getSerialNumber();
			// An IPS without a serial cannot be matched to an entry or a cache file, so it is
			// skipped.
			if (serial == null) continue;
			String typeName = commObj.getTypeName();
            if (filterTypeName(typeName)) continue; // filter out devices that don't match
			
			// IPS already loaded
			boolean alreadyAdded = false;
			for (NKVCPSettingsForConfig elem : this.settingsList) {
				if (elem.getSerialNum().equals(serial)) {
					alreadyAdded = true;
					break;
				}
			}
			if (alreadyAdded) continue;
			
			// We get 2 objects and make a new NKS one based on 1 in cache or
			// on 1 from the default service
			NKVCPSettingsForConfig config = null;
			NKVCPSettingsSingle setting = null;
			// A cached file takes priority over scanning. Restored settings are marked custom so
			// they are written back on commit and are not rescanned on lookup.
			setting = this.restoreFromFile(commObj);
			if (setting != null) {
				config = new NKVCPSettingsForConfig(setting);
				config.setCustomSettings(true);
			}
			else {
				setting = this.scanIPS(commObj);
				if (setting == null) {
					// Every accepted IPS gets an entry even when scanning fails, so the table
					// still lists it.
					setting = new NKVCPSettingsSingle(serial);
				}
				config = new NKVCPSettingsForConfig(setting);
				config.setCustomSettings(false);
			}
			
			this.settingsList.add(config);
		}
		// This second pass drops entries whose serial the registry no longer knows, covering
		// devices that went offline.
		for (int i = 0; i < this.settingsList.size(); i++) {
			NKVCPSettingsForConfig nksettings = this.settingsList.get(i);
			String serialNum = nksettings.getSerialNum();
			if (null == IPSCommsRegistry.getInstance().findIPS(serialNum)) {
				this.settingsList.remove(i);
				i--;	// the next element has moved into this position
			}
		}
		// Sorting after both adds and removals keeps table positions ordered by name, then serial.
		Collections.sort(this.settingsList, new IPSCompare());
	}
	
	/*
	 * Clears the cached settings file for a particular IPS (if it exists) and grabs
	 * all available settings from the board for configuration.
	 */
	public NKVCPSettingsSingle clearCachedSettings(IPSComms comms) {
		if (comms == null) return null;
		String serial = comms.getSerialNumber();
		if (serial == null) return null;
		
		// The board is scanned before the cache file is removed. If the scan gives nothing, empty
		// settings for the serial are used instead.
		NKVCPSettingsSingle single = this.scanIPS(comms);
		
		// clear the file
		if (this.cacheDirectory != null && this.cacheDirectory.exists() && this.cacheDirectory.isDirectory()) {
			File cacheFile = null;
			// The file name must be built the same way here, in restoreFromFile and in
			// serializeSettings. Characters other than letters, digits, '-' and '_' are dropped,
			// so serial "AB 12/3" becomes "IPS-AB123.nks".
			cacheFile = new File(cacheDirectory, "IPS-" + serial.replaceAll("[^a-zA-Z0-9\\-_]", "") + ".nks");
			if (cacheFile.exists()) {
				cacheFile.delete();
			}
		}
		
		// reset the configuration
		if (single == null) {
			single = new NKVCPSettingsSingle(serial);
		}
		for (int i = 0; i < this.settingsList.size(); i++) {
			NKVCPSettingsForConfig nksettings = this.settingsList.get(i);
			String serialNum = nksettings.getSerialNum();
			if (serial.equals(serialNum)) {
				nksettings.copyNoCommit(single);
				nksettings.commit();
				// Marking the entry non-custom keeps serializeSettings from writing the file that
				// was just deleted.
				nksettings.setCustomSettings(false);	// if we clear, then we revert
			}
		}
		
		Collections.sort(this.settingsList, new IPSCompare());
		return single;
	}
	
	/*
	 * Restore the settings object for a particular IPS from the cache directory. 
	 * Should return null if no settings could be restored.
	 * The returned object is a copy. It is a new object just like settings created
	 * by scanning for the IPS, not like a NKVCPSettingsForConfig which has a reference
	 * to an NKVCPSettingsSingle object in the model.
	 */
	protected NKVCPSettingsSingle restoreFromFile(IPSComms comms) {
		if (comms == null) return null;
		String serial = comms.getSerialNumber();
		if (serial == null) return null;
		
		if (this.cacheDirectory == null || !this.cacheDirectory.exists() || !this.cacheDirectory.isDirectory()) {
			return null;
		}
		
		InputStream inputStream = null;
		File cacheFile = null;
		cacheFile = new File(cacheDirectory, "IPS-" + serial.replaceAll("[^a-zA-Z0-9\\-_]", "") + ".nks");
		if (cacheFile.exists()) {
			try {
				inputStream = new FileInputStream(cacheFile);
				XMLDecoder settingsDecoder = new XMLDecoder(SavedObjectXML.checked(inputStream, NKVCPSettingsSingle.class, NKVCPLabelSettings.class));
				// Any failure while opening or decoding, including a stored object of another
				// type, ends in null, so the caller scans the IPS instead.
				NKVCPSettingsSingle loadedSettings = (NKVCPSettingsSingle) settingsDecoder.readObject();
				settingsDecoder.close();
				return loadedSettings;
			}
			catch (Exception e) {
			}
			finally {
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (Exception ignoreThis) {
					}
				}
			}
		}
		
		return null;
	}
	
	// THis allows filtering based on the type name.
	private static final String[] typeNameFilters = {
		"RCP-QE", "RCP-ME", "RIPPAPNL", "RCP-QE36", "RCP-QE18",
	};
	private boolean filterTypeName(String typename) {
		if (typename == null) return false;
		for (String s : NKVCPModel.typeNameFilters) {
			// The match is exact and case-sensitive after trimming. A true result excludes the
			// device, and a null type name is never excluded.
			if (typename.trim().equals(s)) {
				return true;
			}
		}
		return false;
	}
	
	/*
	 * Scan the modules of the IPS for the settings. Return null if 
	 * settings can't be obtained for some reason. Settings are a new object
	 * not associated with any NKVCPSettingsForConfig object.
	 */
	protected NKVCPSettingsSingle scanIPS(IPSComms comms) {
		if (comms == null) return null;
		String serial = comms.getSerialNumber();
		if (serial == null) return null;
		String typeName = comms.getTypeName();
		if (filterTypeName(typeName)) return null;
		
		IPSConnection connection = comms.getConnection();
		if (connection == null) return null;
		NKDeviceImpl[] devices = connection.getDevices();
		if (devices == null) return null;
		
		NKVCPSettingsSingle single = new NKVCPSettingsSingle(serial);
		NKVCPSettingsForConfig nkSettings = new NKVCPSettingsForConfig(single);
		nkSettings.setNumIns(0);
		nkSettings.setNumOuts(0);
		// Counts and sizes are zeroed before configure so that a count still at zero afterwards
		// shows the configurator did not set it, and the block below then falls back to the
		// source's own count and inputs.
		nkSettings.getInputs().updateSize(0);	// The "forconfig" stores new data in the source until commit
		nkSettings.getOutputs().updateSize(0);	// These are reverted on cancels, yes.
		if (this.defaultNKSService.configure(nkSettings, devices)) {
			// settings partially complete but we still need to do rich config
			if (nkSettings.getNumIns().intValue() == 0) {
				nkSettings.setNumIns(nkSettings.getSource().getNumIns());
				nkSettings.setInputs(nkSettings.getSource().getInputs().createClone());
			}
			if (nkSettings.getNumOuts().intValue() == 0) {
				nkSettings.setNumOuts(nkSettings.getSource().getNumOuts());
				nkSettings.setOutputs(nkSettings.getSource().getOutputs().createClone());
			}
			nkSettings.setCustomSettings(false);
			// Commit moves the pending values into single, which is what this method returns;
			// without it the caller would get only the constructor defaults.
			nkSettings.commit();												// commit all changes to everything
			return single;												
		}
		return null;		// Not correctly configured, don't even return a thing
	}
		
	/*
	 * Cache the settings for future use or review. If this
	 * settings object is not "custom" then don't save anything.
	 * Returns true only if the settings were written to the cache.
	 */
	protected boolean serializeSettings(NKVCPSettingsForConfig settingsCopy) {
		if (settingsCopy == null) return false;
		NKVCPSettingsSingle settings = settingsCopy.getSource();
		if (settings == null) return false;
		if (!settingsCopy.isCustomSettings()) return false;
		String serial = settings.getSerialNum();
		if (serial == null) return false;
		
		if (this.cacheDirectory != null) {
			// The directory is created only when missing, and failure to create it means nothing
			// is written.
			if ((!this.cacheDirectory.exists()) && (!this.cacheDirectory.mkdirs())) {
				return false;
			}
			File cacheFile = new File(cacheDirectory, "IPS-" + serial.replaceAll("[^a-zA-Z0-9\\-_]", "") + ".nks");
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(cacheFile);
				XMLEncoder settingsEncoder = new XMLEncoder(fos);
				settingsEncoder.writeObject(settings);
				// The encoder is closed before reporting success because XMLEncoder holds output
				// until flush or close, so an early return could leave an incomplete file.
				settingsEncoder.close();
				return true;
			}
			catch (Exception e) {
				return false;
			}
			finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (Exception ignoreThis) {
					}
				}
			}
		}
		return false;
	}
	
	/*
	 * Gets number of settings objects which are loaded.
	 */
	public int getNumSettings() {
		return this.settingsList.size();
	}
	
	/*
	 * Gets the NKVCPSettingsForConfig in the list at position pos. If there is no object
	 * at that position, return null. The order is not important except that subsequent 
	 * calls will yield the same result - the order of the table that displays this cannot change.
	 * For the matched serial number yield exactly 1 "NKVCPSettingsForConfig".
	 */
	public NKVCPSettingsForConfig getSettings(int pos) {
		if (pos < this.settingsList.size()) {
			NKVCPSettingsForConfig config = this.settingsList.get(pos);		// May be a reference, specify serial instead, 
			if (config != null) {
				// The lookup goes through the serial so that non-custom entries get the same
				// rescan as a direct lookup by serial.
				return this.getSettings(config.getSerialNum());
			}
		}
		return null;
	}
	
	/*
	 * Gets the settings object for the IPS with matching serial number.
	 */
	public NKVCPSettingsForConfig getSettings(String serial) {
		if (serial == null) return null;
		for (NKVCPSettingsForConfig copy : this.settingsList) {
			if ((copy != null) && (serial.equals(copy.getSerialNum()))) {
				// We have the correct held copy, just get it
				if (copy.isCustomSettings()) return copy; 
				// We have a default copy, we should try to scan the board first
				IPSComms comms = IPSCommsRegistry.getInstance().findIPS(serial);
				NKVCPSettingsSingle single = this.scanIPS(comms);
				if (single != null) {
					copy.copyNoCommit(single);
					copy.commit();
					// The entry stays non-custom, so the next lookup scans again and nothing is
					// written to the cache.
					copy.setCustomSettings(false);
				}
				return copy;
			}
		}
		return null;
	}
	
	/*
	 * This allows the user to override the default configurator and manually set config
	 * settings for new devices. 
	 */
	public NKVCPSettingsConfigurator getDefaultNKSService() {
		return this.defaultNKSService;
	}

}
