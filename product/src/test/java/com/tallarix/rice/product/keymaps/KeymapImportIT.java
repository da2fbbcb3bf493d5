/*
 * Drives the keymap import dialog with real SWT events while one DashBoard, started once for both
 * tests, stays up. Every widget access from the test thread goes through ui, which blocks on
 * syncCall, or through async, which uses asyncExec. Anything that opens a modal dialog or the file
 * dialog must be queued with async, because those windows run their own event loop and a blocking
 * call would wait until they closed. Open dialogs are then found by polling, with openDialog and
 * waitForShell. Input that has to pass through the window system is posted with Display.post from
 * the test thread. After each test, any import dialog still open is closed, so the next test
 * starts without one.
 */
package com.tallarix.rice.product.keymaps;

import static com.tallarix.rice.product.DashBoard.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.tallarix.rice.product.DashBoard;

/**
 * The keymap import of 007_keymaps in the running DashBoard, used as a user uses it: File &gt; Import Keymap...,
 * the file chosen in the file dialog by typing its path (keys posted with SWT's Display.post), a new binding
 * edited in its cell editor by the key events of Ctrl+Alt+J, then OK; the new keys then run their commands.
 */
class KeymapImportIT {
	/**
	 * The import command's id, used both as the binding written into the keymap file and as the
	 * row looked up in the preview model.
	 */
	private static final String COMMAND = "com.tallarix.rice.keymaps.importKeymap";
	/**
	 * Compared by class name, since the dialog class is loaded by its bundle and not visible to
	 * the test; openDialog matches shell data against it.
	 */
	private static final String DIALOG = "com.tallarix.rice.keymaps.importexport.ui.KeymapImportDialog";

	/**
	 * Static and shared by both tests: the workspace is a subfolder, and the keymap files are
	 * written beside it.
	 */
	@TempDir
	static Path folder;
	private static DashBoard dashBoard;
	/**
	 * Taken once after start; post and getShells are called on it.
	 */
	private static Object display;

	@BeforeAll
	static void start() throws Exception {
		dashBoard = new DashBoard(folder.resolve("workspace"));
		display = call(dashBoard.getWorkbench(), "getDisplay");
	}

	@AfterAll
	static void stop() throws Exception {
		assertEquals(Integer.valueOf(0), dashBoard.close());
	}

	@AfterEach
	void closeDialogs() throws Exception {
		// Closes import dialogs one at a time until openDialog finds no visible one.
		ui(() -> {
			for (Object dialog; (dialog = openDialog()) != null;) {
				call(dialog, "close");
			}
			return null;
		});
	}

	@Test
	void keymapFileIsPreviewedEditedAndApplied() throws Exception {
		// The file binds the import command to Ctrl+Alt+K and the exit command to Ctrl+Alt+X.
		Path file = keymapFile("<binding command='" + COMMAND + "' trigger='CTRL+ALT+K'/><binding command='org.eclipse.ui.file.exit' trigger='CTRL+ALT+X'/>");
		Object dialog = openFromFileMenu();
		chooseFile(dialog, file);
		Object model = ui(() -> call(dialog, "getImportPreviewModel"));
		// Key sequences are compared as KeySequence objects, so the formal string "CTRL+ALT+K"
		// matches however the model stores it.
		waitFor(() -> keySequence("CTRL+ALT+K").equals(ui(() -> call(element(model, COMMAND), "getTriggerSequence"))));

		// The first Tree of the dialog holds the bindings and the first Text is its filter field.
		Object tree = widgets(dialog, "Tree").get(0);
		ui(() -> call(widgets(dialog, "Text").get(0), "setText", "Import Keymap"));
		// With the filter text set to the command's name, one row remains; its columns are name,
		// old binding (empty here) and new binding, in the platform's display format.
		waitFor(() -> (Integer)ui(() -> call(tree, "getItemCount")) == 1);
		Object item = ui(() -> call(tree, "getItem", 0));
		assertEquals(List.of("Import Keymap...", "", format("CTRL+ALT+K")), texts(item));

		// edit the new binding: its cell editor takes the keys pressed (Ctrl+Alt+J), and is applied
		Object viewer = ui(() -> call(widgets(dialog, "FilteredTree").get(0), "getViewer"));
		// Column 2 is the new binding; the cell editor it opens is the Text whose parent is the
		// tree, and the loop keeps the last such Text.
		ui(() -> call(viewer, "editElement", element(model, COMMAND), 2));
		Object editor = null;
		for (Object text : widgets(dialog, "Text")) {
			if (ui(() -> call(text, "getParent")) == tree) {
				editor = text;
			}
		}
		Object cellEditor = editor;
		// Each event carries keyCode and character 'j' with stateMask CTRL|ALT, and is delivered
		// straight to the editor's listeners rather than through the window system.
		for (String type : new String[] { "KeyDown", "KeyUp" }) {
			Object event = event();
			event.getClass().getField("keyCode").set(event, (int)'j');
			event.getClass().getField("character").set(event, 'j');
			event.getClass().getField("stateMask").set(event, (Integer)constant("CTRL") | (Integer)constant("ALT"));
			ui(() -> call(cellEditor, "notifyListeners", constant(type), event));
		}
		// Commits the editor's value, after which the new-binding column shows Ctrl+Alt+J.
		ui(() -> call(viewer, "applyEditorValue"));
		waitFor(() -> format("CTRL+ALT+J").equals(texts(item).get(2)));

		// the unbound filter leaves only rows with an old or a new binding
		ui(() -> call(widgets(dialog, "Text").get(0), "setText", ""));
		// An empty filter lists all commands; more than 20 rows shows that the list has refilled
		// before the count is taken.
		waitFor(() -> (Integer)ui(() -> call(tree, "getItemCount")) > 20);
		int all = (Integer)ui(() -> call(tree, "getItemCount"));
		// After the unbound filter turns on, the count must drop, and each remaining row needs a
		// non-empty old or new binding column.
		select(button(dialog, "Filter unbound commands"));
		int bound = (Integer)ui(() -> call(tree, "getItemCount"));
		assertTrue(bound < all, bound + " of " + all);
		for (int i = 0; i < bound; i++) {
			int index = i;
			List<String> row = texts(ui(() -> call(tree, "getItem", index)));
			assertFalse(row.get(1).isEmpty() && row.get(2).isEmpty(), row.toString());
		}

		select(button(dialog, "OK"));
		// OK applies the preview; the binding service is queried only after the dialog has gone.
		waitFor(() -> (Boolean)ui(() -> openDialog() == null));
		Object bindingService = service("org.eclipse.ui.keys.IBindingService");
		assertEquals(keySequence("CTRL+ALT+J"), ui(() -> call(bindingService, "getBestActiveBindingFor", COMMAND)));
		assertEquals(keySequence("CTRL+ALT+X"), ui(() -> call(bindingService, "getBestActiveBindingFor", "org.eclipse.ui.file.exit")));

		// the new key opens the import again
		Object window = ui(() -> call(call(dashBoard.getWorkbench(), "getActiveWorkbenchWindow"), "getShell"));
		Object bounds = ui(() -> call(window, "getBounds"));
		// The pointer is put at the centre of the workbench shell before the posted keys, so those
		// keys reach the workbench window.
		post("MouseMove", field(bounds, "x") + field(bounds, "width") / 2, field(bounds, "y") + field(bounds, "height") / 2, 0, 0);
		key("j", "CTRL", "ALT");
		// Ctrl+Alt+J reopening the dialog shows the edited binding is active; Cancel closes it
		// without importing.
		Object again = waitForDialog();
		select(button(again, "Cancel"));
	}

	@Test
	void unreadableFileIsRefusedAndNothingChanges() throws Exception {
		Path file = folder.resolve("notakeymap.xml");
		// Plain text rather than a keymap element, so reading the file must fail.
		Files.write(file, "CTRL+ALT+K = Import Keymap".getBytes(StandardCharsets.UTF_8));
		Object bindingService = service("org.eclipse.ui.keys.IBindingService");
		// Binding count before the import, compared with the count after OK at the end of the
		// test.
		int bindings = ((Object[])ui(() -> call(bindingService, "getBindings"))).length;
		Object dialog = openFromFileMenu();
		chooseFile(dialog, file);
		Object error = waitForShell("Error reading keyboard shortcuts from file");
		List<String> labels = new ArrayList<String>();
		for (Object label : widgets(error, "Label")) {
			labels.add((String)ui(() -> call(label, "getText")));
		}
		// The message is matched by its prefix, since the label goes on with further text.
		assertTrue(labels.stream().anyMatch(t -> t.startsWith("An error occured reading keyboard shortcuts from file:\nNot a keymap file")), labels.toString());
		select(button(error, "OK"));

		Object model = ui(() -> call(dialog, "getImportPreviewModel"));
		// After the refused file, every element's trigger must equal its old element's trigger, or
		// be null when there is no old element, so nothing new is staged.
		ui(() -> {
			for (Object element : (Iterable<?>)call(model, "getBindingElements")) {
				Object old = call(element, "getOldElement");
				assertEquals(old == null ? null : call(old, "getTriggerSequence"), call(element, "getTriggerSequence"));
			}
			return null;
		});
		select(button(dialog, "OK"));
		waitFor(() -> (Boolean)ui(() -> openDialog() == null));
		assertEquals(bindings, ((Object[])ui(() -> call(bindingService, "getBindings"))).length);
	}

	private static Path keymapFile(String bindings) throws Exception {
		// Always the same path, so each call overwrites the file of the previous one.
		Path file = folder.resolve("keymap.xml");
		Files.write(file, ("<?xml version='1.0'?><keymap>" + bindings + "</keymap>").getBytes(StandardCharsets.UTF_8));
		return file;
	}

	/** File &gt; Import Keymap..., as the menu runs it when clicked */
	private static Object openFromFileMenu() throws Exception {
		// Queued with async because the selected item opens the modal dialog; the Show event is
		// sent first, as when the menu opens, before its items are searched.
		async(() -> {
			Object shell = call(call(dashBoard.getWorkbench(), "getActiveWorkbenchWindow"), "getShell");
			for (Object fileItem : (Object[])call(call(shell, "getMenuBar"), "getItems")) {
				// The mnemonic marker & is removed before the label is compared.
				if (call(fileItem, "getText").toString().replace("&", "").equals("File")) {
					Object menu = call(fileItem, "getMenu");
					call(menu, "notifyListeners", constant("Show"), event());
					for (Object item : (Object[])call(menu, "getItems")) {
						if (call(item, "getText").toString().startsWith("Import Keymap...")) {
							call(item, "notifyListeners", constant("Selection"), event());
						}
					}
				}
			}
		});
		return waitForDialog();
	}

	/** Browse, then the path typed into the file dialog's location (Ctrl+L) and Return */
	private static void chooseFile(Object dialog, Path file) throws Exception {
		Object browse = null;
		// The browse button is taken to be the one with an image; if several have one, the last is
		// kept.
		for (Object b : widgets(dialog, "Button")) {
			if (ui(() -> call(b, "getImage")) != null) {
				browse = b;
			}
		}
		Object button = browse;
		// Queued with async, since the file dialog blocks the UI thread's runnable until it
		// closes.
		async(() -> call(button, "notifyListeners", constant("Selection"), event()));
		waitForFileDialog();
		post("MouseMove", 300, 300, 0, 0);
		key("l", "CTRL");
		for (char c : file.toString().toCharArray()) {
			// Each character is posted as KeyDown then KeyUp, with keyCode 0 and the character
			// set.
			post("KeyDown", 0, 0, 0, c);
			post("KeyUp", 0, 0, 0, c);
		}
		Thread.sleep(500);
		// Return is posted by keyCode through postKey after the half-second pause.
		postKey("KeyDown", '\r');
		postKey("KeyUp", '\r');
	}

	/**
	 * the file dialog runs its own event loop: the UI thread then takes no runnables, or runs them while GTK shows
	 * the dialog
	 */
	private static void waitForFileDialog() throws Exception {
		// Up to 100 probes: each one asks the UI thread, from its own thread, whether a file
		// chooser is visible, and is joined for at most 1 s; a probe still alive means the UI
		// thread took no runnable, which counts as the dialog being up.
		for (int i = 0; i < 100; i++) {
			boolean[] shown = new boolean[1];
			Thread probe = new Thread(() -> {
				try {
					shown[0] = (Boolean)ui(() -> fileChooserShown());
				} catch (Exception e) {
					// the answer is whether it returns
				}
			});
			// A daemon thread, so a probe still blocked on the UI thread does not keep the JVM
			// alive.
			probe.setDaemon(true);
			probe.start();
			probe.join(1000);
			if (probe.isAlive() || shown[0]) {
				// Either way, one more second passes before the path is typed.
				Thread.sleep(1000);
				return;
			}
			Thread.sleep(200);
		}
		fail("No file dialog");
	}

	/** whether GTK shows a file chooser window (on the UI thread) */
	private static boolean fileChooserShown() throws Exception {
		// The internal GTK, OS and C classes are loaded through the class loader of the SWT class.
		ClassLoader swt = dashBoard.bundle("org.eclipse.swt").loadClass("org.eclipse.swt.SWT").getClassLoader();
		Class<?> gtk = swt.loadClass("org.eclipse.swt.internal.gtk.GTK");
		Class<?> os = swt.loadClass("org.eclipse.swt.internal.gtk.OS");
		Class<?> c = swt.loadClass("org.eclipse.swt.internal.C");
		long list = (Long)gtk.getMethod("gtk_window_list_toplevels").invoke(null);
		boolean shown = false;
		// Walks GTK's list of top-level windows and reads each window's type name as a C string,
		// first its length with strlen and then its bytes with memmove; the list is freed after
		// the walk.
		for (long item = list; item != 0; item = (Long)os.getMethod("g_list_next", long.class).invoke(null, item)) {
			long window = (Long)os.getMethod("g_list_data", long.class).invoke(null, item);
			long typeName = (Long)os.getMethod("G_OBJECT_TYPE_NAME", long.class).invoke(null, window);
			byte[] name = new byte[(Integer)c.getMethod("strlen", long.class).invoke(null, typeName)];
			c.getMethod("memmove", byte[].class, long.class, long.class).invoke(null, name, typeName, (long)name.length);
			shown |= new String(name, StandardCharsets.US_ASCII).equals("GtkFileChooserDialog")
					&& (Boolean)gtk.getMethod("gtk_widget_get_visible", long.class).invoke(null, window);
		}
		os.getMethod("g_list_free", long.class).invoke(null, list);
		return shown;
	}

	private static Object waitForDialog() throws Exception {
		Object[] dialog = new Object[1];
		// Polls through waitFor: up to 200 checks 100 ms apart, about 20 s.
		waitFor(() -> (dialog[0] = ui(() -> openDialog())) != null);
		return dialog[0];
	}

	/** the open import dialog, or null */
	private static Object openDialog() {
		for (Object shell : (Object[])call(display, "getShells")) {
			Object data = call(shell, "getData");
			// Gives the dialog object stored as the shell's data, not the shell, and only while
			// that shell is visible.
			if (data != null && data.getClass().getName().equals(DIALOG) && (Boolean)call(shell, "isVisible")) {
				return data;
			}
		}
		return null;
	}

	private static Object waitForShell(String text) throws Exception {
		Object[] found = new Object[1];
		waitFor(() -> {
			for (Object shell : (Object[])ui(() -> call(display, "getShells"))) {
				// Matches shells by their title; if several match, the last one is kept.
				if (text.equals(ui(() -> call(shell, "getText")))) {
					found[0] = shell;
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	private static Object element(Object model, String commandId) {
		for (Object element : (Iterable<?>)call(model, "getBindingElements")) {
			if (commandId.equals(call(element, "getId"))) {
				return element;
			}
		}
		// No element for that command id gives null.
		return null;
	}

	private static List<String> texts(Object item) throws Exception {
		List<String> texts = new ArrayList<String>();
		// Reads columns 0 to 2 of a row, one UI call per column.
		for (int i = 0; i < 3; i++) {
			int column = i;
			texts.add((String)ui(() -> call(item, "getText", column)));
		}
		return texts;
	}

	/** the widgets of a class (simple name) in a dialog (its shell) or shell */
	private static List<Object> widgets(Object dialogOrShell, String className) throws Exception {
		List<Object> found = new ArrayList<Object>();
		ui(() -> {
			// A dialog is mapped to its shell, and any other object is taken as the shell itself.
			Object shell = dialogOrShell.getClass().getName().equals(DIALOG) ? call(dialogOrShell, "getShell") : dialogOrShell;
			found.addAll(DashBoard.widgets(shell, className));
			return null;
		});
		return found;
	}

	private static Object button(Object dialogOrShell, String text) throws Exception {
		for (Object button : widgets(dialogOrShell, "Button")) {
			if (text.equals(ui(() -> call(button, "getText")))) {
				return button;
			}
		}
		// An AssertionError, so a missing button fails the test as an assertion.
		throw new AssertionError("No button " + text);
	}

	/** as a click on a button (a check box turns) */
	private static void select(Object button) throws Exception {
		async(() -> {
			// A check box does not turn on a bare Selection event, so its state is flipped first,
			// as a click would do.
			if (((Integer)call(button, "getStyle") & (Integer)constant("CHECK")) != 0) {
				call(button, "setSelection", !(Boolean)call(button, "getSelection"));
			}
			call(button, "notifyListeners", constant("Selection"), event());
		});
		// An empty UI call that blocks until the UI thread takes runnables again after the queued
		// click.
		ui(() -> null);
	}

	private static void key(String key, String... modifiers) throws Exception {
		// Modifiers go down by keyCode, then the character goes down and up, then the modifiers go
		// up in the same order.
		for (String modifier : modifiers) {
			postKey("KeyDown", (Integer)constant(modifier));
		}
		post("KeyDown", 0, 0, 0, key.charAt(0));
		post("KeyUp", 0, 0, 0, key.charAt(0));
		for (String modifier : modifiers) {
			postKey("KeyUp", (Integer)constant(modifier));
		}
		Thread.sleep(500);
	}

	private static void post(String type, int x, int y, int button, int character) throws Exception {
		Object event = event();
		event.getClass().getField("type").set(event, constant(type));
		event.getClass().getField("x").set(event, x);
		event.getClass().getField("y").set(event, y);
		event.getClass().getField("button").set(event, button);
		event.getClass().getField("character").set(event, (char)character);
		// Display.post answers whether the event was accepted; false fails the test with the event
		// type as the message.
		assertTrue((Boolean)call(display, "post", event), type);
		Thread.sleep(5);
	}

	private static void postKey(String type, int keyCode) throws Exception {
		Object event = event();
		event.getClass().getField("type").set(event, constant(type));
		event.getClass().getField("keyCode").set(event, keyCode);
		assertTrue((Boolean)call(display, "post", event), type);
		Thread.sleep(5);
	}

	private static Object event() throws ReflectiveOperationException {
		// A new SWT Event, made through the SWT bundle's class, for each use.
		return dashBoard.bundle("org.eclipse.swt").loadClass("org.eclipse.swt.widgets.Event").getConstructor().newInstance();
	}

	private static Object constant(String name) throws ReflectiveOperationException {
		// Reads a public static field of SWT by name, e.g. "KeyDown", "CTRL" or "CHECK".
		return dashBoard.bundle("org.eclipse.swt").loadClass("org.eclipse.swt.SWT").getField(name).get(null);
	}

	private static int field(Object o, String name) {
		try {
			// Reads a public int field, here the x, y, width and height of the shell's bounds.
			return o.getClass().getField(name).getInt(o);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Object service(String api) throws Exception {
		Class<?> type = dashBoard.bundle("org.eclipse.ui.workbench").loadClass(api);
		// The service interface comes from the workbench bundle, so the workbench's getService
		// receives the class it expects.
		return call(dashBoard.getWorkbench(), "getService", type);
	}

	private static Object keySequence(String formal) throws Exception {
		// Parses a formal key string such as "CTRL+ALT+J" into a KeySequence.
		return dashBoard.bundle("org.eclipse.jface").loadClass("org.eclipse.jface.bindings.keys.KeySequence").getMethod("getInstance", String.class).invoke(null, formal);
	}

	private static String format(String formal) throws Exception {
		// The display form of the sequence, as the dialog's tree shows it.
		return (String)call(keySequence(formal), "format");
	}

	private interface Step {
		/**
		 * Lets async steps throw checked exceptions; these are wrapped because Runnable.run cannot
		 * throw them.
		 */
		void run() throws Exception;
	}

	private static void async(Step step) throws Exception {
		call(display, "asyncExec", (Runnable)() -> {
			try {
				step.run();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
	}

	private static Object ui(Callable<Object> callable) throws Exception {
		return dashBoard.syncCall(callable);
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// Up to 200 checks 100 ms apart, about 20 s; false or null keep the wait going, and an
		// exception thrown by the condition ends it.
		for (int i = 0; i < 200; i++) {
			if (Objects.equals(Boolean.TRUE, condition.call())) {
				return;
			}
			Thread.sleep(100);
		}
		fail("timed out");
	}
}
