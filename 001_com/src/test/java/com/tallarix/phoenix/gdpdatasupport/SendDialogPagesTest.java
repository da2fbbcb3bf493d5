/*
 * Opens a SendDialog for a device with three pages in its page list, of which only two are loaded
 * and the second is modified. The test then checks which page check boxes are ticked or disabled.
 * The dialog is created on the event thread, found by polling the open windows, and then read and
 * clicked only through invokeAndWait. Finally the Select Pages box is clicked and the dialog is
 * cancelled.
 */
package com.tallarix.phoenix.gdpdatasupport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallarix.nk.model.INKDevice;
import com.tallarix.phoenix.gdpdatasupport.gdpdataelements.GDPDataElement;
import com.tallarix.phoenix.gdpdatasupport.send.SendDialog;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** The pages the send dialog offers: modified ones ticked, ones not loaded not selectable. */
class SendDialogPagesTest {

	/**
	 * Collects check boxes depth-first in container order, so the list follows the dialog's layout
	 * order.
	 */
	private static void checkBoxes(Component c, List<JCheckBox> found) {
		if (c instanceof JCheckBox) {
			found.add((JCheckBox) c);
		}
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				checkBoxes(child, found);
			}
		}
	}

	private static String states(List<JCheckBox> boxes) {
		StringBuilder s = new StringBuilder();
		for (JCheckBox box : boxes) {
			// Each box reads as its text, then "+" if selected or "-" if not, and "(off)" if
			// disabled. The trim drops the trailing space.
			s.append(box.getText()).append(box.isSelected() ? "+" : "-").append(box.isEnabled() ? " " : "(off) ");
		}
		return s.toString().trim();
	}

	@Test
	void modifiedPagesAreTickedAndPagesNotLoadedCannotBeChosen() throws Exception {
		String home = "00 45 03 04 486f6d65 05 5365747570 04 496e666f" // page list "Home", "Setup", "Info"
				+ "04 4d61696e 42 0001 05 4c6576656c 08 c8 00 43 0001";
		INKDevice device = TestPages.device(home, TestPages.SETUP, TestPages.SETUP);
		// Home is loaded but not edited and Setup is loaded and edited. Info, the third page, is
		// never loaded.
		device.getGDPDeviceData().getPage(0, true);
		((GDPDataElement) device.getGDPDeviceData().getPage(1, true).getByName("Gain")).setValue(3, true);

		// The dialog is created on the event thread. The loop then polls every 50 ms, for up to 10
		// seconds, for any Dialog that is showing.
		SwingUtilities.invokeLater(() -> new SendDialog(device).createDialog(null));
		Dialog[] dialog = new Dialog[1];
		long end = System.currentTimeMillis() + 10000;
		while (dialog[0] == null && System.currentTimeMillis() < end) {
			Thread.sleep(50);
			for (Window w : Window.getWindows()) {
				if (w instanceof Dialog && w.isShowing()) {
					dialog[0] = (Dialog) w;
				}
			}
		}
		List<JCheckBox> boxes = new ArrayList<JCheckBox>();
		SwingUtilities.invokeAndWait(() -> checkBoxes(dialog[0], boxes));
		assertEquals("Home- Setup+ Info-(off) Select Pages-", states(boxes));

		// The fourth box, Select Pages, ticks the loaded Home page as well, while the unloaded
		// Info page stays off and unticked.
		SwingUtilities.invokeAndWait(() -> boxes.get(3).doClick());
		assertEquals("Home+ Setup+ Info-(off) Select Pages+", states(boxes));

		List<AbstractButton> cancel = new ArrayList<AbstractButton>();
		// The Cancel button is found by its text. After the click the dialog must no longer be
		// showing.
		SwingUtilities.invokeAndWait(() -> findCancel(dialog[0], cancel));
		SwingUtilities.invokeAndWait(() -> cancel.get(0).doClick());
		assertTrue(!dialog[0].isShowing());
	}

	private static void findCancel(Component c, List<AbstractButton> found) {
		if (c instanceof AbstractButton && "Cancel".equals(((AbstractButton) c).getText())) {
			found.add((AbstractButton) c);
		}
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				findCancel(child, found);
			}
		}
	}
}
