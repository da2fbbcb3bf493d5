package com.tallarix.rice.dashboardsuite.util;

import org.eclipse.jface.resource.ImageDescriptor;

/**
 * A tree object with its own icon in the product tree.
 *
 */
public interface IImageDescriptorProvider {

	/**
	 * @param size the wanted size in pixels (16 in the product tree)
	 * @return the icon, null for none
	 */
	ImageDescriptor getImageDescriptor(int size);
}
