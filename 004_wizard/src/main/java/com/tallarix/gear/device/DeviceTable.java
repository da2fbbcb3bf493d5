package com.tallarix.gear.device;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The devices of a frame by slot, in slot order. Listeners are told of every
 * device put into or removed from the table.
 */
public class DeviceTable implements Iterable<Device> {

	/**
	 * Told of the devices put into and removed from a table.
	 */
	public interface Listener {
		void deviceAdded(Device device);

		void deviceRemoved(Device device);
	}

	private final SortedMap<Integer, Device> devices = new TreeMap<Integer, Device>();

	private final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();

	/**
	 * @param slot a slot
	 * @return the device in the slot, null if the slot is empty
	 */
	public synchronized Device get(int slot) {
		return devices.get(slot);
	}

	/**
	 * Puts a device into an empty slot.
	 * 
	 * @throws IllegalArgumentException if the slot is taken
	 */
	void put(int slot, Device device) {
		synchronized (this) {
			if (devices.containsKey(slot))
				throw new IllegalArgumentException("Slot " + slot + " is taken.");
			devices.put(slot, device);
		}
		for (Listener l : listeners)
			l.deviceAdded(device);
	}

	/**
	 * Removes a device from its slot; does nothing if it is not in the table.
	 */
	void remove(Device device) {
		synchronized (this) {
			if (devices.get(device.getSlot()) != device)
				return;
			devices.remove(device.getSlot());
		}
		for (Listener l : listeners)
			l.deviceRemoved(device);
	}

	/**
	 * Iterates over a copy: devices may be closed while iterating.
	 */
	public synchronized Iterator<Device> iterator() {
		return new ArrayList<Device>(devices.values()).iterator();
	}

	public void addListener(Listener listener) {
		listeners.add(listener);
	}
}
