package com.tallarix.rice.dashboardsuite.tree;

import java.util.ArrayList;
import java.util.List;

/**
 * A tree object that holds other tree objects.
 *
 */
public abstract class TreeParent extends TreeObject {

	private final List<TreeObject> children = new ArrayList<TreeObject>();

	/**
	 * Adds a child to this parent. A child already present is not added
	 * twice.
	 *
	 * @param child the child to add
	 */
	public void addChild(TreeObject child) {
		if (children.contains(child))
			return;
		children.add(child);
		child.setParent(this);
		fireChange(this);
	}

	/**
	 * Removes a child from this parent.
	 *
	 * @param child the child to remove
	 */
	public void removeChild(TreeObject child) {
		if (!children.remove(child))
			return;
		child.setParent(null);
		fireChange(this);
	}

	/**
	 * @return the children of this parent, in the order they were added
	 */
	public TreeObject[] getChildren() {
		return children.toArray(new TreeObject[children.size()]);
	}

	/**
	 * @return true if this parent has children
	 */
	public boolean hasChildren() {
		return !children.isEmpty();
	}
}
