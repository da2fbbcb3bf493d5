/*
 * Loads a ConnectionSettings object from the XML file named by the first argument, wraps it in a
 * CSWebConfigElement and prints the element's getters one labelled line each. Control runs
 * straight through main: the input stream is closed before the element is built, and an
 * IOException from opening or reading the file ends the program.
 */
package examples;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.httpconfig.core.CSWebConfigElement;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 005_core: reads connection settings saved as XML, builds a web configuration element
 * from them and prints its URLs and flags.
 * <p>
 * Argument: the connection settings file.
 */
public class WebConfigExample {

	public static void main(String[] args) throws IOException {
		ConnectionSettings settings;
		// Try-with-resources closes the stream whether loading succeeds or throws; without an
		// argument, args[0] throws ArrayIndexOutOfBoundsException before any file is opened.
		try (InputStream in = new FileInputStream(args[0])) {
			settings = ConnectionSettings.loadFromXML(in);
		}
		// Every line printed below comes from this element, so it holds only what the loaded
		// settings supplied.
		CSWebConfigElement element = new CSWebConfigElement(settings);

		System.out.println("display name:      " + element.getDisplayName());
		System.out.println("primary id:        " + element.getPrimaryIdentifier());
		System.out.println("base URL:          " + element.getBaseURL());
		System.out.println("config URL:        " + element.getConfigURL());
		System.out.println("icon URL:          " + element.getIconURL());
		System.out.println("index URL:         " + element.getIndexURL());
		System.out.println("update interval:   " + element.getUpdateInterval() + " ms");
		System.out.println("status:            " + element.getStatusLevel() + " " + element.getStatusMessage());
		System.out.println("tool tip:          " + element.getToolTip());
		System.out.println("web configurable:  " + element.isWebConfigurable());
		System.out.println("web-generic:       " + element.isWebConfigElement());
		System.out.println("use current user:  " + element.isUseCurrentUser());
		System.out.println("remove enabled:    " + element.isRemoveEnabled());
		System.out.println("top level:         " + element.isTopLevel());
	}
}
