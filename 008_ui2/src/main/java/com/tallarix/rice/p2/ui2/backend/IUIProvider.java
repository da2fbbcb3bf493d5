package com.tallarix.rice.p2.ui2.backend;

import com.tallarix.rice.p2.ui2.ui.IUWrapper;

import org.eclipse.core.runtime.IStatus;

/**
 * This is the interface used to ask the user about upgrades.
 * It abstracts the specific UI interaction from the implementation of P2Interaction.java
 *
 */
public interface IUIProvider {
	
	/**
	 * Returns whether or not the user will allow for plugins to replace other plugins.
	 * 
	 * @param data - Pair of 'System' state and 'Add' state IUWrappers. 
	 *   Index 0 contain wrappers for old installed state.
	 *   Index 1 contains wrappers for new installed state.
	 *   
	 * @return true if the user allows the replacement
	 */
	boolean confirmReplacement(IUWrapper[][] data);

	/**
	 * Notifies that the install process has completed
	 * 
	 * @param reason - the resulting status of the install
	 */
	void notifyInstallComplete(boolean forced, IStatus reason);


}
