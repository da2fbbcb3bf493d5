/*
 * Checks smart paste between pages and between devices. Pages are built from readable names
 * through the name and group helpers, and values must land only where group name, element name and
 * element class all match. Constants, the device details group and tables whose column classes
 * differ keep their own values. Device paste is checked before either device has loaded a page,
 * then for a null source and for mismatched device info.
 */
package com.tallarix.phoenix.gdpdatasupport;

import static com.tallarix.phoenix.gdpdatasupport.TestPages.bytes;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnenix.modules.tbusprotocols.GDPDeviceInfo;
import com.tallarix.nk.model.AbstractNKDevice;
import com.tallarix.nk.model.INKDevice;
import com.tallarix.nk.model.INKDevice.SmartPasteReturn;
import com.tallarix.phoenix.gdpdatasupport.gdpdataelements.GDPDataElement;
import com.tallarix.phoenix.gdpdatasupport.gdpdataelements.GDPTable;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** Smart paste: values go where group name, element name and element class match. */
class SmartPasteTest {

	/** Length and hex of a name. */
	private static String name(String name) {
		// Writes the name's length as two hex digits, then each ASCII byte as two hex digits, with
		// a trailing space so pieces can be joined. For "On" this gives 02 then 4f6e.
		StringBuilder hex = new StringBuilder(String.format("%02x", name.length()));
		for (byte b : name.getBytes(StandardCharsets.US_ASCII)) {
			hex.append(String.format("%02x", b));
		}
		return hex.append(' ').toString();
	}

	private static String group(String name, String groupEnum, String items) {
		// Wraps the items between the group's start and end markers, which carry the same enum, in
		// the layout GDPGroupsTest uses.
		return name(name) + "42 " + groupEnum + " " + items + " 00 43 " + groupEnum + " ";
	}

	private static Object value(GDPPageData page, String name) {
		return ((GDPDataElement) page.getByName(name)).getValue();
	}

	@Test
	void valuesAreCopiedWhereGroupNameElementNameAndClassMatch() {
		GDPPageData source = GDPPageData.parseByteArray(bytes(
				group("Device Details", "ff00", name("Type") + "00 04 53524300")
				+ group("Main", "0001", name("Level") + "08 10" + name("On") + "0e 01" + name("Limit") + "09 20" + name("Mode") + "08 05")
				+ group("Extra", "0003", name("Gain") + "08 33")));
		GDPPageData dest = GDPPageData.parseByteArray(bytes(
				group("Device Details", "ff00", name("Type") + "00 04 44535400")
				+ group("Main", "0001", name("Level") + "08 01" + name("On") + "08 00" + name("Limit") + "09 02")
				+ group("Other", "0002", name("Gain") + "08 44")));

		// Only Level is copied, from 16 into 1. On differs in class, Limit is a constant, and Gain
		// sits in a group of another name, so all three keep their values.
		dest.pasteFrom(source);

		assertEquals(16, value(dest, "Level"));
		assertEquals(0, value(dest, "On"));	// a UINT8 here, a BOOL there
		assertEquals(2, value(dest, "Limit"));	// constants keep their value
		assertEquals(0x44, value(dest, "Gain"));	// in another group
		assertEquals("DST", value(dest, "Type"));	// the device details group is never pasted
		assertTrue(dest.isModified());
	}

	private static final String COLUMNS = "03 " + name("#") + name("Val") + name("On");

	@Test
	void tablesAreCopiedRowByRowWhenTheirColumnClassesMatch() {
		GDPPageData source = GDPPageData.parseByteArray(bytes(group("T", "0004",
				name("Tbl") + "26 0003" + COLUMNS + "08 00 0e 00 01 01 02 00 03 01"
				+ name("Mix") + "26 0001" + COLUMNS + "08 00 0e 00 05 01"
				+ name("Rsz") + "2e 0008 0003" + COLUMNS + "08 00 0e 00 0a 01 0b 00 0c 01")));
		GDPPageData dest = GDPPageData.parseByteArray(bytes(group("T", "0004",
				name("Tbl") + "26 0002" + COLUMNS + "08 00 0e 00 09 00 09 00"
				+ name("Mix") + "26 0001" + COLUMNS + "08 00 08 00 09 00"
				+ name("Rsz") + "2e 0002 0001" + COLUMNS + "08 00 0e 00 00 00")));

		// Tbl copies up to the smaller row count. Mix is skipped because one of its column classes
		// differs.
		dest.pasteFrom(source);

		GDPTable table = (GDPTable) dest.getByName("Tbl");
		assertEquals(2, table.getNumRows());	// up to the smaller row count
		assertEquals(2, table.getElement(1, 0).getValue());
		assertEquals(Boolean.FALSE, table.getElement(1, 1).getValue());
		assertEquals(9, ((GDPTable) dest.getByName("Mix")).getElement(0, 0).getValue());	// BOOL column against UINT8
		GDPTable resized = (GDPTable) dest.getByName("Rsz");
		assertEquals(2, resized.getNumRows());	// source's 3 rows, at most its own 2
		assertEquals(11, resized.getElement(1, 0).getValue());
	}

	/**
	 * A home page whose page list names "Home" and "Setup", followed by a Main group.
	 */
	private static final String HOME = "00 45 02" + name("Home") + name("Setup") + group("Main", "0001", name("Level") + "08 c8");

	@Test
	void devicePasteLoadsThePageListsFirstAndRefusesOtherFamilies() {
		INKDevice from = TestPages.device(HOME, group("Setup", "0002", name("Gain") + "08 07"));
		INKDevice to = TestPages.device(HOME, group("Setup", "0002", name("Gain") + "08 01"));

		// Neither device has loaded a page, so the paste must load the page lists itself before
		// page 1 can be pasted.
		assertEquals(SmartPasteReturn.SUCCESS, to.pasteFrom(from, new int[] {1}));	// neither has loaded a page yet
		assertEquals(7, value(to.getGDPDeviceData().getPage(1, false), "Gain"));

		// A null source device returns DEVICE_NULL. Giving the source new device info makes the
		// two devices mismatch, and the paste is refused with DEVICE_MISMATCH.
		assertEquals(SmartPasteReturn.DEVICE_NULL, to.pasteFrom(null, null));
		((AbstractNKDevice) from).setGDPDeviceInfo(new GDPDeviceInfo("OTH0000001", 1234, 2001, "X", "X", "Other", 1, 5,
				"", "", 3, 256, (byte) 0));
		assertEquals(SmartPasteReturn.DEVICE_MISMATCH, to.pasteFrom(from, null));
	}
}
