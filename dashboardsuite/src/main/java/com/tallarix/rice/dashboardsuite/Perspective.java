package com.tallarix.rice.dashboardsuite;

import com.tallarix.rice.dashboardsuite.views.ProductTreeView;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

/**
 * The DashBoard perspective: the product tree on the left of the editor area.
 *
 */
public class Perspective implements IPerspectiveFactory {
	public static final String ID = "com.tallarix.rice.dashboardsuite.perspective";

	/**
	 * {@inheritDoc}
	 */
	public void createInitialLayout(IPageLayout layout) {
		layout.addView(ProductTreeView.ID, IPageLayout.LEFT, 0.3f, layout.getEditorArea());
		layout.getViewLayout(ProductTreeView.ID).setCloseable(false);
	}
}
