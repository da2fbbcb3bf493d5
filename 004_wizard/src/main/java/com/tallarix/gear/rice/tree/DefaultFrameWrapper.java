package com.tallarix.gear.rice.tree;

import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.DeviceTable;
import com.tallarix.gear.device.GearFrame;
import com.tallarix.rice.dashboardsuite.tree.ICategorizedObject;
import com.tallarix.rice.dashboardsuite.tree.StatusTreeParent;
import com.tallarix.rice.dashboardsuite.tree.TreeObject;

/**
 * The product tree object of a frame: its children are the devices in the
 * frame's slots from 1, kept in step with the frame's device table.
 */
public class DefaultFrameWrapper extends StatusTreeParent implements FrameWrapper, ICategorizedObject {
	private final GearFrame frame;

	private final DeviceTable.Listener deviceListener = new DeviceTable.Listener() {
		public void deviceAdded(Device device) {
			if (device.getSlot() > 0)
				addChild(new DefaultDeviceWrapper(DefaultFrameWrapper.this, device));
		}

		public void deviceRemoved(Device device) {
			for (TreeObject child : getChildren())
				if (child instanceof DefaultDeviceWrapper && ((DefaultDeviceWrapper) child).getDevice() == device)
					removeChild(child);
		}
	};

	/**
	 * Constructs the tree object of a frame.
	 * 
	 * @param frame the frame
	 * @param expanded true if the tree first shows the frame's devices
	 */
	public DefaultFrameWrapper(GearFrame frame, boolean expanded) {
		super(expanded);
		this.frame = frame;
		for (Device d : frame.getDevices())
			deviceListener.deviceAdded(d);
		frame.getDevices().addListener(deviceListener);
	}

	public GearFrame getFrame() {
		return frame;
	}

	@Override
	public String getDisplayName() {
		return frame.getName();
	}

	public String getCategory() {
		return "openGear";
	}

	@Override
	public boolean isRemoveEnabled() {
		return true;
	}

	/**
	 * Closes the frame's devices and takes the frame out of the tree.
	 */
	@Override
	public void close() {
		frame.closeAllDevices();
		fireClosed(this);
	}
}
