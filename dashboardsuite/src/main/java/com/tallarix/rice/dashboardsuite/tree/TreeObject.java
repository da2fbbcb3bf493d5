package com.tallarix.rice.dashboardsuite.tree;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.Platform;

/**
 * A node of the product tree: a product, a frame, a device or anything else a
 * plug-in shows in the DashBoard's product tree.
 *
 */
public abstract class TreeObject implements IAdaptable {

	/**
	 * The parent in the tree, null while this object is not in a tree.
	 */
	private TreeParent parent;

	/**
	 * @return the name shown for this object in the product tree
	 */
	public abstract String getDisplayName();

	/**
	 * @return the parent of this object in the tree, null if it is not in a tree
	 */
	public TreeParent getParent() {
		return parent;
	}

	/**
	 * Sets the parent of this object; called by the parent when the object is
	 * added to or removed from it.
	 *
	 * @param parent the new parent, null when the object leaves the tree
	 */
	public void setParent(TreeParent parent) {
		this.parent = parent;
	}

	/**
	 * Closes this object, releasing what it holds, and takes it out of the
	 * tree. Subclasses release their resources, then call
	 * {@link #fireClosed(TreeObject)}.
	 */
	public void close() {
		fireClosed(this);
	}

	/**
	 * @return true if the user may remove this object from the tree
	 */
	public boolean isRemoveEnabled() {
		return false;
	}

	/**
	 * Tells the tree that an object was closed, so that it is taken out of its
	 * parent.
	 *
	 * @param object the closed object
	 */
	protected void fireClosed(TreeObject object) {
		TreeParent p = object.getParent();
		if (p != null)
			p.removeChild(object);
	}

	/**
	 * Tells the tree that an object changed (its name, icon or children), so
	 * that the views showing it are updated.
	 *
	 * @param object the changed object
	 */
	protected void fireChange(TreeObject object) {
		if (parent != null)
			parent.fireChange(object);
	}

	@Override
	public <T> T getAdapter(Class<T> adapter) {
		if (adapter.isInstance(this))
			return adapter.cast(this);
		return Platform.getAdapterManager().getAdapter(this, adapter);
	}
}
