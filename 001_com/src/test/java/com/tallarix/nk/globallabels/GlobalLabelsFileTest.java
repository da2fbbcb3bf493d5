/*
 * Checks the global labels CSV data held by the one shared GlobalLabelsProvider instance: reading
 * a file replaces every label and sets the current file, an edit marks the data dirty, and saving
 * writes rows back and clears the flag. Rows in the file are numbered from 1, while getters take a
 * 0-based index, so row "3" is read at index 2. Each test reads its own file first, because all
 * tests work on the same instance.
 */
package com.tallarix.nk.globallabels;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 3: load and save the global labels CSV file through GlobalLabelsProvider; the rules of its rows. */
class GlobalLabelsFileTest {

	@TempDir
	File dir;

	/**
	 * The cast is needed because readFile, saveFile, isDirty, getCurrentFile and the listener
	 * methods are used only through the file-backed type.
	 */
	private GlobalLabelsDataFile labels() {
		return (GlobalLabelsDataFile) GlobalLabelsProvider.instance().getGlobalLabelsData();
	}

	private File write(String name, String... lines) throws Exception {
		File f = new File(dir, name);
		Files.write(f.toPath(), Arrays.asList(lines));
		return f;
	}

	@Test
	void loadsEditsAndSavesTheLabelsFile() throws Exception {
		File in = write("in.csv", "1,CAM 1,Studio camera,VTR 1,Tape,SDI,Video", "3,MON 3,,SAT 3,Downlink,,");
		GlobalLabelsData data = GlobalLabelsProvider.instance().getGlobalLabelsData();

		labels().readFile(in, true);
		assertEquals("CAM 1", data.getDestLabel(0));
		assertEquals("VTR 1", data.getSrcLabel(0));
		assertEquals("SDI", data.getResourceType(0));
		assertEquals("Video", data.getResourceClass(0));
		assertEquals("SAT 3", data.getSrcLabel(2));
		// Index 1 is row 2, which the file lacks, and it reads as the empty string rather than
		// null.
		assertEquals("", data.getDestLabel(1));
		assertEquals(in, labels().getCurrentFile());

		data.setSrcLabel(1, "VTR 2");
		assertTrue(labels().isDirty());
		// A null file saves back to the current file, in.csv, as the readback below expects.
		assertTrue(labels().saveFile(null, true));
		assertFalse(labels().isDirty());

		// Row 2 is written only because it now has a source label, with its other fields empty;
		// rows with no label at all are expected to be left out of the file.
		assertEquals(List.of("1,CAM 1,Studio camera,VTR 1,Tape,SDI,Video", "2,,,VTR 2,,,", "3,MON 3,,SAT 3,Downlink,,"),
				Files.readAllLines(in.toPath()));
	}

	@Test
	void rowsPastTheResourceTablesCarryNoResourceLabels() throws Exception {
		// Index 255 (row 256) keeps its resource type, while the resource fields of index 299 (row
		// 300) are expected to be dropped on save; destination labels reach at least index 999.
		File in = write("big.csv", "256,D256,,S256,,Type 255,Class 255", "300,D300,,S300,,Type?,Class?", "1000,D1000,,,,,");
		labels().readFile(in, false);
		assertEquals("Type 255", labels().getResourceType(255));
		assertEquals("D1000", labels().getDestLabel(999));

		File out = new File(dir, "out.csv");
		labels().saveFile(out, false);
		assertEquals(List.of("256,D256,,S256,,Type 255,Class 255", "300,D300,,S300,,,", "1000,D1000,,,,,"),
				Files.readAllLines(out.toPath()));
	}

	@Test
	void loadingReplacesAllLabelsAndTellsTheListeners() throws Exception {
		// Atomic counters, so the listener lambdas can change them.
		AtomicInteger srcEvents = new AtomicInteger(), destEvents = new AtomicInteger();
		labels().readFile(write("a.csv", "5,Old dest,,Old src,,,"), false);
		labels().addSourceChangeListener(e -> srcEvents.incrementAndGet());
		labels().addDestChangeListener(e -> destEvents.incrementAndGet());

		// b.csv has only two fields per row; the test expects the missing fields to read as empty,
		// every label of a.csv to be cleared, a single source and a single destination event for
		// the whole load, and the data to be clean afterwards.
		labels().readFile(write("b.csv", "7,New dest"), false);
		assertEquals("", labels().getDestLabel(4));
		assertEquals("", labels().getSrcLabel(4));
		assertEquals("New dest", labels().getDestLabel(6));
		assertEquals("", labels().getSrcLabel(6));
		assertEquals(1, srcEvents.get());
		assertEquals(1, destEvents.get());
		assertFalse(labels().isDirty());
	}
}
