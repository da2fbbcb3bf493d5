/*
 * Saves TestPages fixture devices to .cbd files with CBDFileWriter and reopens them as
 * NKFileDeviceImpl, checking the device info and the page bytes. The saved file is read as a zip.
 * Copies with one entry rewritten, or with the file cut short, check that info, page lists and
 * pages that cannot be read are refused. The last two tests check how a failing save is reported
 * by the Swing worker and by the plain writer.
 */
package com.tallarix.phoenix.gdpdatasupport;

import static com.tallarix.phoenix.gdpdatasupport.TestPages.bytes;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnenix.modules.tbusprotocols.GDPDeviceInfo;
import com.tallarix.nk.model.NKFileDeviceImpl;
import com.tallarix.nk.swingutils.SwingWorkerCBDFileWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 2: save a device's pages to a .cbd file and open the file again as a device. */
class CBDFileTest {

	@Test
	void savedDeviceOpensAgainWithItsPagesIntact(@TempDir Path dir) throws IOException {
		File file = dir.resolve("device.cbd").toFile();
		CBDFileWriter writer = new CBDFileWriter(TestPages.device(TestPages.HOME, TestPages.SETUP));
		// writeToFile reports success as true, and a saved fraction of 1.0 means every page of the
		// fixture device was written.
		assertTrue(writer.writeToFile(file));
		assertEquals(1.0, writer.getPercentPagesSaved());

		// Reopening reads the device info back from the file, and isSavedFile marks it as coming
		// from a file and not from a live device.
		NKFileDeviceImpl opened = new NKFileDeviceImpl(file);
		GDPDeviceInfo info = opened.getGDPDeviceInfo();
		assertEquals("TST0000001", info.getSerialNum());
		assertEquals(9807, info.getFamilyNum());
		assertEquals(2001, info.getDeviceTypeNum());
		assertEquals("Test router", info.getName());
		assertTrue(info.isSavedFile());

		GDPDeviceData data = opened.getGDPDeviceData();
		// Page 0 is loaded before the page count is read, as in the other page tests.
		assertArrayEquals(bytes(TestPages.HOME), data.getPage(0, true).getGDPBytes());
		assertEquals(2, data.getNumPages());
		assertArrayEquals(bytes(TestPages.SETUP), data.getPage(1, true).getGDPBytes());
	}

	/** @return a copy of the saved file with the XML of the entry replaced */
	private static File withEntry(File saved, String entry, String xml, File copy) throws IOException {
		// Copies every entry of the saved zip into a new zip under the same name. The named entry
		// gets the given XML as UTF-8 in place of its stored bytes. Only entry names are carried
		// over, not other entry fields.
		try (ZipFile zip = new ZipFile(saved); ZipOutputStream out = new ZipOutputStream(new FileOutputStream(copy))) {
			for (ZipEntry e : Collections.list(zip.entries())) {
				out.putNextEntry(new ZipEntry(e.getName()));
				out.write(e.getName().equals(entry) ? xml.getBytes(StandardCharsets.UTF_8) : zip.getInputStream(e).readAllBytes());
			}
		}
		return copy;
	}

	@Test
	void fileNamingAnotherClassIsRefused(@TempDir Path dir) throws IOException {
		File file = dir.resolve("device.cbd").toFile();
		assertTrue(new CBDFileWriter(TestPages.device(TestPages.HOME, TestPages.SETUP)).writeToFile(file));
		String info;
		try (ZipFile zip = new ZipFile(file)) {
			// The family number's int element is swapped for an object element that names
			// java.lang.Integer built from a string. The reopened device then gives null for its
			// info. A page list that holds only an empty ArrayList object makes loading page 0
			// throw IOException.
			info = new String(zip.getInputStream(zip.getEntry("savedDeviceInfo.xml")).readAllBytes(), StandardCharsets.UTF_8)
					.replace("<int>9807</int>", "<object class=\"java.lang.Integer\"><string>9807</string></object>");
		}

		assertNull(new NKFileDeviceImpl(withEntry(file, "savedDeviceInfo.xml", info, dir.resolve("info.cbd").toFile()))
				.getGDPDeviceInfo());
		FileDeviceData pages = new FileDeviceData(withEntry(file, "pagesInfo.xml",
				"<java><object class=\"java.util.ArrayList\"/></java>", dir.resolve("pages.cbd").toFile()), TestPages.info());
		assertThrows(IOException.class, () -> pages.loadGDPData(0));
	}

	@Test
	void truncatedFileFailsToLoad(@TempDir Path dir) throws IOException {
		File file = dir.resolve("device.cbd").toFile();
		assertTrue(new CBDFileWriter(TestPages.device(TestPages.HOME, TestPages.SETUP)).writeToFile(file));
		byte[] saved = Files.readAllBytes(file.toPath());
		File truncated = dir.resolve("truncated.cbd").toFile();
		// ISO_8859_1 maps each byte to one char, so indexOf gives the byte offset of the first
		// "1.gdp" text. The file is cut 8 bytes past that offset, and loading page 0 from it must
		// throw.
		Files.write(truncated.toPath(), Arrays.copyOf(saved, new String(saved, StandardCharsets.ISO_8859_1).indexOf("1.gdp") + 8));

		assertThrows(IOException.class, () -> new FileDeviceData(truncated, TestPages.info()).loadGDPData(0));
	}

	@Test
	void saveFailingWithAnUncheckedExceptionReportsIt(@TempDir Path dir) throws Exception {
		// The second page holds an element type with no decoder, and parsing it throws
		// IllegalArgumentException. The completion callback does nothing. run executes on the test
		// thread, so get returns at once with false, and the exception is kept for getException.
		SwingWorkerCBDFileWriter writer = new SwingWorkerCBDFileWriter(TestPages.device(TestPages.HOME, "01 41 07 00"),
				dir.resolve("bad.cbd").toFile(), e -> {
				});
		writer.run();

		assertFalse(writer.get());
		assertInstanceOf(IllegalArgumentException.class, writer.getException());
	}

	@Test
	void pageThatCannotBeLoadedFailsTheSave(@TempDir Path dir) throws IOException {
		File file = dir.resolve("failed.cbd").toFile();
		// HOME's page list names two pages but the device holds only HOME. One page loads, the
		// second cannot, and the writer leaves no file behind.
		CBDFileWriter writer = new CBDFileWriter(TestPages.device(TestPages.HOME));

		assertFalse(writer.writeToFile(file));
		assertFalse(writer.isComplete());
		assertEquals(1, writer.getPagesLoaded());
		assertFalse(file.exists());
	}
}
