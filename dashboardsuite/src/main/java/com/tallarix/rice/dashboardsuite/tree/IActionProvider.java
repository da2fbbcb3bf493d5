package com.tallarix.rice.dashboardsuite.tree;

import org.eclipse.jface.action.IAction;

/**
 * A tree object with an action that runs when the user double-clicks it.
 *
 */
public interface IActionProvider {

	/**
	 * @return the default action, null if there is none now
	 */
	IAction getDefaultAction();
}
