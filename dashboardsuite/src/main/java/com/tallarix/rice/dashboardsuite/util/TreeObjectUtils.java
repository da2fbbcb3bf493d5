package com.tallarix.rice.dashboardsuite.util;

import com.tallarix.rice.dashboardsuite.tree.IRemovableTreeObject;
import com.tallarix.rice.dashboardsuite.tree.TreeObject;
import com.tallarix.rice.dashboardsuite.tree.TreeParent;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers for tree objects.
 *
 */
public class TreeObjectUtils {

	/**
	 * @param parent a tree parent
	 * @return the children of the parent that are removable and may be
	 *         removed now
	 */
	public static TreeObject[] getRemoveableTreeObjects(TreeParent parent) {
		List<TreeObject> removable = new ArrayList<TreeObject>();
		for (TreeObject child : parent.getChildren()) {
			if (child instanceof IRemovableTreeObject && ((IRemovableTreeObject) child).isRemoveEnabled())
				removable.add(child);
		}
		return removable.toArray(new TreeObject[removable.size()]);
	}
}
