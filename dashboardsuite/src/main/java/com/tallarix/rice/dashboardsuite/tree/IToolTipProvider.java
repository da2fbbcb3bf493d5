package com.tallarix.rice.dashboardsuite.tree;

/**
 * A tree object with a tool tip in the product tree.
 *
 */
public interface IToolTipProvider {

	/**
	 * @return the tool tip text, null for none
	 */
	String getToolTipText();
}
