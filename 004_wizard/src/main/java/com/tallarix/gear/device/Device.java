package com.tallarix.gear.device;

/**
 * A device (a card) in a slot of a frame. A device registers itself in its
 * frame's device table when it is made, and leaves it when it is closed.
 */
public abstract class Device {
	private final int slot;
	private final GearFrame frame;

	/**
	 * Constructs the device and puts it into its frame's slot.
	 * 
	 * @param slot the slot of the device in the frame
	 * @param frame the frame holding the device
	 * @throws IllegalArgumentException if the slot is taken
	 */
	protected Device(int slot, GearFrame frame) {
		this.slot = slot;
		this.frame = frame;
		frame.getDevices().put(slot, this);
	}

	/**
	 * @return the slot of this device in its frame
	 */
	public int getSlot() {
		return slot;
	}

	/**
	 * @return the frame holding this device
	 */
	public GearFrame getFrame() {
		return frame;
	}

	/**
	 * @return the name of the device
	 */
	public abstract String getName();

	/**
	 * @return what identifies the device among all devices (e.g. address and
	 *         port of its connection)
	 */
	public abstract String getPrimaryIdentifier();

	/**
	 * Closes the device and takes it out of its frame.
	 */
	public void close() {
		frame.getDevices().remove(this);
	}
}
