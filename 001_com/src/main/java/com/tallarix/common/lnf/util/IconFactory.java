package com.tallarix.common.lnf.util;

import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.Icon;

/**
 * The application's icon factory: creates icons through the factories registered
 * for the file extensions (without dot), e.g. "svg".
 */
public class IconFactory implements IIconFactory {

	private static IconFactory factory = null;

	private final Map<String, IIconFactory> factories = new ConcurrentHashMap<>();

	private IconFactory() {
	}

	public static synchronized IconFactory getDefault() {
		if (factory == null) {
			factory = new IconFactory();
		}
		return factory;
	}

	/**
	 * Registers a factory for the given extension, replacing any other one.
	 * 
	 * @param ext the file extension, e.g. "svg"
	 * @param iconFactory the factory creating icons of that format
	 */
	public void registerFactory(String ext, IIconFactory iconFactory) {
		factories.put(ext, iconFactory);
	}

	/**
	 * Removes the factory for the given extension if it is the registered one.
	 * 
	 * @param ext the file extension, e.g. "svg"
	 * @param iconFactory the factory to remove
	 */
	public void unregisterFactory(String ext, IIconFactory iconFactory) {
		factories.remove(ext, iconFactory);
	}

	@Override
	public Icon createIcon(String ext, URL url) throws IconCreationException {
		return getFactory(ext).createIcon(ext, url);
	}

	@Override
	public Icon createIcon(String ext, InputStream is) throws IconCreationException {
		return getFactory(ext).createIcon(ext, is);
	}

	private IIconFactory getFactory(String ext) throws IconCreationException {
		IIconFactory iconFactory = factories.get(ext);
		if (iconFactory == null) {
			throw new IconCreationException("No icon factory for extension: " + ext); //$NON-NLS-1$
		}
		return iconFactory;
	}
}
