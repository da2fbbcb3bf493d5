/*
 * Checks how DemoFrameFactory builds the demo frames from files written into a temporary folder: a
 * .frame file gives one frame, a .tvc file gives a frame per line, and device files (.ogd) are
 * collected into a frame. The tests then read the results back through the tree objects' display
 * names and the frames' device tables. The last test checks that closing a device's tree object
 * also takes the device out of its frame.
 */
package com.tallarix.gear.rice.demo.tree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.gear.datasafe.FileCollectionGearFrame;
import com.tallarix.gear.datasafe.TestGearFrame;
import com.tallarix.gear.rice.tree.DefaultFrameWrapper;
import com.tallarix.rice.dashboardsuite.tree.TreeObject;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Demo frames from .frame files, device files (.ogd) collected in a frame, and
 * the frame's devices in the tree.
 */
class DemoFrameTest {

	/**
	 * JUnit gives each test a fresh temporary folder here and deletes it afterwards, so the file
	 * names can repeat between tests.
	 */
	@TempDir
	Path dir;

	/**
	 * Files.writeString writes UTF-8 and replaces any file of the same name, so one test may write
	 * the same name again.
	 */
	private File write(String name, String text) throws Exception {
		return Files.writeString(dir.resolve(name), text).toFile();
	}

	/**
	 * Sets the keys that DemoFrameFactory.getTreeObject reads. The "file" key is left out when
	 * file is null, which only FILECOLLECTION accepts; for TEST or TREEVIEW the factory throws
	 * IllegalArgumentException("No file is given.").
	 */
	private static ConnectionSettings settings(String connectionType, String name, File file) {
		ConnectionSettings cs = new ConnectionSettings("MANUAL");
		cs.setPersistentSetting("equipmentType", "opengear");
		cs.setPersistentSetting("connectionType", connectionType);
		cs.setPersistentSetting("node-name", name);
		if (file != null)
			cs.setPersistentSetting("file", file.getPath());
		return cs;
	}

	/**
	 * Keeps the children's order, so each assertion checks the slot order too and not only the set
	 * of names.
	 */
	private static List<String> labels(TreeObject[] children) {
		List<String> labels = new ArrayList<String>();
		for (TreeObject child : children)
			labels.add(child.getDisplayName());
		return labels;
	}

	@Test
	void frameFileGivesItsDevicesByTypedValues() throws Exception {
		// Slot 2 is written before slot 1, yet the children are expected in slot order, the order
		// of DeviceTable's TreeMap. The "name" lines name the devices and are expected to be left
		// out of the values.
		File file = write("studio.frame", "2.name=Embedder\n2.level=-18.5\n1.name=Decoder\n1.format=1080i\n1.gain=3\n");
		DemoFrameTreeObject frame = (DemoFrameTreeObject) new DemoFrameFactory().getTreeObject(settings("TEST", "Studio", file));

		assertEquals("Studio", frame.getDisplayName());
		assertEquals(List.of("Slot 1: Decoder", "Slot 2: Embedder"), labels(frame.getChildren()));
		Map<String, Object> values = ((TestGearFrame.TestDevice) frame.getFrame().getDevices().get(1)).getValues();
		// "1080i" is expected to stay a String and "3" to become an Integer.
		assertEquals(Map.of("format", "1080i", "gain", 3), values);
		// A decimal such as "-18.5" is expected to come back as a Float, so the expected value is
		// written as a float.
		assertEquals(-18.5f, ((TestGearFrame.TestDevice) frame.getFrame().getDevices().get(2)).getValues().get("level"));
	}

	@Test
	void treeViewFileGivesTheFramesItNames() throws Exception {
		write("a.frame", "1.name=A\n");
		write("b.frame", "2.name=B\n");
		// Covers each kind of line DemoTreeView reads: a "#" line and a blank line are skipped,
		// "a.frame" is taken relative to rack.tvc's folder, and b.frame is given by its absolute
		// path.
		File file = write("rack.tvc", "# the rack\na.frame\n\n" + dir.resolve("b.frame") + "\n");
		DemoTreeView view = (DemoTreeView) new DemoFrameFactory().getTreeObject(settings("TREEVIEW", "Rack", file));

		// The frames are named by their file names without the extension, not by the "name" lines
		// inside them.
		assertEquals(List.of("a", "b"), labels(view.getChildren()));
		assertEquals(List.of("Slot 2: B"), labels(((DefaultFrameWrapper) view.getChildren()[1]).getChildren()));
	}

	@Test
	void unreadableFramesAreRefused() throws Exception {
		DemoFrameFactory factory = new DemoFrameFactory();
		// A .frame file that does not exist reaches the caller as IllegalArgumentException,
		// because the factory wraps TestFrameInitException, while the constructors below throw it
		// unwrapped.
		assertThrows(IllegalArgumentException.class, () -> factory.getTreeObject(settings("TEST", "x", dir.resolve("none.frame").toFile())));
		assertThrows(TestGearFrame.TestFrameInitException.class, () -> new TestGearFrame("x", write("a.frame", "1.gain=3\n")), "no name");
		assertThrows(TestGearFrame.TestFrameInitException.class, () -> new TestGearFrame("x", write("b.frame", "name=Frame\n")), "no slot");
	}

	@Test
	void deviceFilesGoIntoTheNextFreeSlots() throws Exception {
		FileCollectionGearFrame frame = new FileCollectionGearFrame("Files");
		frame.addDevice(2, write("a.ogd", "name=Spare\ngain=1\n"));
		// Slot -1 is expected to take the lowest free slot. Slot 2 is already taken, so b.ogd gets
		// slot 1 and c.ogd skips to slot 3.
		frame.addDevice(-1, write("b.ogd", "level=0.5\n"));
		frame.addDevice(-1, write("c.ogd", "name=Third\n"));

		// b.ogd has no "name" line, so its device is expected to take the file's name without
		// ".ogd".
		assertEquals("b", frame.getDevices().get(1).getName(), "named by the file");
		assertEquals("Third", frame.getDevices().get(3).getName());
		assertThrows(TestGearFrame.TestFrameInitException.class, () -> frame.addDevice(2, write("d.ogd", "name=D\n")), "slot taken");
		assertThrows(TestGearFrame.TestFrameInitException.class, () -> frame.addDevice(-1, dir.resolve("none.ogd").toFile()));
	}

	@Test
	void treeFollowsTheDevicesAndRemovesThem() throws Exception {
		DemoFrameTreeObject frame = (DemoFrameTreeObject) new DemoFrameFactory().getTreeObject(settings("FILECOLLECTION", "Files", null));
		((FileCollectionGearFrame) frame.getFrame()).addDevice(-1, write("a.ogd", "name=A\n"));
		((FileCollectionGearFrame) frame.getFrame()).addDevice(-1, write("b.ogd", "name=B\n"));
		assertEquals(List.of("Slot 1: A", "Slot 2: B"), labels(frame.getChildren()));

		// The first removable tree object is expected to be slot 1's device. Closing it calls
		// Device.close, which goes through DeviceTable.remove and the frame wrapper's listener,
		// and so also drops the child.
		TreeObject[] removable = frame.getRemoveableTreeObjects();
		removable[0].close();
		assertEquals(List.of("Slot 2: B"), labels(frame.getChildren()));
		assertNull(frame.getFrame().getDevices().get(1), "the device left the frame");

		// Closing the frame object is expected to leave no device children.
		frame.close();
		assertEquals(0, frame.getChildren().length);
	}
}
