package com.tallarix.rice.dashboardsuite;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.common.connection.IUpdateableConnectable;
import com.tallarix.common.connection.rice.util.ConnectionSettingsPersistable;
import com.tallarix.rice.dashboardsuite.tree.CSTreeObjectElementFactory;
import com.tallarix.rice.dashboardsuite.tree.IConnectableTreeObject;
import com.tallarix.rice.dashboardsuite.tree.TreeObject;
import com.tallarix.rice.dashboardsuite.util.IConditionallyPersistableElement;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.ui.IMemento;
import org.eclipse.ui.XMLMemento;
import org.junit.jupiter.api.Test;

/**
 * The product tree manager: products made by the factory registered for
 * their equipment and connection types, one product per node-id, and the tree
 * saved and restored through the products' element factories.
 */
class ProductTreeManagerTest {

	/**
	 * A product like the installable nodes of the software installer: saved
	 * with its connection settings for the CSTreeObjectElementFactory.
	 */
	static class Product extends TreeObject implements IConnectableTreeObject, IUpdateableConnectable, IConditionallyPersistableElement {
		ConnectionSettings cs;
		final String madeBy;

		Product(ConnectionSettings cs, String madeBy) {
			this.cs = cs;
			this.madeBy = madeBy;
		}

		public String getDisplayName() {
			return cs.getSetting("node-name");
		}

		public boolean isAutoDetected() {
			return false;
		}

		public ConnectionSettings getConnectionSettings() {
			return cs;
		}

		public boolean updateConnectionSettings(ConnectionSettings newSettings) {
			cs = newSettings;
			fireChange(this);
			return true;
		}

		public String getFactoryId() {
			return CSTreeObjectElementFactory.ID;
		}

		public void saveState(IMemento memento) {
			memento.putString("reconnect", "true");
			new ConnectionSettingsPersistable(cs).saveState(memento.createChild("connectionSettings"));
		}

		public boolean isPersistable() {
			return !"true".equals(cs.getSetting("temporary"));
		}
	}

	private static ConnectionSettings settings(String equipmentType, String connectionType, String nodeId) {
		ConnectionSettings cs = new ConnectionSettings("MANUAL");
		cs.setPersistentSetting("equipmentType", equipmentType);
		cs.setPersistentSetting("connectionType", connectionType);
		cs.setPersistentSetting("node-id", nodeId);
		cs.setPersistentSetting("node-name", nodeId);
		return cs;
	}

	private static ProductTreeManager newManager() {
		ProductTreeManager manager = new Activator().getProductTreeManager();
		manager.addFactory("opengear", null, cs -> new Product(cs, "opengear"));
		manager.addFactory("opengear", "FILECOLLECTION", cs -> new Product(cs, "opengear files"));
		manager.addFactory("software", null, cs -> new Product(cs, "software"));
		return manager;
	}

	@Test
	void productsAreMadeByTheFactoryOfTheirEquipmentAndConnectionType() {
		ProductTreeManager manager = newManager();
		List<Object> changes = new ArrayList<Object>();
		manager.addPropertyChangeListener(e -> changes.add(e.getNewValue()));

		assertTrue(manager.addProduct(settings("opengear", "TEST", "frame-1")));
		TreeObject files = manager.addProduct(settings("opengear", "FILECOLLECTION", "opengear.devicefiles.misc"), true);
		assertTrue(manager.addProduct(settings("software", "HTTP", "repo-1")));
		assertFalse(manager.addProduct(settings("unknown-camera", "TCP", "cam-1")));

		TreeObject[] products = manager.getProductTreeRoot().getChildren();
		assertEquals(3, products.length);
		assertEquals("opengear", ((Product) products[0]).madeBy);
		assertEquals("opengear files", ((Product) files).madeBy);
		assertEquals("software", ((Product) products[2]).madeBy);
		assertSame(manager.getProductTreeRoot(), files.getParent());
		assertEquals(3, changes.size());
	}

	@Test
	void aNodeIdIsInTheTreeOnce() {
		ProductTreeManager manager = newManager();
		TreeObject files = manager.addProduct(settings("opengear", "FILECOLLECTION", "opengear.devicefiles.misc"), true);

		ConnectionSettings again = settings("opengear", "FILECOLLECTION", "opengear.devicefiles.misc");
		assertFalse(manager.addProduct(again));
		assertSame(files, manager.addProduct(again, true));
		assertSame(again, ((Product) files).getConnectionSettings());
		assertEquals(1, manager.getProductTreeRoot().getChildren().length);

		files.close();
		assertEquals(0, manager.getProductTreeRoot().getChildren().length);
		assertNull(files.getParent());
	}

	@Test
	void treeIsSavedAndRestoredThroughElementFactories() throws Exception {
		ProductTreeManager manager = newManager();
		manager.addProduct(settings("opengear", "TEST", "frame-1"));
		manager.addProduct(settings("software", "HTTP", "repo-1"));
		ConnectionSettings forget = settings("opengear", "TEST", "frame-2");
		forget.setPersistentSetting("rememberConnection", "false");
		manager.addProduct(forget);
		ConnectionSettings temporary = settings("software", "HTTP", "repo-2");
		temporary.setPersistentSetting("temporary", "true");
		manager.addProduct(temporary);

		XMLMemento saved = XMLMemento.createWriteRoot("productTree");
		manager.saveState(saved);
		StringWriter xml = new StringWriter();
		saved.save(xml);

		ProductTreeManager restored = newManager();
		restored.restoreState(XMLMemento.createReadRoot(new StringReader(xml.toString())),
				id -> CSTreeObjectElementFactory.ID.equals(id) ? new CSTreeObjectElementFactory() : null);

		TreeObject[] products = restored.getProductTreeRoot().getChildren();
		String[] names = new String[products.length];
		for (int i = 0; i < products.length; i++)
			names[i] = products[i].getDisplayName();
		assertArrayEquals(new String[] { "frame-1", "repo-1" }, names);
		assertEquals("software", ((Product) products[1]).madeBy);
		assertEquals("HTTP", ((Product) products[1]).getConnectionSettings().getSetting("connectionType"));
	}
}
