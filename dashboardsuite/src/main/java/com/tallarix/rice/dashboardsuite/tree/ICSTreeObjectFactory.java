package com.tallarix.rice.dashboardsuite.tree;

import com.tallarix.common.connection.ConnectionSettings;

/**
 * Makes the tree object of a product from its connection settings. Plug-ins
 * register their factories for an equipmentType (and optionally a
 * connectionType) through the extension point
 * <code>com.tallarix.rice.dashboardsuite.treeObjectFactories</code>.
 *
 */
public interface ICSTreeObjectFactory {

	/**
	 * @param cs the connection settings of the product
	 * @return the tree object for the product, null if none can be made
	 */
	TreeObject getTreeObject(ConnectionSettings cs);
}
