package com.tallarix.rice.dashboardsuite.tree;

import com.tallarix.common.connection.ConnectionSettings;

/**
 * A tree object made from connection settings. The product tree manager finds
 * products by the "node-id" of their settings.
 *
 */
public interface IConnectableTreeObject {

	/**
	 * @return true if the product was found by a lookup rather than entered by
	 *         the user
	 */
	boolean isAutoDetected();

	/**
	 * @return the connection settings of the product
	 */
	ConnectionSettings getConnectionSettings();
}
