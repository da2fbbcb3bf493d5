package com.tallarix.common.connection;

/**
 * Implemented by objects whose connection settings can be replaced while they
 * live, e.g. when the address of a node changes.
 */
public interface IUpdateableConnectable {

	/**
	 * Takes new connection settings.
	 * 
	 * @param newSettings the new settings
	 * @return true if the settings were taken
	 */
	boolean updateConnectionSettings(ConnectionSettings newSettings);
}
