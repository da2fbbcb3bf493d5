/*
 * Decodes the two TestPages fixture pages through a BytesDeviceData, reads named element values,
 * group sizes and page names, then encodes the pages back and builds their config bytes. Page 0 is
 * loaded before the page count is read. Re-encoding must give exactly the fixture bytes.
 */
package com.tallarix.phoenix.gdpdatasupport;

import static com.tallarix.phoenix.gdpdatasupport.TestPages.bytes;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.tallarix.phoenix.gdpdatasupport.gdpdataelements.GDPDataElement;

import org.junit.jupiter.api.Test;

/** Job 1: decode a device's GDP pages into elements and groups, encode them back, build the config bytes. */
class DecodeEncodePagesTest {

	@Test
	void decodesPagesAndEncodesThemBackToTheSameBytes() {
		GDPDeviceData data = new TestPages.BytesDeviceData(TestPages.info(), TestPages.HOME, TestPages.SETUP);

		GDPPageData home = data.getPage(0, true);
		assertEquals(2, data.getNumPages());
		GDPPageData setup = data.getPage(1, true);
		assertArrayEquals(new String[] {"Home", "Setup"}, data.getPageNames());

		assertEquals(200, ((GDPDataElement) home.getByName("Level")).getValue());
		assertEquals(3, home.getGDPGroup("Main").length);
		assertEquals(-5, ((GDPDataElement) setup.getByName("Gain")).getValue());
		assertEquals(-2.5, ((GDPDataElement) setup.getByName("Trim")).getValue());

		assertArrayEquals(bytes(TestPages.HOME), home.getGDPBytes());
		assertArrayEquals(bytes(TestPages.SETUP), setup.getGDPBytes());
		// Config bytes hold only the element values in page order, without names or structure, so
		// they are much shorter than the page bytes.
		assertArrayEquals(bytes("c8 01 02 6162"), home.getConfigByteArray());
		assertArrayEquals(bytes("fb fece 01 0b01 1600"), setup.getConfigByteArray());
	}
}
