package com.tallarix.rice.dashboardsuite.tree;

/**
 * A tree object whose children may be removable; they are closed before the
 * object itself is removed.
 *
 */
public interface IRemovableTreeObjectContanier {

	/**
	 * @return the children that may be removed now
	 */
	TreeObject[] getRemoveableTreeObjects();
}
