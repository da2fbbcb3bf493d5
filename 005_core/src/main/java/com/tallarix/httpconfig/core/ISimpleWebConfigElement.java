package com.tallarix.httpconfig.core;

import java.net.URL;

/**
 * Interface used by the core component for output to the view.
 */
public interface ISimpleWebConfigElement {

	/**
	 * Tells whether the current user identity should be used.
	 * 
	 * @return <code>true</code> if the current user identity should be used to open
	 * 		   the configuration page 
	 */
	boolean isUseCurrentUser();

	/**
	 * Tells whether an HTML configuration page is available for this element.
	 * 
	 * @return <code>true</code> if an HTML configuration page is available for this device
	 */
	boolean isWebConfigurable();

	/**
	 * The URL to the configuration page for use either in a browser or iFrame.
	 * 
	 * @return the URL pointing to the web configuration or null
	 */
	URL getConfigURL();

	/**
	 * The URL to the icon image to attach to this node.
	 * 
	 * @return the URL to the icon image file or null
	 */
	URL getIconURL();

	/**
	 * Name to attach to the tree node.
	 * 
	 * @return the display name
	 */
	String getDisplayName();

}
