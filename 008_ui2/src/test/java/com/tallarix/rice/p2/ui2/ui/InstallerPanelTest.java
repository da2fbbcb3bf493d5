/*
 * Each panel is built on the event dispatch thread. The tests then drive it as a user would: they
 * walk the component tree to find a table or button, click buttons by their text, and read the
 * choice back through getSelectedIUs. Cell colours are read by asking the table's renderer for a
 * component. The dialog tests open windows that show without blocking the test. They find these by
 * polling for a showing dialog with a given title, so each dialog must be closed or disposed
 * before another with the same title is looked for.
 */
package com.tallarix.rice.p2.ui2.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallarix.rice.p2.ui2.backend.P2Interaction;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.MetadataFactory;
import org.eclipse.equinox.p2.metadata.MetadataFactory.InstallableUnitDescription;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.junit.jupiter.api.Test;

/**
 * The installer's table on a plain class path: which units it offers against
 * the current installation, how it colours them and which ones each selection
 * button picks; the conflict question; an install or restore that throws.
 * The installation is given by a P2Interaction whose current features are
 * fixed.
 */
class InstallerPanelTest {

	/**
	 * TOOLS_10 to TOOLS_12 share one id with rising versions, so one installed version makes the
	 * others an update or a second version of the same unit.
	 */
	static final IInstallableUnit TOOLS_10 = unit("com.tallarix.example.tools.feature.group", "1.0.0.v1", "Example Tools");
	static final IInstallableUnit TOOLS_11 = unit("com.tallarix.example.tools.feature.group", "1.1.0.v2", "Example Tools");
	static final IInstallableUnit TOOLS_12 = unit("com.tallarix.example.tools.feature.group", "1.2.0.v3", "Example Tools");
	static final IInstallableUnit GEAR_15 = unit("com.tallarix.gear.example.feature.group", "1.5.0", "openGear Example");
	static final IInstallableUnit GEAR_20 = unit("com.tallarix.gear.example.feature.group", "2.0.0", "openGear Example");
	static final IInstallableUnit VIEWER = unit("com.tallarix.example.viewer.feature.group", "1.0.0", "Example Viewer");

	static IInstallableUnit unit(String id, String version, String name) {
		InstallableUnitDescription description = new InstallableUnitDescription();
		description.setId(id);
		description.setVersion(Version.create(version));
		description.setProperty(IInstallableUnit.PROP_NAME, name);
		// Marks the unit as a p2 group, the kind QueryUtil's group query matches, so these units
		// behave like installable features.
		description.setProperty(QueryUtil.PROP_TYPE_GROUP, "true");
		return MetadataFactory.createInstallableUnit(description);
	}

	/**
	 * @return the installer panel for the offered units, on an installation
	 *         holding the installed ones
	 */
	static InstallerPanel panel(IInstallableUnit[] offered, final IInstallableUnit... installed) throws Exception {
		// Only the installed units are overridden; whatever details are asked for, the same fixed
		// list comes back.
		final P2Interaction p2 = new P2Interaction() {
			@Override
			public Collection<IInstallableUnit> getCurrentInstallation(IUQueryDetails type) {
				return Arrays.asList(installed);
			}
		};
		CompletableFuture<InstallerPanel> panel = new CompletableFuture<InstallerPanel>();
		// The constructor runs on the event dispatch thread. The future carries the panel out,
		// because the lambda cannot assign a local variable.
		SwingUtilities.invokeAndWait(() -> panel.complete(new InstallerPanel(offered, p2)));
		return panel.get();
	}

	/**
	 * Depth first and in component order. A matching container is still searched, so nested
	 * matches follow their parent in the list.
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

	/**
	 * Only the first button whose text matches exactly is clicked. The click runs on the event
	 * dispatch thread and has finished before this method returns.
	 */
	static void click(Container container, String text) throws Exception {
		for (AbstractButton button : find(container, AbstractButton.class)) {
			if (text.equals(button.getText())) {
				SwingUtilities.invokeAndWait(button::doClick);
				return;
			}
		}
		throw new AssertionError("no button " + text);
	}

	static List<String> selected(InstallerPanel panel) {
		List<String> versions = new ArrayList<String>();
		for (IUWrapper wrap : panel.getSelectedIUs())
			versions.add(wrap.getUnit().getVersion().toString());
		return versions;
	}

	/**
	 * The cell is rendered as not selected and not focused, so its background shows the row's
	 * state, not the table's selection colour.
	 */
	static Color background(JTable table, int row, int column) {
		return table.getCellRenderer(row, column)
				.getTableCellRendererComponent(table, table.getValueAt(row, column), false, false, row, column)
				.getBackground();
	}

	@Test
	void offersUpdatesDowngradesAndNewUnitsWithTheirCurrentVersions() throws Exception {
		// Trace: TOOLS_10 is installed, so it drops out and three rows remain. By name they are
		// "Example Tools" (1.1.0.v2 over 1.0.0), "Example Viewer" (new, so column 3 is null) and
		// "openGear Example" (1.5.0 under the installed 2.0.0, a downgrade).
		InstallerPanel panel = panel(new IInstallableUnit[] { TOOLS_10, TOOLS_11, GEAR_15, VIEWER }, TOOLS_10, GEAR_20);
		JTable table = find(panel, JTable.class).get(0);

		// the installed version itself is not offered; sorted by name
		assertEquals(3, table.getRowCount());
		assertEquals(Arrays.asList("1.1.0.v2", "1.0.0", "1.5.0"),
				Arrays.asList(table.getValueAt(0, 2), table.getValueAt(1, 2), table.getValueAt(2, 2)));
		assertEquals(TOOLS_10.getVersion(), table.getValueAt(0, 3));
		assertNull(table.getValueAt(1, 3));
		assertEquals(GEAR_20.getVersion(), table.getValueAt(2, 3));
		assertTrue(((IUWrapper) table.getValueAt(2, 1)).isDowngrade());
		assertFalse(((IUWrapper) table.getValueAt(0, 1)).isDowngrade());
	}

	@Test
	void coloursUpdatesGreenDowngradesYellowAndBlacklistedRed() throws Exception {
		InstallerPanel panel = panel(new IInstallableUnit[] { TOOLS_11, GEAR_15, VIEWER }, TOOLS_10, GEAR_20);
		JTable table = find(panel, JTable.class).get(0);
		// Captured before anything is selected; this is the colour the rows must return to after
		// Select None.
		Color plain = background(table, 0, 2);

		click(panel, "Select All");
		assertEquals(Color.decode("#BBFFBB"), background(table, 0, 2));
		assertEquals(Color.decode("#BBFFBB"), background(table, 0, 1));
		assertEquals(Color.decode("#FFFFBB"), background(table, 2, 3));
		assertEquals(Color.decode("#FFFFBB"), background(table, 2, 1));

		click(panel, "Select None");
		assertEquals(plain, background(table, 0, 2));

		// A wrapper built with a reason string is already chosen before the model and renderers
		// exist. The assertions expect that choice to be gone once the renderers are installed,
		// and the row to render red in both columns.
		IUWrapper blocked = new IUWrapper(VIEWER, "blocked on this platform");
		blocked.setInstallIU(true);
		IUTableModel model = new IUTableModel(new IUWrapper[] { blocked });
		JTable blockedTable = new JTable(model);
		model.installRenderers(blockedTable);
		assertFalse(blocked.isInstallIU());
		assertEquals(Color.decode("#FFBBBB"), background(blockedTable, 0, 2));
		assertEquals(Color.decode("#FFBBBB"), background(blockedTable, 0, 1));
	}

	@Test
	void selectionButtonsPickUpdatesNewUnitsOrTheNewestOfEach() throws Exception {
		// Trace: 1.1.0.v2 and 1.2.0.v3 are both updates of the installed 1.0.0.v1, but Select
		// Updates picks only the newest. Each button replaces the previous choice, so Select New
		// leaves only the viewer. Select All picks the newest of each id in row order.
		InstallerPanel panel = panel(new IInstallableUnit[] { TOOLS_11, TOOLS_12, GEAR_15, VIEWER }, TOOLS_10, GEAR_20);

		click(panel, "Select Updates");
		assertEquals(Arrays.asList("1.2.0.v3"), selected(panel));
		click(panel, "Select New");
		assertEquals(Arrays.asList("1.0.0"), selected(panel));
		click(panel, "Select All");
		assertEquals(Arrays.asList("1.2.0.v3", "1.0.0", "1.5.0"), selected(panel));
		click(panel, "Select None");
		assertEquals(Arrays.asList(), selected(panel));
	}

	@Test
	void choosingOneVersionOfAUnitDropsTheOther() throws Exception {
		InstallerPanel panel = panel(new IInstallableUnit[] { TOOLS_11, TOOLS_12 }, TOOLS_10);
		JTable table = find(panel, JTable.class).get(0);

		// Column 0 holds the checkbox. Rows 0 and 1 are the two versions of the same id, and
		// ticking row 1 must clear row 0.
		SwingUtilities.invokeAndWait(() -> table.setValueAt(true, 0, 0));
		assertEquals(Arrays.asList("1.1.0.v2"), selected(panel));
		SwingUtilities.invokeAndWait(() -> table.setValueAt(true, 1, 0));
		assertEquals(Arrays.asList("1.2.0.v3"), selected(panel));
	}

	@Test
	void conflictsAreRemovedOnlyWhenTheUserSaysYes() throws Exception {
		InstallerPanel panel = panel(new IInstallableUnit[] { VIEWER });
		// A single conflict group holding one wrapper with no reason string.
		IUWrapper[][] conflicts = { { new IUWrapper(TOOLS_10, null) } };

		assertTrue(answer(panel, conflicts, dialog -> click(dialog, "Yes")));
		assertFalse(answer(panel, conflicts, dialog -> click(dialog, "No")));
		// Closing the window with neither button must count as No.
		assertFalse(answer(panel, conflicts,
				dialog -> SwingUtilities.invokeAndWait(() -> dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING)))));
	}

	@Test
	void aFailedInstallOrRestoreIsShownAsAnError() throws Exception {
		// The install step is overridden to throw, so the test sees how the dialog reports a
		// ProvisionException.
		InstallerDialog installer = new InstallerDialog() {
			@Override
			protected void doFinish(IUWrapper[] wraps) throws ProvisionException {
				throw new ProvisionException("No repository found");
			}
		};
		installer.showDialog(null);
		JDialog installDialog = dialog("Install Software");
		InstallerPanel panel = find(installDialog, InstallerPanel.class).get(0);
		// The panel is refilled on the event dispatch thread before Install is clicked, because
		// the dialog was opened with no units.
		SwingUtilities.invokeAndWait(() -> panel.initTable(new IInstallableUnit[] { VIEWER }, new IInstallableUnit[] { VIEWER }));
		click(installDialog, "Install");
		assertError(dialog("Installation Details"));

		// The restore path fails inside installIUs instead. The installation is empty, so VIEWER
		// counts as new and Select All picks it.
		P2Interaction p2 = new P2Interaction() {
			@Override
			public Collection<IInstallableUnit> getCurrentInstallation(IUQueryDetails type) {
				return Arrays.asList();
			}

			@Override
			public boolean installIUs(IUWrapper[] wraps, IProgressMonitor monitor) throws ProvisionException {
				throw new ProvisionException("No repository found");
			}
		};
		new RestoreDialog().showDialog(new IInstallableUnit[] { VIEWER }, p2, null);
		JDialog restoreDialog = dialog("Restore Software");
		click(restoreDialog, "Select All");
		click(restoreDialog, "Restore");
		assertError(dialog("Installation Details"));
		// Both dialogs are disposed so that later title lookups in other tests cannot find them.
		SwingUtilities.invokeAndWait(() -> {
			installDialog.dispose();
			restoreDialog.dispose();
		});
	}

	static void assertError(JDialog error) throws Exception {
		// Clicking OK closes the error, so the restore step's search for "Installation Details"
		// finds its own dialog, not the install step's.
		assertTrue(find(error, JLabel.class).stream().anyMatch(l -> l.getText().contains("No repository found")));
		click(error, "OK");
	}

	/** The dialog of the title, once it shows. */
	static JDialog dialog(String title) throws Exception {
		// Polls up to 100 times at 50 ms each, about 5 seconds in total, because the dialogs
		// appear from other threads or after the click returns.
		for (int i = 0; i < 100; i++) {
			for (Window window : Window.getWindows()) {
				if (window instanceof JDialog && window.isShowing() && title.equals(((JDialog) window).getTitle()))
					return (JDialog) window;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no dialog " + title);
	}

	/**
	 * A callback that may throw checked exceptions, which java.util.function.Consumer does not
	 * allow.
	 */
	interface DialogAction {
		void run(JDialog dialog) throws Exception;
	}

	/**
	 * Asks {@link InstallerPanel#confirmReplacement(IUWrapper[][])} from a
	 * worker thread, as the install does, and answers the question.
	 */
	static boolean answer(InstallerPanel panel, IUWrapper[][] conflicts, DialogAction action) throws Exception {
		// The question runs on the common pool and blocks until it is answered. The dialog is
		// answered from this thread, and the 10-second limit turns a question left open into a
		// failure instead of a hang.
		CompletableFuture<Boolean> result = CompletableFuture.supplyAsync(() -> panel.confirmReplacement(conflicts));
		action.run(dialog("Conflicts Found"));
		return result.get(10, TimeUnit.SECONDS);
	}
}
