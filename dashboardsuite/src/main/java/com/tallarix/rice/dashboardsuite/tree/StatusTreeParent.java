package com.tallarix.rice.dashboardsuite.tree;

/**
 * A tree parent that stands for a piece of equipment whose children show the
 * state of its parts (e.g. the cameras of a camera frame), and that says
 * whether the product tree first shows it with its children expanded.
 *
 */
public abstract class StatusTreeParent extends TreeParent {

	private final boolean expanded;

	/**
	 * @param expanded true if the product tree first shows the children of
	 *            this parent
	 */
	public StatusTreeParent(boolean expanded) {
		this.expanded = expanded;
	}

	/**
	 * @return true if the product tree first shows the children of this parent
	 */
	public boolean isExpanded() {
		return expanded;
	}
}
