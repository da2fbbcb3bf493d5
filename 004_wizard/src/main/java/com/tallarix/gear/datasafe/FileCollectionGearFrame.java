package com.tallarix.gear.datasafe;

import java.io.File;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * A frame collecting saved device configuration files (<code>.ogd</code>),
 * one device per file.
 * <p>
 * A device configuration file is a Java properties file holding one device:
 * the keys of one slot of a demo frame file ({@link TestGearFrame}) without
 * the slot prefix, e.g.
 * 
 * <pre>
 * name=Video Decoder
 * format=1080i59.94
 * gain=3
 * </pre>
 * 
 * <code>name</code> is the device's name (the file's name without its
 * extension when absent); every other key is a parameter by its oid.
 */
public class FileCollectionGearFrame extends TestGearFrame {

	/**
	 * Constructs an empty collection.
	 * 
	 * @param name the frame's name
	 */
	public FileCollectionGearFrame(String name) {
		super(name);
	}

	/**
	 * Reads a device configuration file into a slot.
	 * 
	 * @param slot the slot, -1 for the first free slot from 1
	 * @param file the device configuration file
	 * @throws TestGearFrame.TestFrameInitException if the file cannot be read
	 *             or the slot is taken
	 */
	public void addDevice(int slot, File file) throws TestGearFrame.TestFrameInitException {
		Properties p = load(file);
		Map<String, String> entries = new TreeMap<String, String>();
		for (String key : p.stringPropertyNames())
			entries.put(key, p.getProperty(key));
		String name = entries.remove("name");
		if (name == null)
			name = file.getName().replaceFirst("\\.[^.]*$", "");
		if (slot < 0) {
			slot = 1;
			while (getDevices().get(slot) != null)
				slot++;
		}
		if (getDevices().get(slot) != null)
			throw new TestFrameInitException("Slot " + slot + " is taken.");
		new TestDevice(slot, this, name, toValues(entries), file);
	}
}
