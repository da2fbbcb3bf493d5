package com.tallarix.common.connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Describes one connection (a frame, an IPS, a file, an update site...) as
 * key/value settings. Persistent settings are the ones remembered between
 * sessions; temporary settings (e.g. "valid") only live at runtime.
 * {@link #getSetting(String)} sees both kinds, a temporary setting hiding a
 * persistent one of the same key.
 */
public class ConnectionSettings {

	private static final String XML_ROOT = "connectionSettings";
	private static final String XML_LOOKUP_TYPE = "lookupType";
	private static final String XML_SETTING = "setting";
	private static final String XML_KEY = "key";
	private static final String XML_VALUE = "value";
	private static final String XML_TEMPORARY = "temporary";

	/**
	 * How the settings were found, e.g. "MANUAL".
	 */
	private final String lookupType;

	private final Map<String, String> persistentSettings = new LinkedHashMap<String, String>();

	private final Map<String, String> temporarySettings = new LinkedHashMap<String, String>();

	/**
	 * Creates empty settings.
	 * 
	 * @param lookupType how the connection was found, e.g. "MANUAL"
	 */
	public ConnectionSettings(String lookupType) {
		this.lookupType = lookupType;
	}

	/**
	 * @return how the connection was found, e.g. "MANUAL"
	 */
	public String getLookupType() {
		return lookupType;
	}

	/**
	 * Sets a setting that is saved with the connection.
	 * 
	 * @param key the key
	 * @param value the value, null removes the setting
	 */
	public void setPersistentSetting(String key, String value) {
		if (value == null)
			persistentSettings.remove(key);
		else
			persistentSettings.put(key, value);
	}

	/**
	 * Sets a setting that only lives while the program runs.
	 * 
	 * @param key the key
	 * @param value the value, null removes the setting
	 */
	public void setTemporarySetting(String key, String value) {
		if (value == null)
			temporarySettings.remove(key);
		else
			temporarySettings.put(key, value);
	}

	/**
	 * @param key the key
	 * @return the temporary or else the persistent value of the key, null when absent
	 */
	public String getSetting(String key) {
		String value = temporarySettings.get(key);
		if (value == null)
			value = persistentSettings.get(key);
		return value;
	}

	/**
	 * @param key the key
	 * @return true if a temporary or persistent setting of that key exists
	 */
	public boolean hasSetting(String key) {
		return temporarySettings.containsKey(key) || persistentSettings.containsKey(key);
	}

	/**
	 * @return a copy of the persistent settings, in the order they were set
	 */
	public Map<String, String> getPersistentSettings() {
		return new LinkedHashMap<String, String>(persistentSettings);
	}

	/**
	 * Writes the settings, persistent and temporary, as an XML document.
	 * 
	 * @param settings the settings
	 * @param out the stream, left open
	 * @throws IOException if writing fails
	 */
	public static void saveToXML(ConnectionSettings settings, OutputStream out) throws IOException {
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = doc.createElement(XML_ROOT);
			if (settings.lookupType != null)
				root.setAttribute(XML_LOOKUP_TYPE, settings.lookupType);
			doc.appendChild(root);
			appendSettings(doc, root, settings.persistentSettings, false);
			appendSettings(doc, root, settings.temporarySettings, true);
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.transform(new DOMSource(doc), new StreamResult(out));
			out.flush();
		} catch (ParserConfigurationException e) {
			throw new IOException(e);
		} catch (TransformerException e) {
			throw new IOException(e);
		}
	}

	private static void appendSettings(Document doc, Element root, Map<String, String> settings, boolean temporary) {
		for (Map.Entry<String, String> entry : settings.entrySet()) {
			Element setting = doc.createElement(XML_SETTING);
			setting.setAttribute(XML_KEY, entry.getKey());
			setting.setAttribute(XML_VALUE, entry.getValue());
			if (temporary)
				setting.setAttribute(XML_TEMPORARY, "true");
			root.appendChild(setting);
		}
	}

	/**
	 * Reads settings written by {@link #saveToXML(ConnectionSettings, OutputStream)}.
	 * 
	 * @param in the stream
	 * @return the settings
	 * @throws IOException if the stream can't be read
	 */
	public static ConnectionSettings loadFromXML(InputStream in) throws IOException {
		Document doc;
		try {
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
		} catch (ParserConfigurationException e) {
			throw new IOException(e);
		} catch (SAXException e) {
			throw new IOException(e);
		}
		Element root = doc.getDocumentElement();
		ConnectionSettings settings = new ConnectionSettings(root.hasAttribute(XML_LOOKUP_TYPE) ? root.getAttribute(XML_LOOKUP_TYPE) : null);
		NodeList list = root.getElementsByTagName(XML_SETTING);
		for (int i = 0; i < list.getLength(); i++) {
			Element setting = (Element) list.item(i);
			if (Boolean.parseBoolean(setting.getAttribute(XML_TEMPORARY)))
				settings.setTemporarySetting(setting.getAttribute(XML_KEY), setting.getAttribute(XML_VALUE));
			else
				settings.setPersistentSetting(setting.getAttribute(XML_KEY), setting.getAttribute(XML_VALUE));
		}
		return settings;
	}
}
