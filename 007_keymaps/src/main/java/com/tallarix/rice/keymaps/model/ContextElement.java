package com.tallarix.rice.keymaps.model;

import org.eclipse.core.commands.common.NotDefinedException;
import org.eclipse.core.commands.contexts.Context;

/**
 * The context a binding is active in (e.g. "In Windows"), wrapping its <code>Context</code>.
 */
public class ContextElement extends ModelElement {

	ContextElement(KeyController controller, Context context) {
		super(controller);
		setId(context.getId());
		try {
			setName(context.getName());
		} catch (NotDefinedException e) {
			setName(context.getId());
		}
		setModelObject(context);
	}
}
