/*
 * Supplies the dashboard tree with nodes: each getTreeObject call wraps the given
 * ConnectionSettings in a new InstallableNode.
 */
package com.tallarix.rice.p2.ui2.tree;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.rice.dashboardsuite.tree.ICSTreeObjectFactory;
import com.tallarix.rice.dashboardsuite.tree.TreeObject;

/**
 * Factory to create {@link InstallableNode} objects.
 *
 */
public class TreeObjectFactory implements ICSTreeObjectFactory {

	/* (non-Javadoc)
	 * @see com.tallarix.rice.dashboardsuite.tree.ICSTreeObjectFactory#getTreeObject(com.tallarix.common.connection.ConnectionSettings)
	 */
	public TreeObject getTreeObject(ConnectionSettings cs) {
		// A fresh node is built on every call, so no two callers share an instance.
		return new InstallableNode(cs);
	}

}
