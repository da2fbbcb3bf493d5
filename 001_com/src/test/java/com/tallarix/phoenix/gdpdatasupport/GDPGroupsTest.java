/*
 * Checks how a GDP page sorts elements into groups. Elements between a group's start and end
 * markers belong to that group. Ungrouped ones are gathered into "No Group" with enum 0xffff,
 * listed after the named groups. Hidden groups decode but are neither sent nor re-encoded. The
 * tests also check that an edited value marks its page and device as modified, how page lists set
 * the page count, that setPage replaces a page, and which malformed pages parse fails on.
 */
package com.tallarix.phoenix.gdpdatasupport;

import static com.tallarix.phoenix.gdpdatasupport.TestPages.bytes;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallarix.phoenix.gdpdatasupport.gdpdataelements.GDPDataElement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** Groups, page lists and bad input of GDP pages. */
class GDPGroupsTest {

	/**
	 * A and C lie outside any group, and B sits inside group enum 1, named "G1" by the test below.
	 */
	private static final String UNGROUPED_A = "01 41 08 01";
	private static final String GROUP_1_WITH_B = "02 4731 42 0001 01 42 08 02 00 43 0001";
	private static final String UNGROUPED_C = "01 43 08 03";

	@Test
	void elementsOutsideGroupsGoToNoGroupAfterTheOthers() {
		// The config bytes keep page order, A then B then C, even though "No Group" is listed
		// after G1.
		GDPPageData page = GDPPageData.parseByteArray(bytes(UNGROUPED_A + GROUP_1_WITH_B + UNGROUPED_C));

		GDPGroup[] groups = page.getGdpGroups();
		assertEquals(2, groups.length);
		assertEquals("G1", groups[0].getGroupName());
		assertEquals("No Group", groups[1].getGroupName());
		assertEquals(0xffff, groups[1].getGroupEnum());
		assertEquals("B", page.getGDPGroup(1)[0].getName());
		assertEquals(2, page.getGDPGroup("No Group").length);
		assertEquals("C", page.getGDPGroup(0xffff)[1].getName());
		// An enum with no group gives an empty array, not null.
		assertEquals(0, page.getGDPGroup(7).length);
		assertEquals("G1", page.getByName("B").getGroup());
		assertArrayEquals(bytes("01 02 03"), page.getConfigByteArray());
	}

	@Test
	void hiddenGroupsAreNeitherSentNorWrittenBack() {
		// The hidden group uses enum 0xff02. Its element can still be read through getGDPGroup,
		// but the config bytes hold only B's value, and re-encoding drops the whole hidden group.
		String hidden = "03 43616c 42 ff02 01 48 08 09 00 43 ff02";
		GDPPageData page = GDPPageData.parseByteArray(bytes(hidden + GROUP_1_WITH_B));

		assertEquals(9, ((GDPDataElement) page.getGDPGroup(0xff02)[0]).getValue());
		assertArrayEquals(bytes("02"), page.getConfigByteArray());
		assertArrayEquals(bytes(GROUP_1_WITH_B), page.getGDPBytes());
	}

	@Test
	void editedValueMarksPageAndDeviceModified() {
		GDPDeviceData data = new TestPages.BytesDeviceData(TestPages.info(), TestPages.HOME, TestPages.SETUP);
		GDPPageData home = data.getPage(0, true);
		assertFalse(data.isModified());

		((GDPDataElement) home.getByName("Level")).setValue(17, true);

		assertTrue(home.isModified());
		assertTrue(data.isPageModified(0));
		assertTrue(data.isModified());
		assertArrayEquals(bytes("11 01 02 6162"), home.getConfigByteArray());
	}

	@Test
	void pageWithoutPageListIsTheOnlyPage() {
		// A page with no page list counts as one page, with the default name "Page 0".
		GDPDeviceData data = new TestPages.BytesDeviceData(TestPages.info(), GROUP_1_WITH_B);

		data.getPage(0, true);
		assertEquals(1, data.getNumPages());
		assertEquals("Page 0", data.getPageName(0));
	}

	@Test
	void pageThatCannotBeReadIsNull() {
		GDPDeviceData data = new TestPages.BytesDeviceData(TestPages.info(), TestPages.HOME);

		// HOME's page list names two pages but only HOME's bytes are supplied. The count stays 2,
		// and the missing page comes back as null.
		data.getPage(0, true);
		assertEquals(2, data.getNumPages());
		assertEquals(null, data.getPage(1, true));
	}

	@Test
	void newPageWithFewerElementsReplacesTheOldOne() {
		GDPDeviceData data = new TestPages.BytesDeviceData(TestPages.info(), "02 4731 42 0001 01 41 08 01 01 42 08 02 00 43 0001");
		data.getPage(0, true);
		GDPPageData fewer = GDPPageData.parseByteArray(bytes(GROUP_1_WITH_B));

		// setPage accepts a page with fewer elements than the one it replaces. The one-argument
		// getPage then returns that same instance.
		data.setPage(0, fewer);
		assertSame(fewer, data.getPage(0));
	}

	@ParameterizedTest(name = "{0}")
	@CsvSource(delimiter = '|', value = {
		"type with no decoder   | 01 41 07 00",
		"unsupported ranged int | 01 41 22 000000",
		"name past the end      | 05 4142",
	})
	void badPageIsRefused(String fault, String page) {
		// Each malformed page makes parsing throw IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> GDPPageData.parseByteArray(bytes(page)), fault);
	}

	@Test
	void truncatedElementIsRefused() {
		// An element cut short inside its payload only has to throw some RuntimeException.
		assertThrows(RuntimeException.class, () -> GDPPageData.parseByteArray(bytes("01 41 0c 0001")));
	}
}
