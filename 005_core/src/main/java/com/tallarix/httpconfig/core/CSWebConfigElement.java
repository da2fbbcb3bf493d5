/*
 * Adapts a ConnectionSettings object to the web configuration element contract by reading each
 * property as a string setting under a fixed key. URL getters pass their setting through the
 * static toURL helper, which resolves relative values against the "base-url" setting; a malformed
 * value yields null instead of an exception. Flag getters compare a setting with "true" or a type
 * string, and the refresh interval falls back to the interface default. The settings object is the
 * only state and must be non-null before any getter runs.
 */
package com.tallarix.httpconfig.core;

import com.tallarix.common.connection.ConnectionSettings;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Reference implementation for IWebConfigElement.
 */
public class CSWebConfigElement implements IWebConfigElement {
	
	/**
	 * The settings.
	 */
	private ConnectionSettings settings;
	
	/**
	 * Creates a new CSWebConfigElement. 
	 * 
	 * @param settings the settings
	 */
	public CSWebConfigElement(ConnectionSettings settings) {
		setConnectionSettings(settings);
	}
	
	public ConnectionSettings getConnectionSettings() {
		return settings;
	}

	public void setConnectionSettings(ConnectionSettings settings) {
		if ( this.settings != settings ) {
			this.settings = settings;
		}
	}

	public String getSetting(String settingKey) {
		return getConnectionSettings().getSetting(settingKey);
	}

	public String getBaseURL() {
		return getSetting("base-url");
	}
	
	/**
	 * Tries to create a URL, taking care of the differences between relative/absolute path
	 * 
	 * @param element the configurable element
	 * @param urlValue an absolute or relative url
	 * @return the constructed url or null
	 * @throws MalformedURLException if the given value is malformed
	 */
	public static URL toURL(IWebConfigElement element, String urlValue) throws MalformedURLException {
		if (urlValue == null)
			return null;
		// indexOf must be above zero, so a scheme must come before "://"; a value such as "://x"
		// starts with it and is resolved as relative instead.
		if (element == null || urlValue.indexOf("://") > 0) {
			// absolute URL, or no element to resolve against
			return new URL(urlValue);
		}

		String baseURL = element.getBaseURL();
		if (baseURL == null)
			return new URL(urlValue);
		
		if (! baseURL.endsWith("/") && ! urlValue.startsWith("/"))
			baseURL += "/";
		
		return new URL(new URL(baseURL), urlValue);
	}

	public URL getConfigURL() {
		try {
			return toURL(this, getSetting("config-url"));
		} catch (MalformedURLException e) {
			return null;
		}
	}

	public URL getIconURL() {
		try {
			return toURL(this, getSetting("node-image-url"));
		} catch (MalformedURLException e) {
			return null;
		}
	}

	public long getUpdateInterval() {
		String updateStr = getSetting( "refresh-interval" );
		if ( updateStr != null ) {
			try {
				long updateInterval = Long.parseLong(updateStr);
				// Zero, negative or unparsable values all give DEFAULT_UPDATE_INTERVAL (10000).
				if ( updateInterval <= 0 ) {
					return DEFAULT_UPDATE_INTERVAL;
				}else {
					return updateInterval;
				}
			} catch (NumberFormatException e) {
				return DEFAULT_UPDATE_INTERVAL;
			}
		}
		return DEFAULT_UPDATE_INTERVAL;
	}

	public String getStatusLevel() {
		return getSetting(CS_ATTRIB_STATUS_LEVEL);
	}

	public String getStatusMessage() {
		return getSetting(CS_ATTRIB_STATUS_MESSAGE);
	}

	public String getToolTip() {
		return getSetting(CS_ATTRIB_TOOL_TIP);
	}

	public URL getIndexURL() {
		try {
			return toURL(this, getSetting("index-url"));
		} catch (MalformedURLException e) {
			return null;
		}
	}

	public boolean isWebConfigurable() {
		// Only presence is checked, so getConfigURL may still return null for a malformed value.
		if ( getSetting("config-url") != null ) {
			return true;
		}else {
			return false;
		}
	}

	public String getPrimaryIdentifier() {
		String nodeID = getSetting("node-id");
		// A blank ID such as "  " counts as absent, but a non-blank ID is returned untrimmed.
		if ( nodeID != null && nodeID.trim().length() > 0 ) {
			return nodeID;
		}else {
			return null;
		}
	}

	public String getDisplayName() {
		return settings.getSetting("node-name");
	}
	
	public boolean isUseCurrentUser() {
		return "true".equals(settings.getSetting("urm-required"));
	}

	public boolean isWebConfigElement() {
		return "web-generic".equals( settings.getSetting("equipmentType"));
	}

	public boolean isRemoveEnabled() {
		return "true".equals( settings.getSetting("remove-enabled"));
	}

	public boolean isTopLevel() {
		// A missing "is-child" setting counts as top level.
		return ! "true".equals( settings.getSetting("is-child"));
	}
}
