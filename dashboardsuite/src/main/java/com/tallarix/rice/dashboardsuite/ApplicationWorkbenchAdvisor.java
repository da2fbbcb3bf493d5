/*
 * Gives the workbench one window advisor per window and the DashBoard perspective as the first
 * layout. Once the workbench is up, the product tree is read from a file in the bundle's state
 * location, and before shutdown it is written back to that same file.
 */
package com.tallarix.rice.dashboardsuite;

import java.io.File;
import java.io.IOException;

import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

/**
 * The DashBoard's workbench advisor: opens the DashBoard perspective, restores
 * the product tree at start and saves it at exit.
 *
 */
public class ApplicationWorkbenchAdvisor extends WorkbenchAdvisor {

	private static final String PRODUCT_TREE_FILE = "productTree.xml";

	@Override
	public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
		return new ApplicationWorkbenchWindowAdvisor(configurer);
	}

	@Override
	public String getInitialWindowPerspectiveId() {
		return Perspective.ID;
	}

	@Override
	public void postStartup() {
		try {
			// Restore returns quietly when the file is missing, as on a first run; read or parse
			// errors are logged so start-up goes on.
			Activator.getDefault().getProductTreeManager().restore(getProductTreeFile());
		} catch (IOException e) {
			Activator.logError("Unable to restore the product tree", e);
		}
	}

	@Override
	public boolean preShutdown() {
		try {
			Activator.getDefault().getProductTreeManager().save(getProductTreeFile());
		} catch (IOException e) {
			Activator.logError("Unable to save the product tree", e);
		}
		// True lets the shutdown continue even when saving failed.
		return true;
	}

	private static File getProductTreeFile() {
		return Activator.getDefault().getStateLocation().append(PRODUCT_TREE_FILE).toFile();
	}
}
