package com.tallarix.rice.product.p2;

import static com.tallarix.rice.product.DashBoard.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallarix.rice.product.DashBoard;
import com.tallarix.rice.product.Launcher;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

/**
 * What the installer's integration tests share: the example p2 repository of
 * 008_ui2 (Example Tools 1.0 and its update 1.1, and an openGear Example Frame
 * 2.0 that needs another version of their core), an installation holding
 * Example Tools 1.0 as the product's own feature, and the Swing dialogs.
 */
class P2 {

	/**
	 * The path is relative to the working directory, which must be the product module.
	 */
	static final File REPO = new File("../008_ui2/src/test/resources/p2/example").getAbsoluteFile();

	static final String TOOLS = "com.tallarix.example.tools.feature.group";

	static final String GEAR = "com.tallarix.gear.example.feature.group";

	static final String PLUGIN = "com.tallarix.rice.p2.ui2";

	/**
	 * Lays out the p2 data area of an installation whose profile holds Example
	 * Tools 1.0 (and its core) as the product's own, not user installed,
	 * feature, and points the DashBoard at it.
	 */
	static void installation(Path p2) throws IOException {
		String content = new String(Files.readAllBytes(new File(REPO, "content.xml").toPath()), StandardCharsets.UTF_8);
		StringBuilder units = new StringBuilder();
		// Takes every unit whose version starts with 1.0.0, up to the first </unit> that follows.
		// DOTALL lets the body span lines. The match relies on the four-space indent and '\n' line
		// ends of content.xml.
		Matcher m = Pattern.compile("    <unit id='[^']*' version='1\\.0\\.0[^']*'.*?</unit>\n", Pattern.DOTALL).matcher(content);
		while (m.find())
			units.append(m.group());
		Path profile = p2.resolve("org.eclipse.equinox.p2.engine/profileRegistry/" + Launcher.P2_PROFILE + ".profile/1.profile");
		Files.createDirectories(profile.getParent());
		// size='2' counts the two 1.0.0 units, the tools and their core. Only TOOLS gets iu
		// properties, a STRICT inclusion rule. The timestamp 1 matches the file name 1.profile.
		Files.write(profile, ("<?xml version='1.0' encoding='UTF-8'?>\n<?profile version='1.0.0'?>\n<profile id='"
				+ Launcher.P2_PROFILE + "' timestamp='1'>\n  <units size='2'>\n" + units + "  </units>\n"
				+ "  <iusProperties size='1'>\n    <iuProperties id='" + TOOLS + "' version='1.0.0.v20241201'>\n"
				+ "      <properties size='1'>\n"
				+ "        <property name='org.eclipse.equinox.p2.internal.inclusion.rules' value='STRICT'/>\n"
				+ "      </properties>\n    </iuProperties>\n  </iusProperties>\n</profile>\n").getBytes(StandardCharsets.UTF_8));
		// The DashBoard must be created after this line, or it will not see this p2 area.
		System.setProperty(Launcher.P2_AREA, p2.toString());
	}

	/**
	 * @return the install folder of the DashBoard (where pending repositories
	 *         and the backup wait), emptied
	 */
	static File installFolder() throws Exception {
		// The install folder sits beside the Launcher's code source, whether that is a jar or a
		// class folder.
		File home = new File(Launcher.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile();
		File install = new File(home, "install");
		delete(install);
		install.mkdirs();
		return install;
	}

	/**
	 * Deletes depth first, because File.delete does not remove a folder that still has children.
	 * Failures are ignored, and a missing file does nothing.
	 */
	static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children)
				delete(child);
		}
		file.delete();
	}

	/**
	 * @return the folder, holding the example repository with the qualifier of
	 *         its version 1.0.0 units replaced by this one
	 */
	static File copy(File folder, String qualifier) throws IOException {
		folder.mkdirs();
		// Copies only content.xml and artifacts.xml, with the version string replaced as plain
		// text wherever it occurs.
		for (String name : new String[] { "content.xml", "artifacts.xml" })
			Files.write(new File(folder, name).toPath(), new String(Files.readAllBytes(new File(REPO, name).toPath()),
					StandardCharsets.UTF_8).replace("1.0.0.v20241201", "1.0.0." + qualifier).getBytes(StandardCharsets.UTF_8));
		return folder;
	}

	/**
	 * Waits for the Restore Software dialog of the started DashBoard, whose
	 * text says why it shows, and which offers Example Tools 1.1 and the
	 * openGear Example Frame; ticks Example Tools 1.1 alone, presses the button,
	 * declines the restart and waits for the unit to be installed.
	 * 
	 * @return the dialog
	 */
	static JDialog installFromRestoreDialog(DashBoard dashBoard, String why, String button) throws Exception {
		JDialog restore = dialog("Restore Software");
		assertTrue(find(restore.getContentPane(), JLabel.class).get(0).getText().contains(why));
		assertEquals(Arrays.asList(TOOLS + " 1.1.0.v20250115 1.0.0.v20241201", GEAR + " 2.0.0.v20241201 null"), rows(restore));

		select(restore, TOOLS + " 1.1.0.v20250115");
		click(restore, button);
		click(dialog("Restart DashBoard"), "No");
		assertTrue(waitFor(() -> installed(dashBoard).contains(TOOLS + " 1.1.0.v20250115")));
		return restore;
	}

	/**
	 * @return the repository zipped into the file
	 */
	static File zip(File repo, File zip) throws IOException {
		// Both files go in at the zip's root.
		try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip.toPath()))) {
			for (String name : new String[] { "content.xml", "artifacts.xml" }) {
				out.putNextEntry(new ZipEntry(name));
				Files.copy(new File(repo, name).toPath(), out);
			}
		}
		return zip;
	}

	/**
	 * @return a new P2Interaction of the installer's bundle
	 */
	static Object interaction(DashBoard dashBoard) throws Exception {
		return dashBoard.bundle(PLUGIN).loadClass(PLUGIN + ".backend.P2Interaction").getConstructor().newInstance();
	}

	/**
	 * @return "id version" of each unit
	 */
	static TreeSet<String> names(Collection<?> units) {
		TreeSet<String> names = new TreeSet<String>();
		for (Object unit : units)
			names.add(call(unit, "getId") + " " + call(unit, "getVersion"));
		return names;
	}

	/**
	 * @return "id version" of the features the DashBoard's profile holds
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	static TreeSet<String> installed(DashBoard dashBoard) throws Exception {
		// The Features value is taken by name from the installer bundle's nested enum.
		Class details = dashBoard.bundle(PLUGIN).loadClass(PLUGIN + ".backend.P2Interaction$IUQueryDetails");
		return names((Collection<?>) call(interaction(dashBoard), "getCurrentInstallation", Enum.valueOf(details, "Features")));
	}

	/**
	 * Waits (up to 30 s) for a showing dialog with this title.
	 */
	static JDialog dialog(String title) throws InterruptedException {
		// 300 tries at 100 ms each.
		for (int i = 0; i < 300; i++) {
			for (Window window : Window.getWindows()) {
				if (window instanceof JDialog && window.isShowing() && title.equals(((JDialog) window).getTitle()))
					return (JDialog) window;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("No dialog " + title);
	}

	/**
	 * Searches depth first through nested containers, in component order.
	 */
	static <T extends Component> List<T> find(Container container, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Component child : container.getComponents()) {
			if (type.isInstance(child))
				found.add(type.cast(child));
			if (child instanceof Container)
				found.addAll(find((Container) child, type));
		}
		return found;
	}

	static void click(Container container, String text) throws Exception {
		for (AbstractButton button : find(container, AbstractButton.class)) {
			if (text.equals(button.getText())) {
				// Only the first button with this text is clicked. invokeLater keeps a modal
				// dialog opened by the click from blocking the caller, so this returns before the
				// click has run.
				SwingUtilities.invokeLater(button::doClick);
				return;
			}
		}
		throw new AssertionError("No button " + text);
	}

	/**
	 * Waits (up to 30 s) for the dialog's table of units, then gives its rows
	 * as "id available current".
	 */
	static List<String> rows(JDialog dialog) throws Exception {
		List<JTable> tables = find(dialog.getContentPane(), JTable.class);
		// The table may be added after the dialog shows, so the search is repeated for up to 30 s.
		for (int i = 0; i < 300 && tables.isEmpty(); i++) {
			Thread.sleep(100);
			tables = find(dialog.getContentPane(), JTable.class);
		}
		JTable table = tables.get(0);
		List<String> rows = new ArrayList<String>();
		// Read on the Swing thread. Column 0 is the tick box, 1 holds the unit, 2 the available
		// version and 3 the current one.
		SwingUtilities.invokeAndWait(() -> {
			for (int row = 0; row < table.getRowCount(); row++)
				rows.add(call(call(table.getValueAt(row, 1), "getUnit"), "getId") + " " + table.getValueAt(row, 2) + " "
						+ table.getValueAt(row, 3));
		});
		return rows;
	}

	/**
	 * Ticks only the unit of this id and version for install.
	 */
	static void select(JDialog dialog, String idAndVersion) throws Exception {
		JTable table = find(dialog.getContentPane(), JTable.class).get(0);
		SwingUtilities.invokeAndWait(() -> {
			for (int row = 0; row < table.getRowCount(); row++) {
				Object unit = call(table.getValueAt(row, 1), "getUnit");
				// Sets every row's tick, so earlier ticks are cleared and only the matching row
				// stays ticked.
				table.setValueAt((call(unit, "getId") + " " + call(unit, "getVersion")).equals(idAndVersion), row, 0);
			}
		});
	}

	/**
	 * Waits (up to 30 s) until the condition holds.
	 */
	static boolean waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
		// Returns false on timeout instead of failing, so callers assert the result.
		for (int i = 0; i < 300; i++) {
			if (condition.call())
				return true;
			Thread.sleep(100);
		}
		return false;
	}
}
