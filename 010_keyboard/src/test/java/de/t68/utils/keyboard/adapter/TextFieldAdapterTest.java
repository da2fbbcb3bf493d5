/*
 * Tests the adapters that pop up a keyboard when a text field is touched: JTextFieldAdapter shows
 * only the keys, and VisualTextFieldAdapter also shows a given component above them. A mouse
 * release dispatched on the field opens the popup, and keys pressed there edit the field's text.
 * The default locale is US for all tests and is restored after them.
 */
package de.t68.utils.keyboard.adapter;

import static de.t68.utils.keyboard.Keys.onEdt;
import static de.t68.utils.keyboard.Keys.press;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.t68.utils.keyboard.Keys;

import java.awt.event.MouseEvent;
import java.util.Locale;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TextFieldAdapterTest {

	private static Locale locale;

	@BeforeAll
	static void english() {
		// Keeps the machine's locale so that back can restore it.
		locale = Locale.getDefault();
		Locale.setDefault(Locale.US);
	}

	@AfterAll
	static void back() {
		Locale.setDefault(locale);
	}

	@AfterEach
	void close() throws Exception {
		Keys.disposeFrames();
	}

	private static JFrame show(JPanel panel) {
		JFrame frame = new JFrame();
		frame.add(panel);
		frame.setSize(600, 300);
		frame.setVisible(true);
		return frame;
	}

	/** The touch a user ends on the field. */
	private static void release(JTextField field) {
		// A button-1 release with click count 1 at (5,5) inside the field; dispatchEvent delivers
		// it at once to the mouse listeners, so the popup is open before the next line runs.
		field.dispatchEvent(new MouseEvent(field, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, 5, 5, 1, false, MouseEvent.BUTTON1));
	}

	@Test
	void popUpKeyboardTypesIntoTheField() throws Exception {
		JTextField field = new JTextField("ab", 10);
		JTextFieldAdapter adapter = new JTextFieldAdapter(field);
		onEdt(() -> {
			field.addMouseListener(adapter);
			show(new JPanel()).add(field, "North");
			release(field);
			assertTrue(adapter.popup.isVisible());
			// c typed at the end gives abc, two backspaces leave a, and shift with B gives aB.
			press(adapter.popup, "c", "backspace", "backspace", "shift", "B");
			assertEquals("aB", field.getText());
		});
	}

	@Test
	void visualPopUpShowsTheComponentAboveTheKeyboard() throws Exception {
		JTextField field = new JTextField(10);
		JTextArea form = new JTextArea("name:", 5, 20);
		VisualTextFieldAdapter adapter = new VisualTextFieldAdapter(field, form);
		onEdt(() -> {
			JPanel panel = new JPanel();
			panel.add(field);
			panel.add(form);
			field.addMouseListener(adapter);
			show(panel);
			release(field);
			assertTrue(adapter.popup.isVisible() && adapter.visualPopup.isVisible());
			assertTrue(adapter.visualPopup.getLocationOnScreen().y < adapter.popup.getLocationOnScreen().y, "picture above the keys");
			press(adapter.popup, "o", "k");
			assertEquals("ok", field.getText());
			adapter.popup.setVisible(false);
			// Hiding the popup and changing the text before touching again checks that the keys
			// take up the field's new text: w goes after no.
			field.setText("no");
			release(field);
			press(adapter.popup, "w");
			assertEquals("now", field.getText(), "shown again, the keys type on the field's text");
		});
	}
}
