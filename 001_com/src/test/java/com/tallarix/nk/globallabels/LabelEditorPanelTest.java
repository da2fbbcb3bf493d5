/*
 * Drives LabelEditorPanel as a user would, on the Swing event thread, over the shared global
 * labels models, and checks the labels it changes. Before each test both label models are reset, a
 * fresh panel is shown in a frame, and the destination table is found by its model. The Edit...
 * button is clicked inside invokeAndWait, so the Edit dialog is answered from a separate thread
 * that waits for it to show. The dialog's work may end after the click returns, so results are
 * then polled with waitFor.
 */
package com.tallarix.nk.globallabels;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelListener;

import org.jdesktop.swingx.JXFindBar;
import org.jdesktop.swingx.JXTable;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Job: the global labels editor (LabelEditorPanel) over the global labels, used as a user does. */
class LabelEditorPanelTest {

	GlobalLabelsDataFile data = (GlobalLabelsDataFile) GlobalLabelsProvider.instance().getGlobalLabelsData();
	JFrame frame;
	LabelEditorPanel editor;
	JXTable dests;

	@BeforeEach
	void show() throws Exception {
		// The models belong to the shared data instance, so they are reset to undo the edits of
		// earlier tests.
		data.getDestModel().reset();
		data.getSourceModel().reset();
		SwingUtilities.invokeAndWait(() -> {
			editor = new LabelEditorPanel(data.getSourceModel(), data.getDestModel(), data.getResourceTypeModel(),
					data.getResourceClassModel());
			// The destination table is picked by the identity of its model, not by its position
			// among the panel's tables.
			for (JXTable t : all(editor, JXTable.class))
				if (t.getModel() == data.getDestModel())
					dests = t;
			frame = new JFrame();
			frame.add(editor);
			frame.pack();
			frame.setVisible(true);
		});
	}

	@AfterEach
	void close() throws Exception {
		SwingUtilities.invokeAndWait(() -> frame.dispose());
	}

	/**
	 * Collects matches in pre-order: each child is added before its own descendants.
	 */
	static <T> List<T> all(Container c, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Component child : c.getComponents()) {
			if (type.isInstance(child))
				found.add(type.cast(child));
			if (child instanceof Container)
				found.addAll(all((Container) child, type));
		}
		return found;
	}

	/**
	 * Returns the first button whose text matches exactly, and fails the test if there is none.
	 */
	static AbstractButton button(Container c, String text) {
		for (AbstractButton b : all(c, AbstractButton.class))
			if (text.equals(b.getText()))
				return b;
		throw new AssertionError("no button " + text);
	}

	/**
	 * Polls up to 250 times at 20 ms, about five seconds, then checks once more, so the result
	 * reflects the last state.
	 */
	static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 250 && !condition.getAsBoolean(); i++)
			Thread.sleep(20);
		return condition.getAsBoolean();
	}

	/** Opens the Edit dialog with "Edit..." and fills it in as the user would. */
	void edit(Consumer<LabelEditorPanel.EditDialog> answer) throws Exception {
		// Looks for a showing EditDialog every 20 ms for about five seconds and hands the answer
		// to the event thread with invokeLater; if no dialog shows in that time, the thread ends
		// without answering.
		new Thread(() -> {
			for (int i = 0; i < 250; i++) {
				for (Window w : Window.getWindows())
					if (w instanceof LabelEditorPanel.EditDialog && w.isShowing()) {
						SwingUtilities.invokeLater(() -> answer.accept((LabelEditorPanel.EditDialog) w));
						return;
					}
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					return;
				}
			}
		}).start();
		// The dialog is filled in by the thread above while this click is running.
		SwingUtilities.invokeAndWait(() -> button(editor, "Edit...").doClick());
	}

	@Test
	void editsLabelsInTheTablesAndFindsThem() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			dests.setValueAt("MON 1", 0, 1);
			dests.setValueAt("Studio monitor", 0, 2);
			dests.setValueAt("REC 5", 4, 1);
			JXFindBar find = all(editor, JXFindBar.class).get(0);
			all(find, JTextField.class).get(0).setText("REC");
			// Find Next with "REC" is expected to select view row 4, the only row holding that
			// text.
			button(find, "Find Next").doClick();
		});
		assertEquals("MON 1", data.getDestLabel(0));
		assertEquals("Studio monitor", data.getDestModel().getValueAt(0, 2));
		assertTrue(data.isDirty());
		assertEquals(4, dests.getSelectedRow());
	}

	@Test
	void sortsALabelColumnWithBlanksAndEditsTheSelectedRows() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			for (int i = 0; i < 20; i++)
				dests.setValueAt("In " + (20 - i), 2 * i, 1);	// "In 20" in row 1 ... "In 1" in row 39, blank rows between
			// Sorting column 1 puts "In 1" first and the 20 labels before the blank rows, so view
			// row 20 is the first blank.
			dests.toggleSortOrder(1);
			assertEquals("In 1", dests.getValueAt(0, 1));
			assertEquals("", dests.getValueAt(20, 1));
			// View row 0 is model row 38, which holds "In 1".
			dests.setRowSelectionInterval(0, 0);
		});
		edit(d -> {
			d.labelCheckBox.setSelected(true);
			d.autoIncrementCheckBox.setSelected(false);
			d.valueTextfield.setText("MON 1");
			button(d, "Fill").doClick();
		});
		// Index 38 being filled while index 0 keeps "In 20" shows the dialog acted on the selected
		// model row, not the view row with the same number.
		assertTrue(waitFor(() -> "MON 1".equals(data.getDestLabel(38))));
		assertEquals("In 20", data.getDestLabel(0));
	}

	@Test
	void fillsCopiesAndPastesRanges() throws Exception {
		List<Boolean> onEventThread = new CopyOnWriteArrayList<Boolean>();
		// Records, for each change of either model, whether it arrived on the event thread; the
		// last assertion expects only true.
		TableModelListener changes = e -> onEventThread.add(SwingUtilities.isEventDispatchThread());
		data.getDestModel().addTableModelListener(changes);
		data.getSourceModel().addTableModelListener(changes);
		// With auto-increment left at its default, filling rows 2 to 4 with "CAM " is expected to
		// give "CAM 1".."CAM 3" at indices 1..3 and to leave index 4 blank.
		edit(d -> {
			d.rangeStartTextfield.setText("2");
			d.rangeEndTextfield.setText("4");
			d.labelCheckBox.setSelected(true);
			d.valueTextfield.setText("CAM ");
			button(d, "Fill").doClick();
		});
		assertTrue(waitFor(() -> "CAM 3".equals(data.getDestLabel(3))));
		assertEquals("CAM 1", data.getDestLabel(1));
		assertEquals("", data.getDestLabel(4));

		edit(d -> {
			d.rangeStartTextfield.setText("2");
			d.rangeEndTextfield.setText("3");
			d.labelCheckBox.setSelected(true);
			button(d, "Copy").doClick();
		});
		// A copy changes no label, so the test waits on the panel's buffer instead.
		assertTrue(waitFor(() -> editor.buffer != null && editor.buffer.buffer[1][0] != null));
		edit(d -> {
			d.sourceRadioButton.setSelected(true);
			d.rangeStartTextfield.setText("10");
			d.rangeEndTextfield.setText("20");
			d.labelCheckBox.setSelected(true);
			// Pasting into sources 10 to 20 writes only the two copied rows, at indices 9 and 10,
			// leaving index 11 empty.
			button(d, "Paste").doClick();
		});
		assertTrue(waitFor(() -> "CAM 2".equals(data.getSrcLabel(10))));
		assertEquals("CAM 1", data.getSrcLabel(9));
		assertEquals("", data.getSrcLabel(11), "as many rows as were copied");
		data.getDestModel().removeTableModelListener(changes);
		data.getSourceModel().removeTableModelListener(changes);
		assertEquals(List.of(true), onEventThread.stream().distinct().toList(), "the tables change on the event thread");
	}
}
