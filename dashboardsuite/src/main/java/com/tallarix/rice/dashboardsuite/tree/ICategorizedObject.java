package com.tallarix.rice.dashboardsuite.tree;

/**
 * A product that the product tree shows in a category folder.
 *
 */
public interface ICategorizedObject {

	/**
	 * @return the name of the category, null for none
	 */
	String getCategory();
}
