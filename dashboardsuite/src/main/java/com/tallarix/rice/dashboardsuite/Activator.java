package com.tallarix.rice.dashboardsuite;

import org.eclipse.core.runtime.Status;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator of the DashBoard bundle; it holds the product tree manager.
 *
 */
public class Activator extends AbstractUIPlugin {
	public static final String PLUGIN_ID = "com.tallarix.rice.dashboardsuite";

	private static Activator plugin;

	private ProductTreeManager productTreeManager;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	/**
	 * @return the shared instance
	 */
	public static Activator getDefault() {
		return plugin;
	}

	/**
	 * @return the manager of the product tree
	 */
	public ProductTreeManager getProductTreeManager() {
		if (productTreeManager == null)
			productTreeManager = new ProductTreeManager();
		return productTreeManager;
	}

	/**
	 * @param path the path of an image in this bundle
	 * @return the image descriptor, null if it is not found
	 */
	public static ImageDescriptor getImageDescriptor(String path) {
		return imageDescriptorFromPlugin(PLUGIN_ID, path);
	}

	/**
	 * Logs an error to the platform log.
	 *
	 * @param message what went wrong
	 * @param e the cause, may be null
	 */
	static void logError(String message, Throwable e) {
		plugin.getLog().log(Status.error(message, e));
	}
}
