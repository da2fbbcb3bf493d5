/*
 * Builds the list of keymap elements from the schemes a binding manager defines, sorts it by name
 * and reports the new list, with the one it replaces, as a property change.
 */
package com.tallarix.rice.keymaps.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.eclipse.jface.bindings.BindingManager;
import org.eclipse.jface.bindings.Scheme;

/**
 * The keymaps of the workbench; selecting one asks for its bindings to be imported.
 */
public class KeymapModel extends CommonModel {
	private static final String PROP_KEYMAPS = "keymapModel.keymaps"; //$NON-NLS-1$

	/**
	 * Empty rather than null before init, so getKeymaps can be iterated at once.
	 */
	private List<KeymapElement> keymaps = Collections.emptyList();

	KeymapModel(KeyController controller) {
		super(controller);
	}

	void init(BindingManager manager) {
		List<KeymapElement> old = keymaps;
		keymaps = new ArrayList<KeymapElement>();
		for (Scheme scheme : manager.getDefinedSchemes()) {
			KeymapElement keymap = new KeymapElement(controller, scheme);
			keymap.setParent(this);
			keymaps.add(keymap);
		}
		// Case is ignored, so "default" sorts before "Emacs", though plain String order would put
		// "Emacs" first.
		keymaps.sort(Comparator.comparing(KeymapElement::getName, String.CASE_INSENSITIVE_ORDER));
		fire(PROP_KEYMAPS, old, keymaps);
	}

	public List<KeymapElement> getKeymaps() {
		return keymaps;
	}
}
