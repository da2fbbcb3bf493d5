package com.tallarix.gear.device;

/**
 * A frame holding devices in its slots. Slot 0 is the frame's own device (its
 * controller or server) when it has one; the cards are in the slots from 1.
 */
public abstract class GearFrame {
	private final DeviceTable devices = new DeviceTable();

	/**
	 * @return the devices of the frame by slot
	 */
	public DeviceTable getDevices() {
		return devices;
	}

	/**
	 * @return the name of the frame
	 */
	public abstract String getName();

	/**
	 * Closes the devices in the frame's slots from 1; the frame's own device in
	 * slot 0 stays with the frame.
	 */
	public void closeAllDevices() {
		for (Device d : devices)
			if (d.getSlot() != 0)
				d.close();
	}
}
