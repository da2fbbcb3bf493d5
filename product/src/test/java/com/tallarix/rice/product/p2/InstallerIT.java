/*
 * Tests the installer and repository loading on a shared DashBoard started after P2 has prepared
 * an install folder and a p2 installation. The first test adds an installable node to the product
 * tree on the SWT UI thread and runs its default action. That opens a Swing installer, which is
 * driven through P2's helpers on its JDialog: one install is refused, an update is installed, and
 * a downgrade is abandoned. The second test calls loadRepository on P2's interaction object with a
 * folder URI, a jar: URI into a zip, and an empty folder.
 */
package com.tallarix.rice.product.p2;

import static com.tallarix.rice.product.DashBoard.call;
import static com.tallarix.rice.product.p2.P2.GEAR;
import static com.tallarix.rice.product.p2.P2.TOOLS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallarix.rice.product.DashBoard;

import java.awt.event.WindowEvent;
import java.io.File;
import java.net.URI;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.TreeSet;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The installer in the running DashBoard, on an installation holding Example
 * Tools 1.0: an installer node opens it with the example repository, and it
 * installs the chosen update into the DashBoard's p2 profile; repositories load
 * from a folder and a zip.
 */
class InstallerIT {

	/**
	 * Static and shared by both tests: it holds the p2 installation, the workspace, the zip and
	 * the empty folder.
	 */
	@TempDir
	static Path tmp;

	static DashBoard dashBoard;

	@BeforeAll
	static void start() throws Exception {
		// The install folder and the p2 installation are prepared before the DashBoard starts.
		P2.installFolder();
		P2.installation(tmp.resolve("p2"));
		dashBoard = new DashBoard(tmp.resolve("data"));
	}

	@AfterAll
	static void close() throws Exception {
		assertEquals(Integer.valueOf(0), dashBoard.close());
	}

	@Test
	void installerNodeInstallsTheChosenUnits() throws Exception {
		Class<?> settings = dashBoard.bundle("com.tallarix.common").loadClass("com.tallarix.common.connection.ConnectionSettings");
		Object cs = settings.getConstructor(String.class).newInstance("MANUAL");
		call(cs, "setPersistentSetting", "equipmentType", "installable");
		call(cs, "setPersistentSetting", "node-name", "Example Software");
		call(cs, "setPersistentSetting", "node-id", "example-software");
		// The example repository is given as a file URI.
		call(cs, "setPersistentSetting", "repo-url", P2.REPO.toURI().toString());
		Object activator = dashBoard.bundle("com.tallarix.rice.dashboardsuite").loadClass("com.tallarix.rice.dashboardsuite.Activator")
				.getMethod("getDefault").invoke(null);
		Object[] node = new Object[1];
		// The two-argument addProduct returns the node itself, run on the UI thread.
		dashBoard.syncExec(() -> node[0] = call(call(activator, "getProductTreeManager"), "addProduct", cs, true));
		assertEquals("com.tallarix.rice.p2.ui2.tree.InstallableNode", node[0].getClass().getName());
		// The node's default action opens the Swing installer, which P2.dialog then finds by its
		// title.
		dashBoard.syncExec(() -> call(call(node[0], "getDefaultAction"), "run"));

		JDialog installer = P2.dialog("Install Software");
		// Each row reads name, offered version and installed version, with null when the unit is
		// not installed.
		assertEquals(Arrays.asList(TOOLS + " 1.1.0.v20250115 1.0.0.v20241201", GEAR + " 2.0.0.v20241201 null"), P2.rows(installer));
		TreeSet<String> before = P2.installed(dashBoard);

		// the frame needs another core than the installed tools: the install is refused and nothing changes
		P2.select(installer, GEAR + " 2.0.0.v20241201");
		P2.click(installer, "Install");
		JDialog refused = P2.dialog("Installation Details");
		assertTrue(P2.find(refused.getContentPane(), JLabel.class).stream().anyMatch(l -> l.getText().contains("conflicting dependency")));
		P2.click(refused, "OK");
		assertEquals(before, P2.installed(dashBoard));

		// the update is installed
		P2.select(installer, TOOLS + " 1.1.0.v20250115");
		P2.click(installer, "Install");
		// No keeps the DashBoard running for the rest of the test.
		P2.click(P2.dialog("Restart DashBoard"), "No");
		assertTrue(P2.waitFor(() -> P2.installed(dashBoard).contains(TOOLS + " 1.1.0.v20250115")));
		assertFalse(P2.installed(dashBoard).contains(TOOLS + " 1.0.0.v20241201"));

		// the old version is now a downgrade; closing the warning installs nothing
		assertTrue(P2.waitFor(() -> P2.rows(installer).contains(TOOLS + " 1.0.0.v20241201 1.1.0.v20250115")));
		P2.select(installer, TOOLS + " 1.0.0.v20241201");
		P2.click(installer, "Install");
		JDialog warning = P2.dialog("Downgrade Warning");
		// WINDOW_CLOSING is dispatched on the Swing event thread; the empty invokeAndWait that
		// follows returns only after the events queued before it have run.
		SwingUtilities.invokeAndWait(() -> warning.dispatchEvent(new WindowEvent(warning, WindowEvent.WINDOW_CLOSING)));
		SwingUtilities.invokeAndWait(() -> {
		});
		assertTrue(P2.installed(dashBoard).contains(TOOLS + " 1.1.0.v20250115"));

		P2.click(installer, "Cancel");
		assertTrue(P2.waitFor(() -> !installer.isShowing()));
	}

	@Test
	void repositoriesLoadFromAFolderAndAZip() throws Exception {
		Object p2 = P2.interaction(dashBoard);
		TreeSet<String> groups = new TreeSet<String>(Arrays.asList(GEAR + " 2.0.0.v20241201", TOOLS + " 1.0.0.v20241201",
				TOOLS + " 1.1.0.v20250115"));
		// Folder, zip and every later check must all give the same set of "name version" entries.
		assertEquals(groups, P2.names((Collection<?>) call(p2, "loadRepository", P2.REPO.toURI(), null, null)));
		File zip = P2.zip(P2.REPO, tmp.resolve("example.zip").toFile());
		// The jar: URI ending in !/ points at the root of the zip.
		assertEquals(groups, P2.names((Collection<?>) call(p2, "loadRepository", new URI("jar:" + zip.toURI() + "!/"), null, null)));

		File empty = tmp.resolve("empty").toFile();
		empty.mkdirs();
		Exception e = assertThrows(IllegalStateException.class, () -> call(p2, "loadRepository", empty.toURI(), null, null));
		// call wraps the InvocationTargetException in an IllegalStateException, so two getCause
		// steps reach the exception that loadRepository threw.
		assertEquals("ProvisionException", e.getCause().getCause().getClass().getSimpleName());
	}
}
