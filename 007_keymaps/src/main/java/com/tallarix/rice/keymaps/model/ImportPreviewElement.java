package com.tallarix.rice.keymaps.model;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.jface.bindings.Binding;

/**
 * A row of the import preview: the binding a command will have after the import (its trigger and context),
 * beside the element of the current bindings it replaces.
 */
public class ImportPreviewElement extends BindingElement {
	private final BindingElement oldElement;

	/**
	 * An element that starts with the trigger and context of the current element.
	 */
	ImportPreviewElement(KeyController controller, BindingElement oldElement) {
		super(controller, oldElement.getParameterizedCommand(),
				oldElement.getModelObject() instanceof Binding ? (Binding)oldElement.getModelObject() : null,
				oldElement.getTriggerSequence(), oldElement.getContext());
		this.oldElement = oldElement;
	}

	/**
	 * An element for an imported binding that no current element holds.
	 */
	ImportPreviewElement(KeyController controller, ParameterizedCommand command) {
		super(controller, command, null, null, null);
		this.oldElement = null;
	}

	/**
	 * @return the element of the current bindings, or <code>null</code> for a binding the import adds
	 */
	public BindingElement getOldElement() {
		return oldElement;
	}
}
