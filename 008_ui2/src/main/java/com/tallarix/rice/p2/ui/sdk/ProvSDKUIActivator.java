package com.tallarix.rice.p2.ui.sdk;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

/**
 * Gives the installer's p2 code the bundle context in which it looks up the
 * running installation's provisioning agent.
 *
 */
public class ProvSDKUIActivator {

	/**
	 * @return the context of the bundle holding the installer, or null when it
	 *         does not run in an OSGi framework (or its bundle is not active)
	 */
	public static BundleContext getContext() {
		Bundle bundle = FrameworkUtil.getBundle(ProvSDKUIActivator.class);
		return bundle == null ? null : bundle.getBundleContext();
	}
}
