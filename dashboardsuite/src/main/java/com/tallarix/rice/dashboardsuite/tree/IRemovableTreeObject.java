package com.tallarix.rice.dashboardsuite.tree;

/**
 * A tree object the user may remove from the product tree.
 *
 */
public interface IRemovableTreeObject {

	/**
	 * @return true if the object may be removed now
	 */
	boolean isRemoveEnabled();

	/**
	 * Closes the object, which takes it out of the tree.
	 */
	void close();
}
