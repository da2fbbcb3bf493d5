package com.tallarix.gear.datasafe;

import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.GearFrame;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * A simulated openGear frame whose devices are read from a demo frame file
 * (<code>.frame</code>).
 * <p>
 * A demo frame file is a Java properties file (read by
 * {@link Properties#load(InputStream)}) with one group of keys per device,
 * each key prefixed by the device's slot (1 and up):
 * 
 * <pre>
 * 1.name=Video Decoder
 * 1.format=1080i59.94
 * 1.gain=3
 * 2.name=Audio Embedder
 * 2.level=-18.5
 * </pre>
 * 
 * <code>&lt;slot&gt;.name</code> is the device's name (required); every other
 * key of the slot is a parameter of the device by its oid. A value that is a
 * whole number is an INTEGER parameter, a number with a point a FLOAT
 * parameter, anything else a STRING parameter.
 */
public class TestGearFrame extends GearFrame {

	/**
	 * Thrown when a demo file cannot be read into a frame.
	 */
	public static class TestFrameInitException extends Exception {
		private static final long serialVersionUID = 1L;

		public TestFrameInitException(String message) {
			super(message);
		}
	}

	/**
	 * A device of a demo frame: a name and its parameter values.
	 */
	public static class TestDevice extends Device {
		private final String name;
		private final Map<String, Object> values;
		private final File file;

		/**
		 * Constructs the device in its slot of the frame.
		 * 
		 * @param slot the slot
		 * @param frame the frame
		 * @param name the device's name
		 * @param values the parameter values by oid (String, Integer or Float)
		 * @param file the device file it was read from, null if none
		 */
		public TestDevice(int slot, GearFrame frame, String name, Map<String, Object> values, File file) {
			super(slot, frame);
			this.name = name;
			this.values = Collections.unmodifiableMap(new LinkedHashMap<String, Object>(values));
			this.file = file;
		}

		public String getName() {
			return name;
		}

		/**
		 * @return the device file's path, else the frame's name and the slot
		 */
		public String getPrimaryIdentifier() {
			return file != null ? file.getPath() : getFrame().getName() + ":" + getSlot();
		}

		/**
		 * @return the parameter values by oid
		 */
		public Map<String, Object> getValues() {
			return values;
		}

		/**
		 * @return the device file it was read from, null if none
		 */
		public File getFile() {
			return file;
		}
	}

	private final String name;

	/**
	 * Constructs an empty frame.
	 * 
	 * @param name the frame's name
	 */
	public TestGearFrame(String name) {
		this.name = name;
	}

	/**
	 * Constructs a frame with the devices of a demo frame file.
	 * 
	 * @param name the frame's name
	 * @param file the demo frame file
	 * @throws TestFrameInitException if the file cannot be read or a device
	 *             entry is not valid
	 */
	public TestGearFrame(String name, File file) throws TestFrameInitException {
		this(name);
		Properties p = load(file);
		Map<Integer, Map<String, String>> slots = new TreeMap<Integer, Map<String, String>>();
		for (String key : p.stringPropertyNames()) {
			int dot = key.indexOf('.');
			int slot;
			try {
				slot = Integer.parseInt(key.substring(0, Math.max(dot, 0)));
			} catch (NumberFormatException e) {
				slot = 0;
			}
			if (slot < 1 || dot == key.length() - 1)
				throw new TestFrameInitException("Invalid entry " + key + " in " + file.getName() + ".");
			slots.computeIfAbsent(slot, s -> new TreeMap<String, String>()).put(key.substring(dot + 1), p.getProperty(key));
		}
		for (Map.Entry<Integer, Map<String, String>> e : slots.entrySet()) {
			Map<String, String> entries = e.getValue();
			String deviceName = entries.remove("name");
			if (deviceName == null)
				throw new TestFrameInitException("The device in slot " + e.getKey() + " has no name.");
			new TestDevice(e.getKey(), this, deviceName, toValues(entries), null);
		}
	}

	public String getName() {
		return name;
	}

	/**
	 * Reads a properties file.
	 */
	static Properties load(File file) throws TestFrameInitException {
		if (!file.isFile())
			throw new TestFrameInitException("The file " + file.getPath() + " does not exist.");
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			p.load(in);
		} catch (IOException | IllegalArgumentException e) {
			throw new TestFrameInitException("The file " + file.getPath() + " cannot be read: " + e.getMessage());
		}
		return p;
	}

	/**
	 * @return the parameter values of the entries: Integer for whole numbers,
	 *         Float for numbers with a point, else String
	 */
	static Map<String, Object> toValues(Map<String, String> entries) {
		Map<String, Object> values = new LinkedHashMap<String, Object>();
		for (Map.Entry<String, String> e : entries.entrySet()) {
			String v = e.getValue().trim();
			Object value = v;
			if (v.matches("[-+]?\\d{1,9}"))
				value = Integer.valueOf(v);
			else if (v.matches("[-+]?\\d*\\.\\d+"))
				value = Float.valueOf(v);
			values.put(e.getKey(), value);
		}
		return values;
	}
}
