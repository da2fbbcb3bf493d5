package com.tallarix.phoenix.gdpdatasupport;

import java.io.File;
import java.util.ArrayList;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter that shows folders and the files whose extension is one of
 * those added, ignoring case; its description is shown with the extensions.
 */
public class ExampleFileFilter extends FileFilter {

	private ArrayList<String> extensions = new ArrayList<String>();
	private String description;

	@Override
	public boolean accept(File f) {
		if (f == null) return false;
		if (f.isDirectory()) return true;
		String name = f.getName();
		int dot = name.lastIndexOf('.');
		if (dot < 0 || dot == name.length() - 1) return false;
		return extensions.contains(name.substring(dot + 1).toLowerCase());
	}

	/**
	 * Adds an extension (without the dot) that the filter accepts.
	 */
	public void addExtension(String extension) {
		extensions.add(extension.toLowerCase());
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public String getDescription() {
		StringBuilder text = new StringBuilder(description == null ? "" : description);
		text.append(" (");
		for (int i = 0; i < extensions.size(); i++) {
			if (i > 0) text.append(", ");
			text.append("*.").append(extensions.get(i));
		}
		return text.append(")").toString();
	}
}
