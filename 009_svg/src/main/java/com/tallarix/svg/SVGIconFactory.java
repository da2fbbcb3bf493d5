/*
 * Hands out one shared factory that turns a URL or stream into an SVGIcon; the extension argument
 * is never read, so every request yields an SVG icon.
 */
package com.tallarix.svg;

import com.tallarix.common.lnf.util.IIconFactory;
import com.tallarix.common.lnf.util.IconCreationException;

import java.io.InputStream;
import java.net.URL;

import javax.swing.Icon;

public class SVGIconFactory implements IIconFactory {

	private static SVGIconFactory factory = null;

	public static final String EXT = "svg"; //$NON-NLS-1$

	private SVGIconFactory() {
	}

	/**
	 * Created on the first call and reused afterwards.
	 */
	public static SVGIconFactory getDefault() {
		if (factory == null) {
			factory = new SVGIconFactory();
		}
		return factory;
	}

	@Override
	public Icon createIcon(String ext, URL url) throws IconCreationException {
		return new SVGIcon(url);
	}

	@Override
	public Icon createIcon(String ext, InputStream is) throws IconCreationException {
		return new SVGIcon(is);
	}
}
