/*
 * Registers the shared SVG factory under the "svg" extension, and unregisters that same instance
 * on deactivate.
 */
package com.tallarix.svg;

import com.tallarix.common.lnf.util.IconFactory;

public class SVGService {

	public SVGService() {
		super();
	}

	public void activate() {
		IconFactory.getDefault().registerFactory(SVGIconFactory.EXT, SVGIconFactory.getDefault());
	}

	public void deactivate() {
		IconFactory.getDefault().unregisterFactory(SVGIconFactory.EXT, SVGIconFactory.getDefault());
	}
}
