package com.tallarix.gear.rice.tree;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.gear.device.Device;
import com.tallarix.rice.dashboardsuite.tree.IConnectableTreeObject;
import com.tallarix.rice.dashboardsuite.tree.IRemovableTreeObject;
import com.tallarix.rice.dashboardsuite.tree.TreeObject;
import com.tallarix.rice.dashboardsuite.tree.TreeParent;

/**
 * The product tree object of a device in a frame's slot. Removing it closes
 * the device, which leaves its frame.
 */
public class DefaultDeviceWrapper extends TreeObject implements IRemovableTreeObject {
	private final Device device;

	/**
	 * Constructs the tree object of a device.
	 * 
	 * @param parent the tree object of the device's frame
	 * @param theDevice the device
	 */
	public DefaultDeviceWrapper(TreeParent parent, Device theDevice) {
		device = theDevice;
		setParent(parent);
	}

	/**
	 * @return the wrapped device
	 */
	public Device getDevice() {
		return device;
	}

	/**
	 * @return the connection settings the device is reached by: those of its
	 *         frame's tree object, null if it has none
	 */
	public ConnectionSettings getConnectionSettings() {
		if (getParent() instanceof IConnectableTreeObject)
			return ((IConnectableTreeObject) getParent()).getConnectionSettings();
		return null;
	}

	@Override
	public String getDisplayName() {
		return "Slot " + device.getSlot() + ": " + device.getName();
	}

	@Override
	public boolean isRemoveEnabled() {
		return true;
	}

	/**
	 * Closes the device and takes it out of the tree.
	 */
	@Override
	public void close() {
		device.close();
		fireClosed(this);
	}
}
