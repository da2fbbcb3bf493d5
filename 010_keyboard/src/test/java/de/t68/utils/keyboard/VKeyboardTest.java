/*
 * Drives VKeyboard on the Swing event thread through the Keys helpers. Most tests build a keyboard
 * for a locale's layout over a text area, press keys by their labels and check the text typed.
 * They cover the demo main with its layout chooser, shift, caps lock and AltGr, the editing keys,
 * the IME keys of the Japanese layout, the layout's font, and how toggle buttons tell their
 * listeners. Frames left open are disposed after each test so later frame lookups do not find
 * them.
 */
package de.t68.utils.keyboard;

import static de.t68.utils.keyboard.Keys.first;
import static de.t68.utils.keyboard.Keys.frame;
import static de.t68.utils.keyboard.Keys.onEdt;
import static de.t68.utils.keyboard.Keys.press;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.t68.utils.keyboard.button.KeyboardButton;
import de.t68.utils.keyboard.button.ToggleKeyboardButton;
import de.t68.utils.keyboard.event.ImeKeyEvent;
import de.t68.utils.keyboard.event.VirtualKeyAdapter;
import de.t68.utils.keyboard.event.VirtualKeyEvent;

import java.awt.Component;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JTextArea;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class VKeyboardTest {

	@AfterEach
	void close() throws Exception {
		Keys.disposeFrames();
	}

	/** A keyboard of the locale's layout typing into a text area, shown alone in a frame. */
	private static VKeyboard keyboard(String language, String country, JTextArea target) {
		// 18 is the font size of the keys, as keysShowTheLayoutsFont checks with 20.
		VKeyboard keyboard = new VKeyboard(LanguageMap.getInstance().getKeyboardLayoutForLocale(language, country), 18, target);
		JFrame frame = new JFrame();
		frame.add(target, "North");
		frame.add(keyboard.getKeyPanel());
		frame.pack();
		frame.setVisible(true);
		return keyboard;
	}

	/**
	 * Finds a key by its label. The cast expects every component of the key panel to be a button,
	 * and a missing label fails the test.
	 */
	private static AbstractButton imeKey(VKeyboard keyboard, String mode) {
		for (Component c : keyboard.getKeyPanel().getComponents()) {
			if (mode.equals(((AbstractButton) c).getText())) {
				return (AbstractButton) c;
			}
		}
		throw new AssertionError("no key " + mode);
	}

	@Test
	void mainTypesWithTheKeysOfEveryLayoutInItsChooser() throws Exception {
		VKeyboard.main(new String[0]);
		Frame frame = frame("Keyboard-Test");
		VKeyboard keyboard = first(frame, VKeyboard.class);
		JComboBox<?> chooser = first(frame, JComboBox.class);
		// The chooser lists one entry per layout, the same nineteen that LanguageMapTest loads.
		assertEquals(19, chooser.getItemCount());
		StringBuilder typed = new StringBuilder();
		for (int i = 0; i < chooser.getItemCount(); i++) {
			int index = i;
			onEdt(() -> chooser.setSelectedIndex(index));
			onEdt(() -> { // after the chooser's switch, queued by invokeLater
				KeyboardLayout layout = (KeyboardLayout) chooser.getSelectedItem();
				// Types the unshifted character of row 1, key 1 of the layout's first keyboard.
				// The text field keeps its text across switches, so typed grows by one character
				// per layout.
				String key = layout.get(0).get(1).get(1).normalKey;
				press(keyboard.getKeyPanel(), key);
				typed.append(key);
				assertEquals(typed.toString(), keyboard.textField.getText(), layout.toString());
			});
		}
	}

	@Test
	void modifiersChangeTheNextKeyOrStayUntilReleased() throws Exception {
		JTextArea text = new JTextArea();
		onEdt(() -> {
			VKeyboard keyboard = keyboard("de", "DE", text);
			// Shift applies to H only, so a stays lowercase.
			press(keyboard.getKeyPanel(), "shift", "H", "a");
			assertEquals("Ha", text.getText(), "shift holds for one key");
			// Trace: caps lock on gives L L; shift pressed twice cancels itself, so O is upper
			// from caps lock alone; AltGr picks @ and W is still upper; releasing caps lock gives
			// w, making HaLLO@Ww.
			press(keyboard.getKeyPanel(), "capslock", "L", "L");
			press(keyboard.getKeyPanel(), "shift", "shift", "O", "altgr", "@", "W");
			press(keyboard.getKeyPanel(), "capslock", "w");
			assertEquals("HaLLO@Ww", text.getText(), "caps lock holds until released, also over shift and AltGr");
			press(keyboard.getKeyPanel(), "altgr", "€", "e");
			assertEquals("HaLLO@Ww€e", text.getText(), "AltGr types a key's third character once");
			// With AltGr used up and caps lock released, the modifier is back to normal.
			assertEquals(KeyboardModifier.normal, keyboard.getModifier());
		});
	}

	@Test
	void specialKeysEditAtTheCaret() throws Exception {
		JTextArea text = new JTextArea();
		onEdt(() -> {
			VKeyboard keyboard = keyboard("en", "US", text);
			// After abcd the caret is at 4, and two lefts put it at 2 between b and c, so Delete
			// removes c.
			press(keyboard.getKeyPanel(), "a", "b", "c", "d", "left", "left", "Delete");
			assertEquals("abd", text.getText(), "Delete removes the one character after the caret");
			// The caret is at 2 in abd: two backspaces remove b and a, and the third, at 0,
			// changes nothing.
			press(keyboard.getKeyPanel(), "backspace", "backspace", "backspace");
			assertEquals("d", text.getText(), "Backspace removes before the caret, not past the start");
			// The caret is at 0 in d: two rights stop at 1, the end, so Delete removes nothing.
			// Space, tab, newline and x then make five characters with the caret at 5.
			press(keyboard.getKeyPanel(), "right", "right", "Delete", "space", "tab", "enter", "x");
			assertEquals("d \t\nx", text.getText(), "arrows stop at the end; the only field gets space, tab, new line");
			assertEquals(5, text.getCaretPosition());
		});
	}

	@Test
	void imeKeysSwitchBetweenTheKeyboardsOfALayout() throws Exception {
		JTextArea text = new JTextArea();
		onEdt(() -> {
			VKeyboard keyboard = keyboard("ja", "JP", text);
			// か is on Hiragana; the Katakana key switches the shown keyboard so that カ can then be
			// found.
			press(keyboard.getKeyPanel(), "か", "Katakana", "カ");
			assertEquals("かカ", text.getText());
			assertTrue(imeKey(keyboard, "Katakana").isSelected(), "the chosen mode shows selected");
			// Back on Hiragana, shift reaches っ, and the Katakana key is no longer selected.
			press(keyboard.getKeyPanel(), "Hiragana", "shift", "っ");
			assertEquals("かカっ", text.getText());
			assertFalse(imeKey(keyboard, "Katakana").isSelected());
		});
	}

	@Test
	void keysShowTheLayoutsFont() throws Exception {
		String german;
		try (InputStream in = LanguageMap.class.getResourceAsStream("config/German.xml")) {
			german = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		// Builds a layout whose font is Serif by editing the German XML text; the replace needs
		// the exact text Font="Dialog" with its leading space.
		KeyboardLayout serif = new KeyboardLayout(new ByteArrayInputStream(german.replace(" Font=\"Dialog\"", " Font=\"Serif\"").getBytes(StandardCharsets.UTF_8)));
		onEdt(() -> {
			VKeyboard keyboard = new VKeyboard(serif, 20, new JTextArea());
			// Checks a plain key and a toggle key, since both button classes are given the font.
			for (Font font : new Font[] { first(keyboard.getKeyPanel(), KeyboardButton.class).getFont(), first(keyboard.getKeyPanel(), ToggleKeyboardButton.class).getFont() }) {
				assertEquals("Serif", font.getFamily());
				assertEquals(20, font.getSize());
			}
		});
	}

	@Test
	void toggleKeysTellEachListenerOnce() throws Exception {
		List<String> heard = new ArrayList<>();
		// A shift toggle made from a key code with no character, and an IME toggle made from its
		// mode label.
		ToggleKeyboardButton shift = new ToggleKeyboardButton("Dialog", 18, KeyEvent.VK_SHIFT, KeyEvent.CHAR_UNDEFINED);
		ToggleKeyboardButton ime = new ToggleKeyboardButton("Katakana", "Dialog", 18);
		// The same two listeners go on both buttons, to check that each is told exactly once, in
		// the order added.
		for (String name : List.of("a", "b")) {
			VirtualKeyAdapter listener = new VirtualKeyAdapter() {
				@Override
				public void keyPressed(VirtualKeyEvent e) {
					heard.add(name + " pressed");
				}

				@Override
				public void keyReleased(VirtualKeyEvent e) {
					heard.add(name + " released");
				}

				@Override
				public void imeKeyActivated(ImeKeyEvent e) {
					heard.add(name + " " + e.getImeString());
				}
			};
			shift.addVirtualKeyListener(listener);
			ime.addVirtualKeyListener(listener);
		}
		onEdt(() -> {
			// The first click on shift selects it and reports pressed, the second deselects it and
			// reports released, and the IME key reports its string.
			shift.doClick(0);
			shift.doClick(0);
			ime.doClick(0);
		});
		assertEquals(List.of("a pressed", "b pressed", "a released", "b released", "a Katakana", "b Katakana"), heard);
	}
}
