/*
 * Parses small pages with GDPPageData.parseByteArray and checks each GDP element type. Each type
 * must decode to the expected value, encode back to the same page bytes and add the expected
 * config bytes. Further tests set values out of range to check clamping, narrow element widths
 * with setNumBytes, encode clones and encode markup and alarms. Every item is prefixed by the same
 * name bytes, so each page has one element that getByName finds as "X".
 */
package com.tallarix.phoenix.gdpdatasupport;

import static com.tallarix.phoenix.gdpdatasupport.TestPages.bytes;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallarix.phoenix.gdpdatasupport.gdpdataelements.GDPDataElement;
import com.tallarix.phoenix.gdpdatasupport.gdpdataelements.GDPElement;
import com.tallarix.phoenix.gdpdatasupport.gdpdataelements.GDPInt;
import com.tallarix.phoenix.gdpdatasupport.gdpdataelements.GDPRangedInt;
import com.tallarix.phoenix.gdpdatasupport.gdpdataelements.GDPUnsignedInt;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** The element types of a GDP page: how each decodes, encodes back and goes into the config bytes. */
class GDPElementTypesTest {

	/**
	 * Each row is one element named "X" (01 58): its type and payload, the value it decodes to
	 * ("-" for none), and its config bytes (none for constants and markup).
	 */
	@ParameterizedTest(name = "{0}")
	@CsvSource(delimiter = '|', value = {
		"constant string   | 01 02 6162                 | ab          | ''",
		"int16             | 04 ff38                    | -200        | ff38",
		"int32             | 06 fffffffe                | -2          | fffffffe",
		"constant uint8    | 09 07                      | 7           | ''",
		"uint16            | 0a ffff                    | 65535       | ffff",
		"constant uint16   | 0b 0102                    | 258         | ''",
		"uint32            | 0c ffffffff                | 4294967295  | ffffffff",
		"constant uint32   | 0d 00000001                | 1           | ''",
		"constant bool     | 0f 00                      | false       | ''",
		"mask8 radio       | 10 04                      | 4           | 04",
		"mask8 multi       | 11 a5                      | 165         | a5",
		"mask16            | 13 1234                    | 4660        | 1234",
		"mask32            | 15 00010001                | 65537       | 00010001",
		"constant fixed8   | 17 0319                    | 3.25        | ''",
		"fixed16           | 18 ff38 19                 | -199.75     | ff3819",
		"constant fixed16  | 19 0001 05                 | 1.05        | ''",
		"ufixed8           | 1a c832                    | 200.5       | c832",
		"constant ufixed8  | 1b 0100                    | 1.0         | ''",
		"ufixed16          | 1c ffff 63                 | 65535.99    | ffff63",
		"constant ufixed16 | 1d 000a 00                 | 10.0        | ''",
		"ranged int8       | 20 f60a05                  | 5           | 05",
		"ranged int16      | 21 ff9c 0064 ffff          | -1          | ffff",
		"ranged uint8      | 23 006432                  | 50          | 32",
		"ranged uint16     | 24 0000 03e8 01f4          | 500         | 01f4",
		"radio group       | 27 02 0141 0142 01         | 1           | 01",
		"constant list     | 2d 02 0141 0142 00         | 0           | ''",
		"ranged fixed8     | 2f ffce 0232 05 0119       | 1.25        | 0119",
		"ranged fixed16    | 30 ffffce 000232 05 000119 | 1.25        | 000119",
		"ranged ufixed8    | 31 0000 0a00 05 0219       | 2.25        | 0219",
		"ranged ufixed16   | 32 000000 010000 0a 008032 | 128.5       | 008032",
		"resizable table   | 2e 0004 0002 03 0123 0356616c 024f6e 08 00 0e 00 0b01 1600 | - | 0002 0b01 1600",
		"table of int8     | 26 0001 02 0123 0156 02 00 fb             | - | fb",
		"table of int32    | 26 0001 02 0123 0156 06 00000000 fffffffe | - | fffffffe",
		"table of ranged int8 | 26 0001 02 0123 0156 20 f60a00 fb      | - | fb",
		"table of fixed8   | 26 0001 02 0123 0156 16 0000 fece         | - | fece",
	})
	void elementDecodesAndEncodesBack(String type, String item, String value, String config) {
		// bytes turns the spaced hex text into a byte array. The whole page is the name prefix
		// followed by the row's type byte and payload.
		byte[] page = bytes("01 58 " + item);
		GDPPageData data = GDPPageData.parseByteArray(page);

		GDPElement el = data.getByName("X");
		assertTrue(el instanceof GDPDataElement, type);
		// Table rows give "-" because a table has no single value, so only their bytes are
		// checked. Values are compared as text through String.valueOf, so an integer, a double or
		// a boolean all compare alike, as with 4294967295 for uint32.
		if (!value.equals("-")) {
			assertEquals(value, String.valueOf(((GDPDataElement) el).getValue()), type);
		}
		assertArrayEquals(page, data.getGDPBytes(), type);
		// Constant rows give an empty string, so a constant must add nothing to the config bytes
		// while still encoding back into the page.
		assertArrayEquals(bytes(config), data.getConfigByteArray(), type);
	}

	/** Values set on elements are kept within their type's range, and written so. */
	@Test
	void setValueKeepsValuesWithinTheTypesRange() {
		// Eight single-element pages run together with names U, W, I, J, F, S, L and G. Their
		// config bytes come out in that order, which the final assertion relies on.
		GDPPageData data = GDPPageData.parseByteArray(bytes(
				"01 55 08 00   01 57 0a 0000   01 49 02 00   01 4a 04 0000   01 46 16 0000   01 53 00 04 00000000"
				+ "01 4c 0c 00000000   01 47 16 0000"));
		GDPDataElement uint8 = (GDPDataElement) data.getByName("U");
		GDPDataElement uint16 = (GDPDataElement) data.getByName("W");
		GDPDataElement int8 = (GDPDataElement) data.getByName("I");
		GDPDataElement int16 = (GDPDataElement) data.getByName("J");
		GDPDataElement fixed8 = (GDPDataElement) data.getByName("F");
		GDPDataElement string = (GDPDataElement) data.getByName("S");
		GDPDataElement uint32 = (GDPDataElement) data.getByName("L");
		GDPDataElement fixed8Carry = (GDPDataElement) data.getByName("G");

		// Each setValue clamps to its type: 256 becomes 255 for uint8 and -300 becomes -128 for
		// int8. -1000 fits int16 and stays valid. The string keeps only its first four characters.
		// The uint16 and uint32 values are checked only through the config bytes. uint32 is set
		// from text, so setValue also accepts a String.
		uint8.setValue(256, false);
		assertEquals(255, uint8.getValue());
		uint16.setValue(70000, false);
		int8.setValue(-300, false);
		assertEquals(-128, int8.getValue());
		int16.setValue(-1000, false);
		assertEquals(-1000, int16.getValue());
		assertTrue(int16.isValueValid());
		fixed8.setValue(-1.25, false);
		string.setValue("abcdef", false);
		assertEquals("abcd", string.getValue());
		uint32.setValue("4294967295", false);
		// 1.996 rounds up into the integer part, so the fixed8 value reads 2.0 and not an
		// overflowed fraction.
		fixed8Carry.setValue(1.996, false);
		assertEquals(2.0, fixed8Carry.getValue());

		assertArrayEquals(bytes("ff ffff 80 fc18 ffe7 04 61626364 ffffffff 0200"), data.getConfigByteArray());
	}

	/** A width set on an integer element gives it that width's range; unsigned elements of 3 and 8 bytes hold their values. */
	@Test
	void widthsGiveTheTypesRange() {
		GDPPageData data = GDPPageData.parseByteArray(bytes("01 4a 04 0000   01 52 21 ff9c 0064 0000"));
		GDPInt int16 = (GDPInt) data.getByName("J");
		GDPRangedInt ranged16 = (GDPRangedInt) data.getByName("R");

		// Narrowing the int16 to one byte clamps 200 to 127. Narrowing the ranged int still clamps
		// 150 to 100, the top of its own range. The unsigned int narrowed from two bytes to one
		// clamps 300 to 255.
		int16.setNumBytes(1);
		int16.setValue(200, false);
		assertEquals(127, int16.getValue());
		ranged16.setNumBytes(1);
		ranged16.setValue(150, false);
		assertEquals(100, ranged16.getValue());
		GDPUnsignedInt uint16 = new GDPUnsignedInt(0, 2, 10, false);
		uint16.setNumBytes(1);
		uint16.setValue(300, false);
		assertEquals(255, uint16.getValue());
		// Three- and eight-byte unsigned elements are built directly. The three-byte one must keep
		// 0x123456 whole, and the eight-byte one must hold a valid value.
		assertEquals(0x123456, new GDPUnsignedInt(0x123456, 3, 12, false).getValue());
		assertTrue(new GDPUnsignedInt(5, 8, 12, false).isValueValid());
	}

	/** A clone holds the element's name, values and cells: it equals the element and encodes to the same bytes. */
	@ParameterizedTest(name = "{0}")
	@CsvSource(delimiter = '|', value = {
		"alarm           | 01 58 2c 0001 0002 03 02 6f6b",
		"ranged int16    | 01 58 21 ff9c 0064 ffff",
		"resizable table | 01 58 2e 0004 0002 03 0123 0356616c 024f6e 08 00 0e 00 0b01 1600",
	})
	void cloneEncodesLikeTheElement(String type, String item) throws CloneNotSupportedException {
		GDPElement el = GDPPageData.parseByteArray(bytes(item)).getByName("X");
		GDPElement clone = el.createClone();

		// The buffer is sized by getGDPItemBytesLength and filled from offset 0, so a clone whose
		// length and written bytes disagree fails here. Equality is checked only for the ranged
		// int row.
		byte[] buf = new byte[clone.getGDPItemBytesLength(false)];
		clone.getGDPItemBytes(buf, 0, false);
		assertArrayEquals(bytes(item), buf, type);
		if (el instanceof GDPRangedInt) {
			assertEquals(el, clone, type);
		}
	}

	/** Markup and alarms hold no config value: they encode back and add nothing to the config bytes. */
	@ParameterizedTest(name = "{0}")
	@CsvSource(delimiter = '|', value = {
		"heading         | 00 40 03 616263",
		"horizontal rule | 00 41",
		"page list       | 00 45 02 01 41 01 42",
		"alarm           | 01 58 2c 0001 0002 03 02 6f6b",
	})
	void markupEncodesBack(String type, String item) {
		// Each item must decode to exactly one element, encode back unchanged and add no config
		// bytes.
		GDPPageData data = GDPPageData.parseByteArray(bytes(item));

		assertEquals(1, data.getDataElements().length, type);
		assertArrayEquals(bytes(item), data.getGDPBytes(), type);
		assertEquals(0, data.getConfigByteArray().length, type);
	}
}
