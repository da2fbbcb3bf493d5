package com.tallarix.httpconfig.core;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.common.connection.IConnectionAttributes;

import java.net.URL;

/**
 * A configuration element is represented as an object implementing this interface
 * and is used in the configuration view toolbox for dispatching to the the view
 * parts managing the different elements.
 * 
 * Settings for configuration are resolved through the connection settings.
 */
public interface IWebConfigElement extends ISimpleWebConfigElement, IConnectionAttributes {
	public static final long DEFAULT_UPDATE_INTERVAL = 10000;

	public static final String STATUS_STRING_OK			= "OK";
	public static final String STATUS_STRING_WARN		= "WARN";
	public static final String STATUS_STRING_ERROR		= "ERROR";
	
	//
	// Connections Settings [CS] attributes
	 
	/**
	 * Text that will be used as tool tip for the tree element
	 */
	public static final String CS_ATTRIB_TOOL_TIP		= "tool-tip";

	/**
	 * URL of the help page
	 */
	public static final String CS_ATTRIB_HELP_URL		= "help-url";

	/**
	 * Status message
	 */
	public static final String CS_ATTRIB_STATUS_MESSAGE	= "status-message";

	/**
	 * Status level - OK, WARN, ERROR
	 */
	public static final String CS_ATTRIB_STATUS_LEVEL	= "status-level";

	/**
	 * Get the settings linked to this connector.
	 * 
	 * @return the connection settings
	 */
	ConnectionSettings getConnectionSettings();
	
	/**
	 * Retrieves a parameter out of the attached settings object.
	 * 
	 * @param settingKey the setting key
	 * @return the value
	 */
	String getSetting(String settingKey);

	/**
	 * The URL of the home page of the element to serve as base for constructing
	 * all the other URLs.
	 * 
	 * @return the base url
	 */
	String getBaseURL();

	/**
	 * Tells whether removing this element is enabled.
	 * 
	 * @return <code>true</code> if the node may be removed
	 */
	public boolean isRemoveEnabled();

	/**
	 * Returns the URL to open the index page, where e.g. the navigation can be found.
	 * 
	 * @return the url to open or <code>null</code>
	 */
	public URL getIndexURL();

	/**
	 * Provides an identifier that is unique to the top node/device, e.g. as used in the
	 * directory tree
	 * 
	 * @return the primary identifier or null (if it doesn't have one)
	 */
	public String getPrimaryIdentifier();
	
	
	/**
	 * This method is used to determine if the node is of type 'web-generic'.
	 * @return boolean
	 */
	public boolean isWebConfigElement();
	
	/**
	 * This method is used to determine if the node is a top-level node.
	 * @return boolean
	 */
	public boolean isTopLevel();
	
	/**
	 * This method is used to determine the level of the status of the node.
	 * @return String - "OK", "WARN", or "ERROR"
	 */
	public String getStatusLevel();
	
	/**
	 * This method is used to retrieve the status message.
	 * @return String - The status message
	 */
	public String getStatusMessage();
	
	
	/**
	 * This method retrieves the tool tip text.
	 * @return String
	 */
	public String getToolTip();

	/**
	 * The update refresh interval, falling back to DEFAULT_UPDATE_INTERVAL
	 * @return the update interval
	 */
	public long getUpdateInterval();
}
