package com.tallarix.rice.dashboardsuite.tree;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.common.connection.rice.util.ConnectionSettingsPersistable;
import com.tallarix.rice.dashboardsuite.Activator;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.ui.IElementFactory;
import org.eclipse.ui.IMemento;

/**
 * Restores a product saved with its connection settings: a memento with
 * <code>reconnect="true"</code> and a <code>connectionSettings</code> child.
 * The tree object is made again by the factory registered for the settings'
 * equipmentType and connectionType.
 *
 */
public class CSTreeObjectElementFactory implements IElementFactory {
	public static final String ID = "com.tallarix.rice.dashboardsuite.tree.CSTreeObjectElementFactory";

	/**
	 * {@inheritDoc}
	 */
	public IAdaptable createElement(IMemento memento) {
		IMemento settings = memento.getChild("connectionSettings");
		if (!"true".equals(memento.getString("reconnect")) || settings == null)
			return null;
		ConnectionSettingsPersistable csp = new ConnectionSettingsPersistable();
		csp.restoreState(settings);
		ConnectionSettings cs = csp.getConnectionSettings();
		return cs == null ? null : Activator.getDefault().getProductTreeManager().createTreeObject(cs);
	}
}
