package com.tallarix.rice.keymaps.model;

import org.eclipse.core.commands.common.NotDefinedException;
import org.eclipse.jface.bindings.Scheme;

/**
 * A keymap of the workbench (its <code>Scheme</code>, e.g. "Default"), whose bindings can be imported.
 */
public class KeymapElement extends ModelElement {

	protected KeymapElement(KeyController controller) {
		super(controller);
	}

	KeymapElement(KeyController controller, Scheme scheme) {
		super(controller);
		setId(scheme.getId());
		try {
			setName(scheme.getName());
		} catch (NotDefinedException e) {
			setName(scheme.getId());
		}
		setModelObject(scheme);
	}
}
