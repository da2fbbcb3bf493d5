/*
 * Runs the product tree manager of a started DashBoard through one scenario on the UI thread and
 * records each observation, in order, in a list that is asserted only after the DashBoard is
 * closed. Three connection settings are built and added, some of them twice, then the tree is
 * saved to a file, every product is closed and the tree is restored from that file. Each index of
 * the results list belongs to one step, so a step added or moved shifts every later assertion.
 */
package com.tallarix.rice.product;

import static com.tallarix.rice.product.DashBoard.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The product tree in the running DashBoard: products made by the factory that
 * a plug-in registered for their equipment and connection types, one product
 * per node-id, and the tree saved and restored through the products' element
 * factories.
 */
class ProductTreeIT {

	@Test
	void productsAreDispatchedSavedAndRestored(@TempDir Path data) throws Exception {
		// The constructor returns only once the workbench window is open, so the syncExec below
		// has a display to run on.
		DashBoard dashBoard = new DashBoard(data);
		// Filled on the UI thread and read after close; results.get(i) is the i-th value added
		// below.
		List<Object> results = new ArrayList<Object>();
		try {
			Class<?> settings = dashBoard.bundle("com.tallarix.common").loadClass("com.tallarix.common.connection.ConnectionSettings");
			Object manager = dashBoard.productTreeManager();
			File saved = new File(data.toFile(), "saved.xml");
			dashBoard.syncExec(() -> {
				try {
					// 008 registers "installable" for any connection type, 004 "opengear" for TEST and FILECOLLECTION only
					Object software = settings.getConstructor(String.class).newInstance("MANUAL");
					call(software, "setPersistentSetting", "equipmentType", "installable");
					call(software, "setPersistentSetting", "connectionType", "HTTP");
					call(software, "setPersistentSetting", "node-name", "Example Software");
					call(software, "setPersistentSetting", "node-id", "example-software");
					Object files = settings.getConstructor(String.class).newInstance("MANUAL");
					call(files, "setPersistentSetting", "equipmentType", "opengear");
					call(files, "setPersistentSetting", "connectionType", "FILECOLLECTION");
					call(files, "setPersistentSetting", "node-name", "Device Configuration Files");
					call(files, "setPersistentSetting", "node-id", "opengear.devicefiles.misc");
					// Carries no node-name or node-id, and addProduct is expected to reject it
					// (index 2 is FALSE).
					Object unknown = settings.getConstructor(String.class).newInstance("MANUAL");
					call(unknown, "setPersistentSetting", "equipmentType", "opengear");
					call(unknown, "setPersistentSetting", "connectionType", "TCP");

					// Returns a Boolean: TRUE here, while the same settings added again further
					// down give FALSE (index 3) because that node-id is already in the tree.
					results.add(call(manager, "addProduct", software));
					// The trailing true makes call pick the two-parameter addProduct, which
					// returns the product node itself rather than a Boolean.
					Object frame = call(manager, "addProduct", files, true);
					results.add(frame.getClass().getSimpleName());
					results.add(call(manager, "addProduct", unknown));
					results.add(call(manager, "addProduct", software));
					// Adding the same node-id again returns the very same node, so the identity
					// check stores Boolean.TRUE at index 4.
					results.add(call(manager, "addProduct", files, true) == frame);
					results.add(names(call(manager, "getProductTreeRoot")));

					call(manager, "save", saved);
					// The children array is read once, before the loop; closing each product
					// leaves the tree empty, which index 6 records as "[]".
					for (Object product : (Object[]) call(call(manager, "getProductTreeRoot"), "getChildren"))
						call(product, "close");
					results.add(names(call(manager, "getProductTreeRoot")));
					// Rebuilds the products from saved.xml, so index 7 repeats the names of index
					// 5 in the same order, and the first child is again an InstallableNode.
					call(manager, "restore", saved);
					results.add(names(call(manager, "getProductTreeRoot")));
					results.add(((Object[]) call(call(manager, "getProductTreeRoot"), "getChildren"))[0].getClass().getSimpleName());
				} catch (ReflectiveOperationException e) {
					// Runnable.run cannot throw checked exceptions, so reflective failures leave
					// the UI runnable wrapped.
					throw new IllegalStateException(e);
				}
			});
		} finally {
			// Runs even when the UI runnable fails, so the framework is always shut down; 0 is the
			// exit code of a normal end.
			assertEquals(Integer.valueOf(0), dashBoard.close());
		}
		assertEquals(Boolean.TRUE, results.get(0));
		assertEquals("DemoFrameTreeObject", results.get(1));
		assertEquals(Boolean.FALSE, results.get(2));
		assertEquals(Boolean.FALSE, results.get(3));
		assertSame(Boolean.TRUE, results.get(4));
		assertEquals("[Example Software, Device Configuration Files]", results.get(5));
		assertEquals("[]", results.get(6));
		assertEquals("[Example Software, Device Configuration Files]", results.get(7));
		assertEquals("InstallableNode", results.get(8));
	}

	/**
	 * Gives the display names of a node's children in tree order, formatted as a list, e.g.
	 * "[Example Software, Device Configuration Files]".
	 */
	private static String names(Object parent) {
		List<Object> names = new ArrayList<Object>();
		for (Object child : (Object[]) call(parent, "getChildren"))
			names.add(call(child, "getDisplayName"));
		return names.toString();
	}
}
