/*
 * Drives the running DashBoard through reflection from the test thread. Each step that touches
 * widgets runs on the UI thread through ui. Wizards are opened without blocking, so the test can
 * fill in their SWT text fields and press buttons by posting events. The product tree is read back
 * as indented labels. All tests share one DashBoard in a static field and must run in their
 * declared order, since each one builds on the tree the previous one left. The last test closes
 * it, starts main in a separate JVM on the same workspace, and compares the TREE lines printed
 * there with the tree captured before the restart.
 */
package com.tallarix.rice.product.rice;

import static com.tallarix.rice.product.DashBoard.call;
import static com.tallarix.rice.product.DashBoard.widgets;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.tallarix.rice.product.DashBoard;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The camera, Panasonic camera and demo frame plug-ins in the running
 * DashBoard: their File &gt; New wizards add products to the tree, refuse what
 * their pages refuse, products are removed, and the tree comes back after a
 * restart.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CamerasAndDemoFramesIT {

	/**
	 * Event type passed to notifyListeners in press, so that the button's listeners run as they
	 * would for a click.
	 */
	private static final int SELECTION = 13;

	/**
	 * Static, so that the one workspace under it lasts across all tests and is reused by the
	 * restart in the last test.
	 */
	@TempDir
	static Path tmp;

	/**
	 * The last test sets it to null once it has closed it, so close skips it; main assigns it
	 * again in the child JVM.
	 */
	static DashBoard dashBoard;

	/**
	 * Starts one DashBoard for the whole class on a fresh workspace.
	 */
	@BeforeAll
	static void start() throws Exception {
		dashBoard = new DashBoard(tmp.resolve("data"));
	}

	@AfterAll
	static void close() throws Exception {
		// A close that does not return 0 fails the class.
		if (dashBoard != null)
			assertEquals(Integer.valueOf(0), dashBoard.close());
	}

	/**
	 * Blocks until the callable has run on the UI thread and returns its result.
	 */
	private static Object ui(Callable<Object> callable) throws Exception {
		return dashBoard.syncCall(callable);
	}

	private static Class<?> swt(String name) throws ClassNotFoundException {
		// Loads the class through the org.eclipse.swt bundle of the running DashBoard rather than
		// through the test's own class path.
		return dashBoard.bundle("org.eclipse.swt").loadClass("org.eclipse.swt.widgets." + name);
	}

	/**
	 * Opens a wizard of File &gt; New without waiting for it to close.
	 */
	private static Object openWizard(String id) throws Exception {
		// Creates the wizard from the workbench's new-wizard registry and initialises it with the
		// empty selection before wrapping it in a WizardDialog on the active window's shell.
		return ui(() -> {
			Object workbench = dashBoard.getWorkbench();
			Object wizard = call(call(call(workbench, "getNewWizardRegistry"), "findWizard", id), "createWizard");
			// EMPTY is a static field, so get is called with null.
			Class<?> jface = dashBoard.bundle("org.eclipse.jface").loadClass("org.eclipse.jface.viewers.StructuredSelection");
			call(wizard, "init", workbench, jface.getField("EMPTY").get(null));
			Class<?> dialogClass = jface.getClassLoader().loadClass("org.eclipse.jface.wizard.WizardDialog");
			Object shell = call(call(workbench, "getActiveWorkbenchWindow"), "getShell");
			Object dialog = dialogClass.getConstructor(swt("Shell"), dialogClass.getClassLoader().loadClass("org.eclipse.jface.wizard.IWizard"))
					.newInstance(shell, wizard);
			// With blocking on, open would stay on the UI thread until the wizard closed, and the
			// surrounding syncCall would not return.
			call(dialog, "setBlockOnOpen", false);
			call(dialog, "open");
			return dialog;
		});
	}

	private static Object button(Object shell, String label) {
		// Mnemonic ampersands are stripped before comparing, so a button labelled "&Finish"
		// matches "Finish"; null means no button has the label.
		for (Object b : widgets(shell, "Button"))
			if (call(b, "getText").toString().replace("&", "").equals(label))
				return b;
		return null;
	}

	/**
	 * Presses a button later on the UI thread (it may open a blocking dialog).
	 */
	private static void press(Object shell, String label) throws Exception {
		Object b = ui(() -> button(shell, label));
		Object event = swt("Event").getConstructor().newInstance();
		Object display = call(dashBoard.getWorkbench(), "getDisplay");
		// asyncExec queues the notification instead of running it inside a syncCall, so a modal
		// dialog that the button opens does not hold up this thread.
		call(display, "asyncExec", (Runnable) () -> call(b, "notifyListeners", SELECTION, event));
		// An empty round trip on the UI thread that returns only once the display has taken up the
		// queued press.
		ui(() -> null);
	}

	/**
	 * @return the open shell with this title, waiting up to 10 s for it
	 */
	private static Object shell(String title) throws Exception {
		// 100 tries, 100 ms apart, give the 10 s; each try checks every shell of the display, on
		// the UI thread.
		for (int i = 0; i < 100; i++) {
			Object found = ui(() -> {
				for (Object s : (Object[]) call(call(dashBoard.getWorkbench(), "getDisplay"), "getShells"))
					if (title.equals(call(s, "getText")) && Boolean.TRUE.equals(call(s, "isVisible")))
						return s;
				return null;
			});
			if (found != null)
				return found;
			Thread.sleep(100);
		}
		throw new AssertionError("No dialog " + title);
	}

	/**
	 * @return the product tree's labels, children indented under their parent
	 */
	private static List<String> tree() throws Exception {
		// The Activator singleton is fetched off the UI thread; only the walk of the tree runs on
		// it.
		Object activator = dashBoard.bundle("com.tallarix.rice.dashboardsuite").loadClass("com.tallarix.rice.dashboardsuite.Activator")
				.getMethod("getDefault").invoke(null);
		List<String> labels = new ArrayList<String>();
		// Only two levels are read: each product, then its direct children prefixed by two spaces.
		ui(() -> {
			for (Object product : (Object[]) call(call(call(activator, "getProductTreeManager"), "getProductTreeRoot"), "getChildren")) {
				labels.add((String) call(product, "getDisplayName"));
				for (Object child : (Object[]) call(product, "getChildren"))
					labels.add("  " + call(child, "getDisplayName"));
			}
			return null;
		});
		return labels;
	}

	/**
	 * Relies on the order of the wizard's Text fields: the first takes the host, the second the
	 * name.
	 */
	private static void camera(String wizard, String host, String name, boolean http) throws Exception {
		Object dialog = openWizard(wizard);
		Object shell = ui(() -> call(dialog, "getShell"));
		ui(() -> {
			List<Object> texts = widgets(shell, "Text");
			call(texts.get(0), "setText", host);
			call(texts.get(1), "setText", name);
			// In this class only the Panasonic wizard is called with http true; button returns
			// null when no button has that label.
			if (http)
				call(button(shell, "HTTP connection"), "setSelection", true);
			return null;
		});
		// Goes through press, so that Finish may open a warning dialog without blocking this
		// thread.
		press(shell, "Finish");
	}

	@Test
	@Order(1)
	void camerasAreAddedUnderTheirFrames() throws Exception {
		// The two ACID cameras take slots 1 and 2 under one frame; the Panasonic camera starts its
		// own frame at slot 1.
		camera("com.tallarix.camera.rice.wizard.NewCameraWizard", "127.0.0.1", "Cam A", false);
		camera("com.tallarix.camera.rice.wizard.NewCameraWizard", "127.0.0.2", "Cam B", false);
		camera("com.tallarix.camera.panasonic.rice.wizard.NewCameraWizard", "127.0.0.3", "Pana", true);

		assertEquals(List.of("ACID Cameras", "  Slot 1: Cam A", "  Slot 2: Cam B", "Panasonic Cameras", "  Slot 1: Pana"), tree());
	}

	@Test
	@Order(2)
	void hostsThatDoNotResolveAreRefused() throws Exception {
		for (String wizard : new String[] { "com.tallarix.camera.rice.wizard.NewCameraWizard",
				"com.tallarix.camera.panasonic.rice.wizard.NewCameraWizard" }) {
			List<String> before = tree();
			// The .invalid name cannot resolve, so Finish raises the Warning question instead of
			// adding the camera.
			camera(wizard, "no-such-host.invalid", "Nowhere", false);
			Object question = shell("Warning");
			assertEquals(Boolean.TRUE, ui(() -> widgets(question, "Label").stream().anyMatch(l -> call(l, "getText").equals(
					"Cannot resolve a connection to no-such-host.invalid on port 10001.\nAre you sure you want to add this frame?"))));
			// Answering No leaves the wizard open, and it is then cancelled; the tree must still
			// equal the one captured before.
			press(question, "No");
			Object dialog = shell("New Ross Video " + (wizard.contains("panasonic") ? "Panasonic" : "ACID") + " Camera Connection");
			press(dialog, "Cancel");
			assertEquals(before, tree());
		}
	}

	@Test
	@Order(3)
	void demoFramesAndDeviceFilesAreAdded() throws Exception {
		// A frame file whose keys carry slot numbers and a device file of plain pairs; the missing
		// path comes first in the loop and must be refused.
		File frame = Files.writeString(tmp.resolve("studio.frame"), "1.name=Decoder\n1.gain=3\n3.name=Sync\n").toFile();
		File device = Files.writeString(tmp.resolve("spare.ogd"), "name=Spare\nlevel=-2.5\n").toFile();
		for (String file : new String[] { tmp.resolve("missing.frame").toString(), frame.getPath(), device.getPath() }) {
			Object dialog = openWizard("com.tallarix.gear.rice.demo.wizard.NewDemoFrame");
			Object shell = ui(() -> call(dialog, "getShell"));
			ui(() -> {
				List<Object> texts = widgets(shell, "Text");
				call(texts.get(0), "setText", "Studio");
				call(texts.get(1), "setText", file);
				return null;
			});
			// For the missing file the page shows an error and keeps Finish disabled, so the
			// wizard is cancelled instead.
			if (file.endsWith("missing.frame")) {
				assertEquals("The chosen file does not exist.", ui(() -> call(call(dialog, "getCurrentPage"), "getErrorMessage")));
				assertFalse((Boolean) ui(() -> call(button(shell, "Finish"), "isEnabled")));
				press(shell, "Cancel");
			} else {
				press(shell, "Finish");
			}
		}
		List<String> tree = tree();
		// The first five labels are the cameras from the first test; the keys 1. and 3. in
		// studio.frame become slots 1 and 3.
		assertEquals(List.of("Studio", "  Slot 1: Decoder", "  Slot 3: Sync", " Device Configuration Files", "  Slot 1: Spare"),
				tree.subList(5, tree.size()));
	}

	@Test
	@Order(4)
	void camerasAndFramesAreRemoved() throws Exception {
		Object activator = dashBoard.bundle("com.tallarix.rice.dashboardsuite").loadClass("com.tallarix.rice.dashboardsuite.Activator")
				.getMethod("getDefault").invoke(null);
		ui(() -> {
			Object[] products = (Object[]) call(call(call(activator, "getProductTreeManager"), "getProductTreeRoot"), "getChildren");
			// products[0] is ACID Cameras: closing its first removable object drops Cam A and
			// keeps Cam B.
			call(((Object[]) call(products[0], "getRemoveableTreeObjects"))[0], "close");
			// Index 2 is Studio, after the two camera frames; its children are closed before the
			// frame itself.
			Object studio = products[2];
			for (Object child : (Object[]) call(studio, "getRemoveableTreeObjects"))
				call(child, "close");
			call(studio, "close");
			return null;
		});
		assertEquals(List.of("ACID Cameras", "  Slot 2: Cam B", "Panasonic Cameras", "  Slot 1: Pana", " Device Configuration Files",
				"  Slot 1: Spare"), tree());
	}

	@Test
	@Order(5)
	void treeComesBackAfterARestart() throws Exception {
		// Captured before closing, since the tree is read through this DashBoard.
		List<String> before = tree();
		assertEquals(Integer.valueOf(0), dashBoard.close());
		dashBoard = null;

		// the DashBoard starts once per JVM: started again in a JVM of its own
		Process restart = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), CamerasAndDemoFramesIT.class.getName(), tmp.resolve("data").toString())
				.redirectErrorStream(true).start();
		// Only lines starting with TREE are kept, with the prefix cut off; stderr is merged in, so
		// one reader drains all of the child's output.
		List<String> seen = new ArrayList<String>();
		try (BufferedReader out = new BufferedReader(new InputStreamReader(restart.getInputStream()))) {
			for (String line; (line = out.readLine()) != null;)
				if (line.startsWith("TREE "))
					seen.add(line.substring(5));
		}
		// main exits with 1 when close does not return 0.
		assertEquals(0, restart.waitFor());
		// main prints the tree first, then these two lines: the HTTP setting ticked for Pana and
		// the values saved from spare.ogd.
		before.add("http true");
		before.add("values {level=-2.5}");
		assertEquals(before, seen);
	}

	/**
	 * The restart of {@link #treeComesBackAfterARestart()}: prints the tree of
	 * the DashBoard started on a workspace, whether the Panasonic camera in
	 * slot 1 uses HTTP and the saved values of the device file in slot 1, then
	 * closes it.
	 */
	public static void main(String[] args) throws Exception {
		// Runs in the child JVM on the workspace path given by the parent test.
		dashBoard = new DashBoard(Path.of(args[0]));
		try {
			for (String label : tree())
				System.out.println("TREE " + label);
			Object frame = dashBoard.bundle("com.tallarix.camera.panasonic.rice")
					.loadClass("com.tallarix.camera.panasonic.rice.tree.CameraFrameTreeObject").getMethod("getDefault").invoke(null);
			// Takes entry 1 of the Panasonic frame's devices, where Pana was added in slot 1.
			Object cam = ui(() -> call(call(call(frame, "getCameraFrame"), "getDevices"), "get", 1));
			System.out.println("TREE http " + call(call(cam, "getConnectionSettings"), "getSetting", "ishttpconn"));
			// Once Studio is removed, index 2 of the root's children is the device file entry.
			Object files = ((Object[]) ui(() -> call(call(call(dashBoard.bundle("com.tallarix.rice.dashboardsuite").loadClass(
					"com.tallarix.rice.dashboardsuite.Activator").getMethod("getDefault").invoke(null), "getProductTreeManager"),
					"getProductTreeRoot"), "getChildren")))[2];
			System.out.println("TREE values " + ui(() -> call(call(call(call(files, "getFrame"), "getDevices"), "get", 1), "getValues")));
		} finally {
			// The exit code carries close's result back to the parent, which asserts that it is 0.
			System.exit(Integer.valueOf(0).equals(dashBoard.close()) ? 0 : 1);
		}
	}
}
