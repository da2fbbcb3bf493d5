package com.tallarix.rice.p2.ui2.tree;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.common.connection.IUpdateableConnectable;
import com.tallarix.common.connection.rice.util.ConnectionSettingsPersistable;
import com.tallarix.rice.dashboardsuite.tree.IActionProvider;
import com.tallarix.rice.dashboardsuite.tree.ICategorizedObject;
import com.tallarix.rice.dashboardsuite.tree.IConnectableTreeObject;
import com.tallarix.rice.dashboardsuite.tree.IToolTipProvider;
import com.tallarix.rice.dashboardsuite.tree.TreeObject;
import com.tallarix.rice.dashboardsuite.util.IConditionallyPersistableElement;
import com.tallarix.rice.dashboardsuite.util.IImageDescriptorProvider;
import com.tallarix.rice.p2.ui2.Activator;
import com.tallarix.rice.p2.ui2.cmd.LaunchInstaller;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.actions.CommandAction;

/**
 * An InstallableNode represents a single product that is able to be installed.
 *
 */
public class InstallableNode extends TreeObject implements IImageDescriptorProvider, IActionProvider, IConditionallyPersistableElement, ICategorizedObject, IConnectableTreeObject, IToolTipProvider, IUpdateableConnectable {
	/**
	 * True if this node is closed.
	 */
	private boolean closed = false;

	/**
	 * The action that initiates "connecting" this node.
	 */
	private CommandAction defaultAction;

	/**
	 * The connection settings used to "connect" to this node.
	 */
	private ConnectionSettings settings;

	/**
	 * Creates a new InstallableNode for a given set of connection settings.
	 *
	 * @param cs The connection settings for the new node.
	 */
	public InstallableNode(ConnectionSettings cs) {
		settings = cs;
		init();
	}

	/**
	 * Initializes this node.
	 */
	protected void init() {
		// Stops after close() so that a retry queued through asyncExec cannot rebuild an action
		// that close() has already disposed.
		if (closed) return;

		// Without a running workbench no command action is built, and the node keeps whatever
		// default action it had.
		if (!PlatformUI.isWorkbenchRunning()) return;

		// Off the UI thread, the work is queued onto the display thread and this call returns at
		// once. Until that runs, getDefaultAction() still returns the previous action, or null.
		if (Display.getCurrent() == null) {
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					init();
				}
			});
			return;
		}

		// The settings travel as UTF-8 XML text under the same parameter key that LaunchInstaller
		// reads back with loadFromXML.
		Map<String,String> map = new HashMap<String, String>();

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			ConnectionSettings.saveToXML(getConnectionSettings(), bos);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		try {
			map.put(LaunchInstaller.CMD_ID + ".param.connectionSettings", bos.toString("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// init() runs again on every settings update, so the previous action is disposed before it
		// is replaced.
		if (defaultAction != null) {
			defaultAction.dispose();
		}
		defaultAction = new CommandAction(PlatformUI.getWorkbench(), LaunchInstaller.CMD_ID, map);
	}

	/* (non-Javadoc)
	 * @see com.tallarix.rice.dashboardsuite.util.IImageDescriptorProvider#getImageDescriptor(int)
	 */
	public ImageDescriptor getImageDescriptor(int size) {
		return Activator.imageDescriptorFromPlugin(Activator.PLUGIN_ID, "icons/down_16.png");
	}

	/**
	 * Gets the display name for this node, based on the configured node name.
	 *
	 * @return The display name of this node.
	 */
	public String getDisplayName() {
		return settings.getSetting("node-name");
	}

	/* (non-Javadoc)
	 * @see com.tallarix.rice.dashboardsuite.tree.IActionProvider#getDefaultAction()
	 */
	public IAction getDefaultAction() {
		return defaultAction;
	}

	/**
	 * Gets the Factory ID for this object.
	 *
	 * @return The ID of the factory used to recreate this object.
	 */
	public String getFactoryId() {
		return "com.tallarix.rice.dashboardsuite.tree.CSTreeObjectElementFactory";
	}

	/* (non-Javadoc)
	 * @see com.tallarix.rice.dashboardsuite.util.IPersistableElement#saveState(org.eclipse.ui.IMemento)
	 */
	public void saveState(IMemento memento) {
		// Stores a reconnect flag and the settings in a child named connectionSettings.
		// getFactoryId() names the factory for this state.
		if (isPersistable()) {
			memento.putString("reconnect", "true");

			ConnectionSettingsPersistable csp = new ConnectionSettingsPersistable(settings);
			csp.saveState(memento.createChild("connectionSettings"));
		}
	}

	/* (non-Javadoc)
	 * @see com.tallarix.rice.dashboardsuite.util.IConditionallyPersistableElement#isPersistable()
	 */
	public boolean isPersistable() {
		return true;
	}

	/**
	 * Gets the category for this object.
	 *
	 * @return The category.
	 */
	public String getCategory() {
		// Falls back to equipmentType when no node-category is configured.
		if (settings.hasSetting("node-category")) {
			return settings.getSetting("node-category");
		} else {
			return settings.getSetting("equipmentType");
		}
	}

	/* (non-Javadoc)
	 * @see com.tallarix.rice.dashboardsuite.tree.TreeObject#close()
	 */
	@Override
	public void close() {
		// The flag is set first so that an init() still waiting on the display thread builds no
		// new action.
		closed = true;

		if (defaultAction != null) {
			defaultAction.dispose();
			defaultAction = null;
		}

		this.fireClosed(this);
	}

	/* (non-Javadoc)
	 * @see com.tallarix.rice.dashboardsuite.tree.TreeObject#isRemoveEnabled()
	 */
	@Override
	public boolean isRemoveEnabled() {
		return true;
	}

	/* (non-Javadoc)
	 * @see com.tallarix.rice.dashboardsuite.tree.IToolTipProvider#getToolTipText()
	 */
	public String getToolTipText() {
		StringBuffer toolTipText = new StringBuffer();

		toolTipText.append("Unknown Product\n");
		// Null or blank values show as "unknown".
		toolTipText.append("Name: " + replaceNull(settings.getSetting("node-name")) + "\n");
		toolTipText.append("Address: " + replaceNull(settings.getSetting("address")) + "\n");
		toolTipText.append("ID: " + replaceNull(settings.getSetting("node-id")) + "\n");
		toolTipText.append("Type: " + replaceNull(settings.getSetting("equipmentType")));

		return toolTipText.toString();
	}

	/**
	 * Replaces a null string with the string "unknown".
	 *
	 * @param value The value to check for a null/blank value.
	 * @return The given value, or "unknown" if the value is null/blank.
	 */
	private String replaceNull(String value) {
		if ((value == null) || (value.trim().length() == 0)) {
			return "unknown";
		} else {
			return value;
		}
	}

	/* (non-Javadoc)
	 * @see com.tallarix.rice.dashboardsuite.tree.IConnectableTreeObject#isAutoDetected()
	 */
	public boolean isAutoDetected() {
		return true;
	}

	/* (non-Javadoc)
	 * @see com.tallarix.rice.dashboardsuite.tree.IConnectableTreeObject#getConnectionSettings()
	 */
	public ConnectionSettings getConnectionSettings() {
		return settings;
	}

	/* (non-Javadoc)
	 * @see com.tallarix.common.connection.IUpdateableConnectable#updateConnectionSettings(com.tallarix.common.connection.ConnectionSettings)
	 */
	public boolean updateConnectionSettings(ConnectionSettings newSettings) {
		// init() re-encodes the new settings into the command parameter before listeners hear of
		// the change. This always reports success.
		this.settings = newSettings;

		init();

		fireChange(this);

		return true;
	}
}
