/*
 * Runs the demo programs NeuerTest and EventTest through their main methods, finds their frames by
 * title and checks what they do. NeuerTest types Thai, then Russian after its chooser switches
 * layouts. EventTest logs a key press on its field, with a time stamp, into a text pane.
 */
package de.t68.utils.keyboard.test;

import static de.t68.utils.keyboard.Keys.first;
import static de.t68.utils.keyboard.Keys.frame;
import static de.t68.utils.keyboard.Keys.onEdt;
import static de.t68.utils.keyboard.Keys.press;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.t68.utils.keyboard.Keys;

import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JComboBox;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class TestProgramsTest {

	@AfterEach
	void close() throws Exception {
		Keys.disposeFrames();
	}

	@Test
	void neuerTestTypesThaiAndSwitchesLayouts() throws Exception {
		NeuerTest.main(new String[0]);
		onEdt(() -> {
			Frame frame = frame("");
			JTextArea text = first(frame, JTextArea.class);
			JComboBox<?> chooser = first(frame, JComboBox.class);
			assertEquals("th", chooser.getSelectedItem());
			// Shift holds for one key, so only ฏ is shifted.
			press(frame, "ก", "shift", "ฏ");
			// The chooser holds locale strings; selecting ru switches the layout while the text
			// area keeps its Thai text.
			chooser.setSelectedItem("ru");
			press(frame, "ж");
			assertEquals("กฏж", text.getText());
		});
	}

	@Test
	void eventTestLogsTheKeyEventsOfItsField() throws Exception {
		EventTest.main(new String[0]);
		onEdt(() -> {
			Frame frame = frame("EventTest frame");
			JTextField field = first(frame, JTextField.class);
			// The key-pressed event goes straight to each listener instead of through the event
			// queue, so the log is written before it is read.
			KeyEvent pressed = new KeyEvent(field, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_A, 'a');
			for (KeyListener l : field.getKeyListeners()) {
				l.keyPressed(pressed);
			}
			String log = first(frame, JTextPane.class).getText();
			// Expects one entry: the time as hh:mm:ss-mmm, then KeyPressed: with key text A and
			// event id 401, KEY_PRESSED; (?s) lets \s* take the line breaks.
			assertTrue(log.matches("(?s)\\s*\\d\\d:\\d\\d:\\d\\d-\\d{3}KeyPressed: A401\\s*"), log);
		});
	}
}
