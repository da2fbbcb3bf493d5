package com.tallarix.gear.rice.demo.tree;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.common.connection.rice.util.ConnectionSettingsPersistable;
import com.tallarix.gear.datasafe.FileCollectionGearFrame;
import com.tallarix.gear.datasafe.TestGearFrame;
import com.tallarix.rice.dashboardsuite.tree.ICSTreeObjectFactory;
import com.tallarix.rice.dashboardsuite.tree.TreeObject;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.ui.IElementFactory;
import org.eclipse.ui.IMemento;

/**
 * Makes the openGear demo products of the demo wizard's connection types:
 * TEST (a demo frame read from a .frame file), FILECOLLECTION (the frame of
 * device configuration files) and TREEVIEW (the frames of a tree view
 * configuration file); and restores the demo frames with their saved devices.
 */
public class DemoFrameFactory implements ICSTreeObjectFactory, IElementFactory {
	public static final String ID = "com.tallarix.gear.rice.demo.tree.DemoFrameFactory";

	/**
	 * {@inheritDoc}
	 * 
	 * @throws IllegalArgumentException if the settings' file cannot be read
	 */
	public TreeObject getTreeObject(ConnectionSettings cs) {
		String type = cs.getSetting("connectionType");
		String name = cs.getSetting("node-name");
		try {
			if ("FILECOLLECTION".equals(type))
				return new DemoFrameTreeObject(cs, new FileCollectionGearFrame(name));
			if (cs.getSetting("file") == null)
				throw new IllegalArgumentException("No file is given.");
			File file = new File(cs.getSetting("file"));
			if ("TREEVIEW".equals(type))
				return new DemoTreeView(cs, file);
			return new DemoFrameTreeObject(cs, new TestGearFrame(name, file));
		} catch (TestGearFrame.TestFrameInitException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	/**
	 * Restores a demo frame saved by {@link DemoFrameTreeObject#saveState(IMemento)}
	 * with its devices and their values as saved.
	 */
	public IAdaptable createElement(IMemento memento) {
		ConnectionSettingsPersistable csp = new ConnectionSettingsPersistable();
		ConnectionSettings cs = csp.restoreState(memento.getChild("connectionSettings"));
		if (cs == null)
			return null;
		String name = cs.getSetting("node-name");
		TestGearFrame frame = "FILECOLLECTION".equals(cs.getSetting("connectionType")) ? new FileCollectionGearFrame(name)
				: new TestGearFrame(name);
		for (IMemento device : memento.getChildren("device")) {
			Map<String, Object> values = new LinkedHashMap<String, Object>();
			for (IMemento param : device.getChildren("param")) {
				switch (param.getString("type")) {
				case "STRING":
					values.put(param.getString("oid"), param.getString("value"));
					break;
				case "INTEGER":
					values.put(param.getString("oid"), param.getInteger("value"));
					break;
				case "FLOAT":
					values.put(param.getString("oid"), param.getFloat("value"));
					break;
				}
			}
			String file = device.getString("file");
			new TestGearFrame.TestDevice(device.getInteger("slot"), frame, device.getString("name"), values,
					file == null ? null : new File(file));
		}
		return new DemoFrameTreeObject(cs, frame);
	}
}
