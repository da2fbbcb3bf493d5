package com.tallarix.gear.rice.demo;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * The activator of the openGear demo frame plug-in.
 */
public class Activator extends AbstractUIPlugin {
	private static final String PLUGIN_ID = "com.tallarix.gear.rice.demo";

	/**
	 * @param path the path of an image in this plug-in
	 * @return the image descriptor, null if it is not found
	 */
	public static ImageDescriptor getImageDescriptor(String path) {
		return imageDescriptorFromPlugin(PLUGIN_ID, path);
	}
}
