/*
 * The workbench calls makeActions before fillMenuBar, so the two action fields are set before the
 * File menu is built from them. The menu is New..., a separator, an open "additions" group, a
 * separator, then Exit.
 */
package com.tallarix.rice.dashboardsuite;

import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.actions.ActionFactory.IWorkbenchAction;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;

/**
 * The DashBoard's File menu: New... opens the plug-ins' new wizards, an
 * "additions" group takes plug-in contributions, Exit.
 *
 */
public class ApplicationActionBarAdvisor extends ActionBarAdvisor {

	private IWorkbenchAction newAction;

	private IWorkbenchAction exitAction;

	public ApplicationActionBarAdvisor(IActionBarConfigurer configurer) {
		super(configurer);
	}

	@Override
	protected void makeActions(IWorkbenchWindow window) {
		// Registering an action lets the advisor dispose it with the window and activate its key
		// binding.
		newAction = ActionFactory.NEW.create(window);
		newAction.setText("&New...");
		register(newAction);
		exitAction = ActionFactory.QUIT.create(window);
		register(exitAction);
	}

	@Override
	protected void fillMenuBar(IMenuManager menuBar) {
		MenuManager fileMenu = new MenuManager("&File", IWorkbenchActionConstants.M_FILE);
		fileMenu.add(newAction);
		fileMenu.add(new Separator());
		// Other plug-ins can place their File menu items in this named group, between New... and
		// Exit.
		fileMenu.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS));
		fileMenu.add(new Separator());
		fileMenu.add(exitAction);
		menuBar.add(fileMenu);

		// A top-level additions marker after File lets plug-ins contribute whole menus to the
		// right of it.
		menuBar.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS));
	}
}
