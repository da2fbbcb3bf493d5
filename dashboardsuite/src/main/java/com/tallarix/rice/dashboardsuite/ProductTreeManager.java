package com.tallarix.rice.dashboardsuite;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.common.connection.IUpdateableConnectable;
import com.tallarix.rice.dashboardsuite.tree.ICSTreeObjectFactory;
import com.tallarix.rice.dashboardsuite.tree.IConnectableTreeObject;
import com.tallarix.rice.dashboardsuite.tree.TreeObject;
import com.tallarix.rice.dashboardsuite.tree.TreeParent;
import com.tallarix.rice.dashboardsuite.util.IConditionallyPersistableElement;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.Adapters;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.ui.IElementFactory;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IPersistableElement;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.WorkbenchException;
import org.eclipse.ui.XMLMemento;

/**
 * Holds the product tree: the products the user added (cameras, frames, files,
 * installable software...). A product is added from its connection settings by
 * the tree-object factory that a plug-in registered for the settings'
 * equipmentType and connectionType through the extension point
 * {@value #FACTORY_EXTENSION_POINT}. The tree is saved at exit through the
 * products' {@link IPersistableElement}s and restored at start through their
 * element factories.
 *
 */
public class ProductTreeManager {
	private static final String FACTORY_EXTENSION_POINT = Activator.PLUGIN_ID + ".treeObjectFactories";

	/**
	 * The property of the change events sent to listeners.
	 */
	private static final String PROP_TREE = "productTree";

	private static final String TAG_PRODUCT = "product";

	private static final String TAG_FACTORY_ID = "factoryID";

	private final ListenerList<IPropertyChangeListener> listeners = new ListenerList<IPropertyChangeListener>();

	private final TreeParent root = new TreeParent() {
		@Override
		public String getDisplayName() {
			return "Products";
		}

		@Override
		protected void fireChange(TreeObject object) {
			PropertyChangeEvent event = new PropertyChangeEvent(ProductTreeManager.this, PROP_TREE, null, object);
			for (IPropertyChangeListener l : listeners)
				l.propertyChange(event);
		}
	};

	/**
	 * The registered factories, read from the extension registry when first
	 * needed.
	 */
	private List<FactoryEntry> factories;

	/**
	 * @return the root of the product tree; its children are the products
	 */
	public TreeParent getProductTreeRoot() {
		return root;
	}

	/**
	 * Adds a product to the tree, unless a product of the same node-id is
	 * already there.
	 *
	 * @param cs the connection settings of the product
	 * @return true if a product was added
	 */
	public boolean addProduct(ConnectionSettings cs) {
		return addProduct(cs, false) != null;
	}

	/**
	 * Adds a product to the tree. If a product of the same node-id is already
	 * in the tree, its settings are updated when it can take them and it is
	 * returned if <code>returnExisting</code>, otherwise nothing is added.
	 *
	 * @param cs the connection settings of the product
	 * @param returnExisting true to get the product already in the tree
	 * @return the product's tree object, null if none was added or found
	 */
	public TreeObject addProduct(ConnectionSettings cs, boolean returnExisting) {
		TreeObject existing = findProduct(cs.getSetting("node-id"));
		if (existing != null) {
			if (existing instanceof IUpdateableConnectable && existing instanceof IConnectableTreeObject
					&& ((IConnectableTreeObject) existing).getConnectionSettings() != cs)
				((IUpdateableConnectable) existing).updateConnectionSettings(cs);
			return returnExisting ? existing : null;
		}
		TreeObject to = createTreeObject(cs);
		if (to != null)
			root.addChild(to);
		return to;
	}

	/**
	 * Makes the tree object of a product, without adding it, by the factory
	 * registered for the settings' equipmentType and connectionType.
	 *
	 * @param cs the connection settings of the product
	 * @return the tree object, null if no factory handles the settings
	 */
	public TreeObject createTreeObject(ConnectionSettings cs) {
		ICSTreeObjectFactory factory = getFactory(cs.getSetting("equipmentType"), cs.getSetting("connectionType"));
		if (factory == null) {
			Activator.logError("No product tree factory for equipmentType " + cs.getSetting("equipmentType")
					+ ", connectionType " + cs.getSetting("connectionType"), null);
			return null;
		}
		return factory.getTreeObject(cs);
	}

	/**
	 * @param nodeId a node-id
	 * @return the product in the tree whose settings have this node-id, null if
	 *         none
	 */
	private TreeObject findProduct(String nodeId) {
		if (nodeId == null)
			return null;
		for (TreeObject to : root.getChildren()) {
			if (to instanceof IConnectableTreeObject) {
				ConnectionSettings cs = ((IConnectableTreeObject) to).getConnectionSettings();
				if (cs != null && nodeId.equals(cs.getSetting("node-id")))
					return to;
			}
		}
		return null;
	}

	/**
	 * Chooses the factory registered for both types, else the one registered
	 * for the equipment type without a connection type.
	 */
	private ICSTreeObjectFactory getFactory(String equipmentType, String connectionType) {
		if (factories == null)
			factories = readFactories();
		FactoryEntry any = null;
		for (FactoryEntry entry : factories) {
			if (!entry.equipmentType.equals(equipmentType))
				continue;
			if (entry.connectionType == null) {
				if (any == null)
					any = entry;
			} else if (entry.connectionType.equals(connectionType)) {
				return entry.getFactory();
			}
		}
		return any == null ? null : any.getFactory();
	}

	private static List<FactoryEntry> readFactories() {
		List<FactoryEntry> list = new ArrayList<FactoryEntry>();
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		if (registry != null) {
			for (IConfigurationElement element : registry.getConfigurationElementsFor(FACTORY_EXTENSION_POINT)) {
				String equipmentType = element.getAttribute("equipmentType");
				if (equipmentType != null)
					list.add(new FactoryEntry(equipmentType, element.getAttribute("connectionType"), element));
			}
		}
		return list;
	}

	/**
	 * @param listener told of every change in the product tree, on the thread
	 *            that made the change
	 */
	public void addPropertyChangeListener(IPropertyChangeListener listener) {
		listeners.add(listener);
	}

	/**
	 * @param listener the listener to remove
	 */
	public void removePropertyChangeListener(IPropertyChangeListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Saves every product that can be saved: one <code>product</code> child
	 * per product, holding its factory id and its own state. Products that
	 * are not to be remembered (rememberConnection "false", or
	 * {@link IConditionallyPersistableElement#isPersistable()} false) are left
	 * out.
	 *
	 * @param memento where to save
	 */
	private void saveState(IMemento memento) {
		for (TreeObject to : root.getChildren()) {
			IPersistableElement pe = Adapters.adapt(to, IPersistableElement.class);
			if (pe == null || pe.getFactoryId() == null)
				continue;
			if (pe instanceof IConditionallyPersistableElement && !((IConditionallyPersistableElement) pe).isPersistable())
				continue;
			if (to instanceof IConnectableTreeObject) {
				ConnectionSettings cs = ((IConnectableTreeObject) to).getConnectionSettings();
				if (cs != null && "false".equals(cs.getSetting("rememberConnection")))
					continue;
			}
			IMemento child = memento.createChild(TAG_PRODUCT);
			child.putString(TAG_FACTORY_ID, pe.getFactoryId());
			try {
				pe.saveState(child);
			} catch (RuntimeException e) {
				Activator.logError("Unable to save " + to.getDisplayName(), e);
			}
		}
	}

	/**
	 * Restores the products saved by {@link #saveState(IMemento)} through the
	 * workbench's element factories.
	 *
	 * @param memento what was saved
	 */
	private void restoreState(IMemento memento) {
		for (IMemento child : memento.getChildren(TAG_PRODUCT)) {
			String id = child.getString(TAG_FACTORY_ID);
			IElementFactory factory = id == null ? null : PlatformUI.getWorkbench().getElementFactory(id);
			if (factory == null) {
				Activator.logError("No element factory " + id + " to restore a product", null);
				continue;
			}
			try {
				IAdaptable element = factory.createElement(child);
				TreeObject to = element == null ? null : Adapters.adapt(element, TreeObject.class);
				if (to != null)
					root.addChild(to);
			} catch (RuntimeException e) {
				Activator.logError("Unable to restore a product of " + id, e);
			}
		}
	}

	/**
	 * Saves the product tree to a file.
	 *
	 * @param file the file
	 * @throws IOException if it cannot be written
	 */
	public void save(File file) throws IOException {
		XMLMemento memento = XMLMemento.createWriteRoot("productTree");
		saveState(memento);
		try (Writer writer = new FileWriter(file, java.nio.charset.StandardCharsets.UTF_8)) {
			memento.save(writer);
		}
	}

	/**
	 * Restores the product tree from a file saved by {@link #save(File)}; does
	 * nothing if the file does not exist.
	 *
	 * @param file the file
	 * @throws IOException if it cannot be read or parsed
	 */
	public void restore(File file) throws IOException {
		if (!file.isFile())
			return;
		try (Reader reader = new FileReader(file, java.nio.charset.StandardCharsets.UTF_8)) {
			restoreState(XMLMemento.createReadRoot(reader));
		} catch (WorkbenchException e) {
			throw new IOException(e);
		}
	}

	/**
	 * A factory registered for an equipment type and an optional connection
	 * type; made from its configuration element when first used.
	 */
	private static class FactoryEntry {
		final String equipmentType;
		final String connectionType;
		final IConfigurationElement element;
		ICSTreeObjectFactory factory;

		FactoryEntry(String equipmentType, String connectionType, IConfigurationElement element) {
			this.equipmentType = equipmentType;
			this.connectionType = connectionType;
			this.element = element;
		}

		ICSTreeObjectFactory getFactory() {
			if (factory == null) {
				try {
					factory = (ICSTreeObjectFactory) element.createExecutableExtension("class");
				} catch (CoreException | ClassCastException e) {
					Activator.logError("Unable to create the product tree factory of " + element.getContributor().getName(), e);
				}
			}
			return factory;
		}
	}
}
