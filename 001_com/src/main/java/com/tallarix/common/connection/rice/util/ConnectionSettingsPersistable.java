package com.tallarix.common.connection.rice.util;

import java.util.Map;

import org.eclipse.ui.IMemento;

import com.tallarix.common.connection.ConnectionSettings;

/**
 * Saves {@link ConnectionSettings} into a workbench memento and restores them
 * from it: the lookup type as an attribute, each persistent setting as a child
 * "setting" with its key and value. Temporary settings are not saved.
 */
public class ConnectionSettingsPersistable {

	private static final String TAG_LOOKUP_TYPE = "lookupType";
	private static final String TAG_SETTING = "setting";
	private static final String TAG_KEY = "key";
	private static final String TAG_VALUE = "value";

	private ConnectionSettings settings;

	/**
	 * Creates an empty persistable, to be filled by {@link #restoreState(IMemento)}.
	 */
	public ConnectionSettingsPersistable() {
	}

	/**
	 * @param settings the settings to save
	 */
	public ConnectionSettingsPersistable(ConnectionSettings settings) {
		this.settings = settings;
	}

	/**
	 * Writes the lookup type and the persistent settings into the memento.
	 * 
	 * @param memento the memento to write into
	 */
	public void saveState(IMemento memento) {
		if (settings.getLookupType() != null)
			memento.putString(TAG_LOOKUP_TYPE, settings.getLookupType());
		for (Map.Entry<String, String> entry : settings.getPersistentSettings().entrySet()) {
			IMemento setting = memento.createChild(TAG_SETTING);
			setting.putString(TAG_KEY, entry.getKey());
			setting.putString(TAG_VALUE, entry.getValue());
		}
	}

	/**
	 * Rebuilds the settings that {@link #saveState(IMemento)} wrote.
	 * 
	 * @param memento the memento, null gives no settings
	 * @return the settings, null when there is no memento
	 */
	public ConnectionSettings restoreState(IMemento memento) {
		if (memento == null)
			return settings = null;
		settings = new ConnectionSettings(memento.getString(TAG_LOOKUP_TYPE));
		for (IMemento setting : memento.getChildren(TAG_SETTING))
			settings.setPersistentSetting(setting.getString(TAG_KEY), setting.getString(TAG_VALUE));
		return settings;
	}

	/**
	 * @return the settings given or restored
	 */
	public ConnectionSettings getConnectionSettings() {
		return settings;
	}
}
