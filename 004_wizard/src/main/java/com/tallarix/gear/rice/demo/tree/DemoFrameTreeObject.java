/*
 * Wraps a TestGearFrame as a tree node that keeps its connection settings and writes itself into
 * an IMemento, so that DemoFrameFactory.createElement can rebuild the frame. saveState writes one
 * "connectionSettings" child, then one "device" child per TestDevice. Each device child holds its
 * slot and name, its file when it has one, and "param" children tagged FLOAT, INTEGER or STRING.
 * getFactoryId names the factory that reads this layout back, so element names and type tags must
 * stay in step with it.
 */
package com.tallarix.gear.rice.demo.tree;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.common.connection.rice.util.ConnectionSettingsPersistable;
import com.tallarix.gear.datasafe.TestGearFrame;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.rice.demo.Activator;
import com.tallarix.gear.rice.tree.DefaultFrameWrapper;
import com.tallarix.rice.dashboardsuite.tree.IConnectableTreeObject;
import com.tallarix.rice.dashboardsuite.tree.IRemovableTreeObject;
import com.tallarix.rice.dashboardsuite.tree.IRemovableTreeObjectContanier;
import com.tallarix.rice.dashboardsuite.tree.TreeObject;
import com.tallarix.rice.dashboardsuite.util.IImageDescriptorProvider;
import com.tallarix.rice.dashboardsuite.util.TreeObjectUtils;

import java.util.Map;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IPersistableElement;

/**
 * The product tree object of a demo frame or of the frame of device
 * configuration files; saved with its connection settings and its devices'
 * values.
 */
public class DemoFrameTreeObject extends DefaultFrameWrapper implements IConnectableTreeObject, IPersistableElement,
		IRemovableTreeObject, IRemovableTreeObjectContanier, IImageDescriptorProvider {
	private final ConnectionSettings cs;

	/**
	 * @param cs the frame's connection settings
	 * @param frame the frame
	 */
	public DemoFrameTreeObject(ConnectionSettings cs, TestGearFrame frame) {
		// Passing true makes the tree first show the devices. The superclass constructor adds a
		// child for each device in slots from 1 and then follows the device table.
		super(frame, true);
		this.cs = cs;
	}

	public ConnectionSettings getConnectionSettings() {
		return cs;
	}

	public boolean isAutoDetected() {
		return false;
	}

	public ImageDescriptor getImageDescriptor(int size) {
		return Activator.getImageDescriptor("icons/openGear_16.png");
	}

	/**
	 * Saves the connection settings and, per device, its slot, name, file and
	 * parameter values.
	 */
	public void saveState(IMemento memento) {
		new ConnectionSettingsPersistable(cs).saveState(memento.createChild("connectionSettings"));
		for (Device d : getFrame().getDevices()) {
			// Devices of other classes are not saved, so they are absent after a restore;
			// createElement builds only TestDevices.
			if (!(d instanceof TestGearFrame.TestDevice))
				continue;
			TestGearFrame.TestDevice td = (TestGearFrame.TestDevice) d;
			IMemento device = memento.createChild("device");
			device.putInteger("slot", td.getSlot());
			device.putString("name", td.getName());
			// When there is no file, "file" is left out; the factory reads the missing key as null
			// and passes null on.
			if (td.getFile() != null)
				device.putString("file", td.getFile().getPath());
			for (Map.Entry<String, Object> entry : td.getValues().entrySet()) {
				IMemento param = device.createChild("param");
				param.putString("oid", entry.getKey());
				Object value = entry.getValue();
				// Float is tested before Integer, and every other type falls to STRING through
				// String.valueOf. For example, a Double 2.5 is saved as the text "2.5" and comes
				// back as a String, not a number.
				if (value instanceof Float) {
					param.putString("type", "FLOAT");
					param.putFloat("value", (Float) value);
				} else if (value instanceof Integer) {
					param.putString("type", "INTEGER");
					param.putInteger("value", (Integer) value);
				} else {
					param.putString("type", "STRING");
					param.putString("value", String.valueOf(value));
				}
			}
		}
	}

	public String getFactoryId() {
		return DemoFrameFactory.ID;
	}

	public TreeObject[] getRemoveableTreeObjects() {
		return TreeObjectUtils.getRemoveableTreeObjects(this);
	}
}
