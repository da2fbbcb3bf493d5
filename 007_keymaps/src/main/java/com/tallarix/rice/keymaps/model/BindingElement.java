package com.tallarix.rice.keymaps.model;

import java.util.Objects;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.core.commands.common.NotDefinedException;
import org.eclipse.jface.bindings.Binding;
import org.eclipse.jface.bindings.TriggerSequence;

/**
 * One row of the binding model: a command with its trigger in a context. Its model object is the
 * <code>Binding</code> it was made from, or the <code>ParameterizedCommand</code> when the command had no binding;
 * the trigger and context may since have been changed.
 */
public class BindingElement extends ModelElement {
	private static final String PROP_TRIGGER = "bindingElement.trigger"; //$NON-NLS-1$
	private static final String PROP_CONTEXT = "bindingElement.context"; //$NON-NLS-1$
	private static final String PROP_CONFLICT = "bindingElement.conflict"; //$NON-NLS-1$

	/** {@link #getUserDelta()} of a binding of the system, or of a command without binding */
	static final int SYSTEM = 0;
	/** {@link #getUserDelta()} of a binding the user made */
	static final int USER = 1;

	private final ParameterizedCommand command;
	private TriggerSequence trigger;
	private ContextElement context;
	private String category;
	private int userDelta = SYSTEM;
	private boolean conflict;

	/**
	 * @param binding the binding of the command, or <code>null</code> for a command without binding
	 * @param trigger the trigger the element starts with
	 */
	BindingElement(KeyController controller, ParameterizedCommand command, Binding binding, TriggerSequence trigger, ContextElement context) {
		super(controller);
		this.command = command;
		setId(command.getId());
		try {
			setName(command.getName());
		} catch (NotDefinedException e) {
			setName(command.getId());
		}
		try {
			category = command.getCommand().getCategory().getName();
		} catch (NotDefinedException e) {
			category = null;
		}
		if (binding != null) {
			userDelta = binding.getType() == Binding.USER ? USER : SYSTEM;
			setModelObject(binding);
		} else {
			setModelObject(command);
		}
		this.trigger = trigger;
		this.context = context;
	}

	ParameterizedCommand getParameterizedCommand() {
		return command;
	}

	public TriggerSequence getTriggerSequence() {
		return trigger;
	}

	/**
	 * Sets the trigger; a command without context is then bound in the window context.
	 * @param trigger the new trigger, <code>null</code> to unbind the command
	 */
	public void setTrigger(TriggerSequence trigger) {
		TriggerSequence old = this.trigger;
		if (Objects.equals(old, trigger)) {
			return;
		}
		this.trigger = trigger;
		if (trigger != null && context == null) {
			setContext(controller.getContextElement(KeyController.DEFAULT_CONTEXT_ID));
		}
		fire(PROP_TRIGGER, old, trigger);
		controller.getConflictModel().updateConflictsFor(this);
	}

	public ContextElement getContext() {
		return context;
	}

	void setContext(ContextElement context) {
		ContextElement old = this.context;
		if (Objects.equals(old, context)) {
			return;
		}
		this.context = context;
		fire(PROP_CONTEXT, old, context);
		controller.getConflictModel().updateConflictsFor(this);
	}

	/**
	 * @return the name of the command's category, or <code>null</code>
	 */
	public String getCategory() {
		return category;
	}

	/**
	 * @return {@link #USER} for a binding the user made, {@link #SYSTEM} otherwise
	 */
	public int getUserDelta() {
		return userDelta;
	}

	/**
	 * @return whether another element has the same trigger in the same context
	 */
	public boolean getConflict() {
		return conflict;
	}

	void setConflict(boolean conflict) {
		boolean old = this.conflict;
		if (old == conflict) {
			return;
		}
		this.conflict = conflict;
		fire(PROP_CONFLICT, Boolean.valueOf(old), Boolean.valueOf(conflict));
	}

	/*
	 * Whether the trigger or context differ from those of the binding the element was made from.
	 */
	boolean isChanged() {
		if (getModelObject() instanceof Binding) {
			Binding binding = (Binding)getModelObject();
			return !Objects.equals(binding.getTriggerSequence(), trigger)
					|| context == null || !binding.getContextId().equals(context.getId());
		}
		return trigger != null;
	}
}
