package com.tallarix.rice.keymaps.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.jface.bindings.Binding;
import org.eclipse.jface.bindings.BindingManager;

/**
 * The bindings as they will be after an import: one {@link ImportPreviewElement} for each element of the current
 * bindings, starting unchanged, and one for each imported binding that none of them holds.
 */
public class ImportPreviewModel extends BindingModel {

	ImportPreviewModel(KeyController controller) {
		super(controller);
	}

	void init(BindingManager manager, BindingModel current) {
		bindingManager = manager;
		allParameterizedCommands = current.allParameterizedCommands;
		for (BindingElement old : current.elements) {
			ImportPreviewElement element = new ImportPreviewElement(controller, old);
			if (old.getModelObject() instanceof Binding) {
				bindingToElement.put((Binding)old.getModelObject(), element);
			} else {
				commandToElement.put((ParameterizedCommand)old.getModelObject(), element);
			}
			add(element);
		}
	}

	/**
	 * Merges imported bindings into the preview: for each command and context that the bindings name, their
	 * triggers replace the command's triggers in that context (a command without binding takes the context);
	 * a trigger more than the command had adds an element, one less unbinds the command's surplus element.
	 * Commands and contexts the bindings do not name keep their triggers.
	 * 
	 * @param bindings the imported bindings; those without command are left out
	 */
	public void mergeBindings(Binding[] bindings) {
		Map<List<Object>, List<Binding>> imported = new LinkedHashMap<List<Object>, List<Binding>>();
		for (Binding binding : bindings) {
			if (binding.getParameterizedCommand() != null) {
				List<Object> key = Arrays.<Object>asList(binding.getParameterizedCommand(), binding.getContextId());
				imported.computeIfAbsent(key, k -> new ArrayList<Binding>()).add(binding);
			}
		}
		for (Map.Entry<List<Object>, List<Binding>> entry : imported.entrySet()) {
			ParameterizedCommand command = (ParameterizedCommand)entry.getKey().get(0);
			String contextId = (String)entry.getKey().get(1);
			List<BindingElement> matching = new ArrayList<BindingElement>();
			for (BindingElement element : elements) {
				if (command.equals(element.getParameterizedCommand())
						&& (element.getContext() == null || element.getContext().getId().equals(contextId))) {
					matching.add(element);
				}
			}
			Iterator<BindingElement> iter = matching.iterator();
			for (Binding binding : entry.getValue()) {
				BindingElement element;
				if (iter.hasNext()) {
					element = iter.next();
				} else {
					element = new ImportPreviewElement(controller, command);
					add(element);
				}
				element.setContext(controller.getContextElement(contextId));
				element.setTrigger(binding.getTriggerSequence());
			}
			while (iter.hasNext()) {
				ImportPreviewElement element = (ImportPreviewElement)iter.next();
				if (element.getOldElement() == null) {
					remove(element);
				} else {
					element.setTrigger(null);
				}
			}
		}
	}
}
