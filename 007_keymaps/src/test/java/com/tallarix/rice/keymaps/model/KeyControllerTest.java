/*
 * Tests how KeyController reads keymap XML into JFace bindings and lists the bindings of the
 * schemes in its keymap model. Each test gets a new controller initialised against a
 * TestWorkbench, which supplies the contexts and schemes the assertions name. The reading tests
 * pass XML text through a StringReader, so no file is needed.
 */
package com.tallarix.rice.keymaps.model;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.io.StringReader;

import org.eclipse.jface.bindings.Binding;
import org.eclipse.jface.bindings.keys.KeySequence;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class KeyControllerTest {
	private KeyController controller;

	@BeforeEach
	void setUp() throws Exception {
		// A new controller per test keeps bindings loaded in one test out of the next.
		controller = new KeyController();
		controller.init(new TestWorkbench(), null);
	}

	@Test
	void readsKeymapFile() throws Exception {
		// The first binding has no context attribute, so the assertions below expect the window
		// context, the default scheme and a USER binding. Its lower-case "Ctrl+W" must also equal
		// CTRL+W once parsed.
		Binding[] bindings = controller.loadBindingsFromReader(new StringReader("<keymap>"
				+ "<binding command='test.close' trigger='Ctrl+W'/>"
				+ "<binding command='test.save' trigger='CTRL+X CTRL+S' context='org.eclipse.ui.contexts.dialogAndWindow'/>"
				+ "</keymap>"));
		assertEquals(2, bindings.length);
		assertEquals("test.close", bindings[0].getParameterizedCommand().getId());
		assertEquals(KeySequence.getInstance("CTRL+W"), bindings[0].getTriggerSequence());
		assertEquals(TestWorkbench.WINDOW, bindings[0].getContextId());
		assertEquals(TestWorkbench.DEFAULT, bindings[0].getSchemeId());
		assertEquals(Binding.USER, bindings[0].getType());
		assertEquals(KeySequence.getInstance("CTRL+X CTRL+S"), bindings[1].getTriggerSequence());
		assertEquals(TestWorkbench.DIALOG_AND_WINDOW, bindings[1].getContextId());
	}

	@Test
	void refusesFilesItCannotRead() {
		// Each input differs from a valid keymap in one respect: it is plain text, has the wrong
		// root element, an unknown command, an unknown context, an unknown key name, or no
		// trigger.
		String[] files = { "Ctrl+W test.close", "<bindings><binding command='test.close' trigger='CTRL+W'/></bindings>",
				"<keymap><binding command='test.missing' trigger='CTRL+W'/></keymap>",
				"<keymap><binding command='test.close' trigger='CTRL+W' context='test.missing'/></keymap>",
				"<keymap><binding command='test.close' trigger='CTRL+NOKEY'/></keymap>",
				"<keymap><binding command='test.close'/></keymap>" };
		for (String file : files) {
			// The file text is the assertion message, so a failure shows which input was accepted.
			assertThrows(IOException.class, () -> controller.loadBindingsFromReader(new StringReader(file)), file);
		}
	}

	@Test
	void keymapsAreTheSchemesWithTheirInheritedBindings() throws Exception {
		assertEquals("Default", controller.getKeymapModel().getKeymaps().get(0).getName());
		KeymapElement emacs = controller.getKeymapModel().getKeymaps().get(1);
		assertEquals("Emacs", emacs.getName());
		Binding[] bindings = KeyController.loadBindingsFromKeymap(emacs);
		String[] triggers = new String[bindings.length];
		for (int i = 0; i < bindings.length; i++) {
			triggers[i] = bindings[i].getTriggerSequence().toString();
		}
		// Sorting makes the check independent of the order in which the inherited and own bindings
		// come back.
		java.util.Arrays.sort(triggers);
		assertArrayEquals(new String[] { "CTRL+H", "CTRL+O", "CTRL+S", "CTRL+X CTRL+S" }, triggers);
	}
}
