/*
 * Checks how CSWebConfigElement turns connection settings into URLs, a refresh interval, status
 * texts and flags, and what it gives when a setting is missing, blank or unusable.
 */
package com.tallarix.httpconfig.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallarix.common.connection.ConnectionSettings;

import java.net.URL;

import org.junit.jupiter.api.Test;

class CSWebConfigElementTest {

	/**
	 * The arguments must come in key and value pairs. With an odd count, keysAndValues[i + 1] runs
	 * past the end of the array.
	 */
	private static ConnectionSettings settings(String... keysAndValues) {
		ConnectionSettings cs = new ConnectionSettings("MANUAL");
		for (int i = 0; i < keysAndValues.length; i += 2) {
			cs.setPersistentSetting(keysAndValues[i], keysAndValues[i + 1]);
		}
		return cs;
	}

	@Test
	void urlsAndFlagsComeFromTheConnectionSettings() throws Exception {
		CSWebConfigElement element = new CSWebConfigElement(settings(
				"equipmentType", "web-generic", "node-name", "Router 1", "node-id", "10.0.0.5",
				"base-url", "http://10.0.0.5/app", "config-url", "config.html",
				"node-image-url", "/img/node.png", "index-url", "https://help.example/index.html",
				"refresh-interval", "2500", "status-level", IWebConfigElement.STATUS_STRING_WARN,
				"status-message", "fan slow", "tool-tip", "Router in rack 3",
				"urm-required", "true", "remove-enabled", "true", "is-child", "true"));

		assertEquals(new URL("http://10.0.0.5/app/config.html"), element.getConfigURL());
		// A path that starts with "/" is expected to resolve against the host's root, so "/app" is
		// dropped.
		assertEquals(new URL("http://10.0.0.5/img/node.png"), element.getIconURL());
		assertEquals(new URL("https://help.example/index.html"), element.getIndexURL());
		assertEquals(2500, element.getUpdateInterval());
		// The status level is expected to come back as the text "WARN".
		assertEquals("WARN", element.getStatusLevel());
		assertEquals("fan slow", element.getStatusMessage());
		assertEquals("Router in rack 3", element.getToolTip());
		assertEquals("Router 1", element.getDisplayName());
		assertEquals("10.0.0.5", element.getPrimaryIdentifier());
		assertTrue(element.isWebConfigurable());
		assertTrue(element.isWebConfigElement());
		assertTrue(element.isUseCurrentUser());
		assertTrue(element.isRemoveEnabled());
		// With "is-child" set to true the element is not top level; in the defaults test the key
		// is absent and isTopLevel is true.
		assertFalse(element.isTopLevel());
	}

	@Test
	void relativeUrlsResolveAgainstTheBaseUrl() throws Exception {
		CSWebConfigElement element = new CSWebConfigElement(settings("base-url", "http://h/app/"));
		// A base that already ends in "/" is expected to give "app/config.html" with no doubled
		// slash.
		assertEquals(new URL("http://h/app/config.html"), CSWebConfigElement.toURL(element, "config.html"), "no second slash");
		// An absolute address needs no element to resolve against, so a null element is accepted.
		assertEquals(new URL("http://h/"), CSWebConfigElement.toURL(null, "http://h/"), "absolute without element");
		assertNull(CSWebConfigElement.toURL(element, null));
	}

	@Test
	void urlsThatCannotBeMadeAreNull() {
		// Each way a URL cannot be made, whether no base, a base with no scheme like "h/app", or
		// no config-url, is expected to give null and not an exception.
		assertNull(new CSWebConfigElement(settings("config-url", "config.html")).getConfigURL(), "no base url");
		assertNull(new CSWebConfigElement(settings("base-url", "h/app", "config-url", "config.html")).getConfigURL(),
				"base url without scheme");
		assertNull(new CSWebConfigElement(settings("base-url", "http://h/")).getConfigURL(), "no config url");
	}

	@Test
	void missingOrUnusableSettingsGiveTheDefaults() {
		// "node-id" is given as blanks only, and getPrimaryIdentifier is expected to treat that
		// the same as no value and return null.
		CSWebConfigElement empty = new CSWebConfigElement(settings("node-id", "  "));
		assertEquals(IWebConfigElement.DEFAULT_UPDATE_INTERVAL, empty.getUpdateInterval());
		assertNull(empty.getPrimaryIdentifier());
		assertFalse(empty.isWebConfigurable());
		assertFalse(empty.isWebConfigElement());
		assertFalse(empty.isUseCurrentUser());
		assertFalse(empty.isRemoveEnabled());
		assertTrue(empty.isTopLevel());
		// Zero, a negative number and text that is not a number all fall back to
		// DEFAULT_UPDATE_INTERVAL. The interval is passed as the assertion message, so a failure
		// shows which input failed.
		for (String interval : new String[] { "0", "-5", "soon" }) {
			assertEquals(IWebConfigElement.DEFAULT_UPDATE_INTERVAL,
					new CSWebConfigElement(settings("refresh-interval", interval)).getUpdateInterval(), interval);
		}
	}
}
