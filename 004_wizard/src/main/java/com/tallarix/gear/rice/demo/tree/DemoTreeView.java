package com.tallarix.gear.rice.demo.tree;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.common.connection.rice.util.ConnectionSettingsPersistable;
import com.tallarix.gear.datasafe.TestGearFrame;
import com.tallarix.gear.rice.tree.DefaultFrameWrapper;
import com.tallarix.rice.dashboardsuite.tree.CSTreeObjectElementFactory;
import com.tallarix.rice.dashboardsuite.tree.ICategorizedObject;
import com.tallarix.rice.dashboardsuite.tree.IConnectableTreeObject;
import com.tallarix.rice.dashboardsuite.tree.IRemovableTreeObject;
import com.tallarix.rice.dashboardsuite.tree.StatusTreeParent;
import com.tallarix.rice.dashboardsuite.tree.TreeObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.eclipse.ui.IMemento;
import org.eclipse.ui.IPersistableElement;

/**
 * The demo frames of a tree view configuration file (<code>.tvc</code>).
 * <p>
 * A tree view configuration file is a UTF-8 text file naming one demo frame
 * file (<code>.frame</code>, see {@link TestGearFrame}) per line, relative to
 * the folder of the tree view configuration file unless absolute; blank lines
 * and lines starting with <code>#</code> are skipped. Each frame is named by
 * its file's name without the extension. The frames are read from their files
 * again at every start.
 */
public class DemoTreeView extends StatusTreeParent implements IConnectableTreeObject, IPersistableElement,
		IRemovableTreeObject, ICategorizedObject {
	private final ConnectionSettings cs;

	/**
	 * Reads the frames of a tree view configuration file.
	 * 
	 * @param cs the connection settings
	 * @param file the tree view configuration file
	 * @throws TestGearFrame.TestFrameInitException if a file cannot be read
	 */
	public DemoTreeView(ConnectionSettings cs, File file) throws TestGearFrame.TestFrameInitException {
		super(true);
		this.cs = cs;
		if (!file.isFile())
			throw new TestGearFrame.TestFrameInitException("The file " + file.getPath() + " does not exist.");
		try {
			for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#"))
					continue;
				File frameFile = new File(line).isAbsolute() ? new File(line) : new File(file.getAbsoluteFile().getParentFile(), line);
				String name = frameFile.getName().replaceFirst("\\.[^.]*$", "");
				addChild(new DefaultFrameWrapper(new TestGearFrame(name, frameFile), false));
			}
		} catch (IOException e) {
			throw new TestGearFrame.TestFrameInitException("The file " + file.getPath() + " cannot be read: " + e.getMessage());
		}
	}

	@Override
	public String getDisplayName() {
		return cs.getSetting("node-name");
	}

	public ConnectionSettings getConnectionSettings() {
		return cs;
	}

	public boolean isAutoDetected() {
		return false;
	}

	public String getCategory() {
		return "openGear";
	}

	@Override
	public boolean isRemoveEnabled() {
		return true;
	}

	/**
	 * Closes the devices of every frame and takes the tree view out of the
	 * tree.
	 */
	@Override
	public void close() {
		for (TreeObject child : getChildren())
			((DefaultFrameWrapper) child).getFrame().closeAllDevices();
		fireClosed(this);
	}

	/**
	 * Saved with its connection settings, to be read again from its file.
	 */
	public void saveState(IMemento memento) {
		memento.putString("reconnect", "true");
		new ConnectionSettingsPersistable(cs).saveState(memento.createChild("connectionSettings"));
	}

	public String getFactoryId() {
		return CSTreeObjectElementFactory.ID;
	}
}
