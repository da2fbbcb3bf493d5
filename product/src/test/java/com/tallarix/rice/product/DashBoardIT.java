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
 * product tree, empty at the first start, under the DashBoard product whose
 * splash handler lays out progress and message and draws the build id, closes
 * it, and finds the product tree saved.
 */
class DashBoardIT {

	private static final String VIEW = "com.tallarix.rice.dashboardsuite.views.ProductTreeView";

	@Test
	void dashBoardRunsInTheWorkbench(@TempDir Path data) throws Exception {
		DashBoard dashBoard = new DashBoard(data);
		String[] seen = new String[2];
		// Stays -1 if the UI code never ran, so the count assertion cannot pass by accident.
		int[] products = { -1 };
		String[] splash = new String[3];
		try {
			Object product = dashBoard.bundle("org.eclipse.core.runtime").loadClass("org.eclipse.core.runtime.Platform")
					.getMethod("getProduct").invoke(null);
			Class<?> handlerClass = dashBoard.bundle("com.tallarix.rice.dashboardsuite.branding")
					.loadClass("com.tallarix.rice.dashboardsuite.branding.splash.VersionInfoSplashHandler");
			Class<?> shellClass = dashBoard.bundle("org.eclipse.swt").loadClass("org.eclipse.swt.widgets.Shell");
			Object manager = dashBoard.productTreeManager();
			dashBoard.syncExec(() -> {
				Object page = call(call(dashBoard.getWorkbench(), "getActiveWorkbenchWindow"), "getActivePage");
				Object view = call(page, "findView", VIEW);
				seen[0] = view == null ? null : (String) call(call(view, "getViewSite"), "getId");
				seen[1] = (String) call(product, "getId");
				// Counted while the DashBoard runs; a fresh workspace is expected to give zero
				// products.
				products[0] = ((Object[]) call(call(manager, "getProductTreeRoot"), "getChildren")).length;
				// the splash handler as the workbench starts it, now with the product's properties
				try {
					Object display = call(dashBoard.getWorkbench(), "getDisplay");
					// The literal is used because SWT is reachable only through the bundle's
					// loader, not as a compile-time constant.
					Object shell = shellClass.getConstructor(display.getClass(), int.class).newInstance(display, 8 /* SWT.NO_TRIM */);
					Object handler = handlerClass.getConstructor().newInstance();
					call(handler, "init", shell);
					Object monitor = call(handler, "getBundleProgressMonitor");
					for (Object part : (Object[]) call(monitor, "getChildren")) {
						String name = part.getClass().getSimpleName();
						if (name.equals("ProgressIndicator"))
							splash[0] = call(part, "getBounds").toString();
						else if (name.equals("Label"))
							splash[1] = call(part, "getBounds").toString();
					}
					// build id and copyright are drawn by a paint listener on the splash's content (the monitor)
					splash[2] = String.valueOf(((Object[]) call(monitor, "getListeners", 9 /* SWT.Paint */)).length);
					call(handler, "dispose");
					call(shell, "dispose");
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException(e);
				}
			});
		} finally {
			// Closing in finally ends the DashBoard even when a look-up failed. An exit code of 0
			// means a normal end. The results are checked only after this, so the product tree
			// file is looked for once the application has ended.
			assertEquals(Integer.valueOf(0), dashBoard.close());
		}
		assertEquals(VIEW, seen[0]);
		assertEquals(Launcher.PRODUCT, seen[1]);
		assertEquals(0, products[0]);
		// The progress bar and the message label are both 380 wide at x 10. The label spans y 198
		// to 218, and the 12-high bar starts just below it at 222.
		assertEquals("Rectangle {10, 222, 380, 12}", splash[0]);
		assertEquals("Rectangle {10, 198, 380, 20}", splash[1]);
		assertEquals("1", splash[2]);
		// The product tree is expected in the plug-in state folder of the temporary workspace
		// after the close.
		assertTrue(new File(data.toFile(), ".metadata/.plugins/com.tallarix.rice.dashboardsuite/productTree.xml").isFile());
	}
}
