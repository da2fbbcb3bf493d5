/*
 * Tests LanguageMap, which maps locale strings to keyboard layouts. The tests cover loading the
 * bundled layouts and any extra files from a config folder, choosing a layout for a language and
 * country, and the main method writing each layout to an XML file. Layouts are compared through
 * their serialized XML or through equals, never by identity.
 */
package de.t68.utils.keyboard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import org.jdom2.output.XMLOutputter;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LanguageMapTest {

	/**
	 * Serializes the layout's JDOM element so two layouts can be compared as strings, and a
	 * difference in any key or attribute shows in the failure message.
	 */
	private static String xml(KeyboardLayout layout) {
		return new XMLOutputter().outputString(layout.getAsElement());
	}

	/** Runs in surefire's working directory, target/run, where main writes. */
	@Test
	void mainWritesEveryLayoutOutAsItIsReadBack() throws Exception {
		LanguageMap.main(new String[0]);
		// One layout can sit under several locales, as es-AR shows, so the set checks each
		// distinct layout once.
		Set<KeyboardLayout> layouts = new HashSet<>(LanguageMap.getInstance().values());
		for (KeyboardLayout layout : layouts) {
			try (InputStream in = new FileInputStream(new File(layout.name + ".xml"))) {
				// Reading the written file back must give the same XML as the layout in memory, so
				// nothing is lost in writing.
				assertEquals(xml(layout), xml(new KeyboardLayout(in)), layout.name);
			}
		}
	}

	@Test
	void loadsTheNineteenLayoutsUnderTheirLocales() throws Exception {
		LanguageMap map = LanguageMap.getInstance();
		Set<String> names = new HashSet<>();
		for (KeyboardLayout layout : map.values()) {
			names.add(layout.name + ".xml");
			// get(0) is the first keyboard of a layout, and it must have five rows.
			assertEquals(5, layout.get(0).size(), layout.name + ": five rows of keys");
		}
		// The layouts' file names must match CONFIGNAMES exactly, with none missing and none
		// extra.
		assertEquals(Set.of(LanguageMap.CONFIGNAMES), names);
		assertEquals("International English", map.get("international").name);
		// Japanese keeps two keyboards in one layout instead of two layouts.
		assertEquals(2, map.get("ja-JP").size(), "Hiragana and Katakana");
		assertEquals("Spanish-HispanicAmerica", map.get("es-AR").name, "countries add locales");
	}

	@Test
	void choosesTheLayoutForALocale() {
		LanguageMap map = LanguageMap.getInstance();
		assertEquals("Spanish", map.getKeyboardLayoutForLocale("es", "ES").name);
		assertEquals("Spanish-HispanicAmerica", map.getKeyboardLayoutForLocale("es", "CL").name);
		assertEquals("German", map.getKeyboardLayoutForLocale("de", "CH").name, "the language without the country");
		assertEquals("International English", map.getKeyboardLayoutForLocale("eo", "").name, "else the international one");
		KeyboardLayout thai = map.getKeyboardLayoutForLocale("th", "TH");
		assertNotSame(map.get("th"), thai, "a copy for each keyboard");
		assertEquals(map.get("th"), thai);
	}

	@Test
	void readsLayoutsAddedInTheConfigFolder(@TempDir Path folder) throws Exception {
		try (InputStream in = LanguageMap.class.getResourceAsStream("config/German.xml")) {
			String german = new String(in.readAllBytes(), "UTF-8");
			// Copies the bundled German layout under new locales: gsw in a file with the
			// -keyboard.xml ending and xx in notes.xml, which must be skipped.
			Files.writeString(folder.resolve("Swiss-keyboard.xml"), german.replace("LocaleString=\"de\"", "LocaleString=\"gsw\""));
			Files.writeString(folder.resolve("notes.xml"), german.replace("LocaleString=\"de\"", "LocaleString=\"xx\""));
		}
		// The constructor takes the extra folder, and the bundled layouts still load beside it, as
		// the de check proves.
		LanguageMap map = new LanguageMap(folder.toString());
		assertEquals("German", map.get("gsw").name);
		assertTrue(map.containsKey("de") && !map.containsKey("xx"), "only *-keyboard.xml files, beside the 19");
	}
}
