package com.tallarix.swingbean.chooser;

import java.io.File;
import java.util.Locale;

import javax.swing.filechooser.FileFilter;

/**
 * A file chooser filter that accepts directories and the files whose names
 * end with one of the given extensions, ignoring case. Unlike
 * {@link javax.swing.filechooser.FileNameExtensionFilter} it may be extended,
 * and an extension may hold dots ("tar.gz").
 */
public class ExtendedFileNameExtensionFilter extends FileFilter {

	private final String description;

	private final String[] lowerCaseSuffixes;

	/**
	 * @param description the description shown in the chooser, e.g. "NK Firmware (*.tfi)"
	 * @param extensions the extensions without the leading dot, e.g. "tfi"
	 */
	public ExtendedFileNameExtensionFilter(String description, String[] extensions) {
		if (extensions == null || extensions.length == 0)
			throw new IllegalArgumentException("Extensions must be non-null and not empty");
		this.description = description;
		this.lowerCaseSuffixes = new String[extensions.length];
		for (int i = 0; i < extensions.length; i++) {
			lowerCaseSuffixes[i] = "." + extensions[i].toLowerCase(Locale.ENGLISH);
		}
	}

	@Override
	public boolean accept(File f) {
		if (f == null)
			return false;
		if (f.isDirectory())
			return true;
		String name = f.getName().toLowerCase(Locale.ENGLISH);
		for (String suffix : lowerCaseSuffixes) {
			if (name.endsWith(suffix) && name.length() > suffix.length())
				return true;
		}
		return false;
	}

	@Override
	public String getDescription() {
		return description;
	}
}
