package com.tallarix.rice.dashboardsuite.util;

import org.eclipse.ui.IPersistableElement;

/**
 * A persistable element that decides at save time whether it is saved.
 *
 */
public interface IConditionallyPersistableElement extends IPersistableElement {

	/**
	 * @return true if the element is to be saved now
	 */
	boolean isPersistable();
}
