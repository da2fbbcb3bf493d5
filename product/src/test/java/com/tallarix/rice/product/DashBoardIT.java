package com.tallarix.rice.product;

import static com.tallarix.rice.product.DashBoard.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the DashBoard as the launcher does, sees its workbench window with the
 * product tree, empty at the first start, under the DashBoard product, closes
 * it, and finds the product tree saved.
 */
class DashBoardIT {

	private static final String VIEW = "com.tallarix.rice.dashboardsuite.views.ProductTreeView";

	@Test
	void dashBoardRunsInTheWorkbench(@TempDir Path data) throws Exception {
		DashBoard dashBoard = new DashBoard(data);
		String[] seen = new String[2];
		int[] products = { -1 };
		try {
			Object product = dashBoard.bundle("org.eclipse.core.runtime").loadClass("org.eclipse.core.runtime.Platform")
					.getMethod("getProduct").invoke(null);
			Object manager = call(dashBoard.bundle("com.tallarix.rice.dashboardsuite").loadClass("com.tallarix.rice.dashboardsuite.Activator")
					.getMethod("getDefault").invoke(null), "getProductTreeManager");
			dashBoard.syncExec(() -> {
				Object page = call(call(dashBoard.getWorkbench(), "getActiveWorkbenchWindow"), "getActivePage");
				Object view = call(page, "findView", VIEW);
				seen[0] = view == null ? null : (String) call(call(view, "getViewSite"), "getId");
				seen[1] = (String) call(product, "getId");
				products[0] = ((Object[]) call(call(manager, "getProductTreeRoot"), "getChildren")).length;
			});
		} finally {
			assertEquals(Integer.valueOf(0), dashBoard.close());
		}
		assertEquals(VIEW, seen[0]);
		assertEquals(Launcher.PRODUCT, seen[1]);
		assertEquals(0, products[0]);
		assertTrue(new File(data.toFile(), ".metadata/.plugins/com.tallarix.rice.dashboardsuite/productTree.xml").isFile());
	}
}
