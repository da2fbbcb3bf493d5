package com.tallarix.rice.keymaps.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The conflicts of a binding model: elements with the same trigger in the same context.
 */
public class ConflictModel extends CommonModel {
	private final Map<BindingElement, Collection<BindingElement>> conflicts = new HashMap<BindingElement, Collection<BindingElement>>();

	ConflictModel(KeyController controller) {
		super(controller);
	}

	void init(BindingModel model) {
		Map<List<Object>, Collection<BindingElement>> groups = new HashMap<List<Object>, Collection<BindingElement>>();
		for (BindingElement element : model.elements) {
			if (element.getTriggerSequence() != null && element.getContext() != null) {
				groups.computeIfAbsent(Arrays.<Object>asList(element.getTriggerSequence(), element.getContext().getId()),
						k -> new ArrayList<BindingElement>()).add(element);
			}
		}
		for (Collection<BindingElement> group : groups.values()) {
			if (group.size() > 1) {
				for (BindingElement element : group) {
					conflicts.put(element, group);
					element.setConflict(true);
				}
			}
		}
	}

	/**
	 * Brings the conflicts up to date after the trigger or context of the element changed: its former
	 * partners and its new ones.
	 */
	public void updateConflictsFor(BindingElement element) {
		Collection<BindingElement> old = conflicts.remove(element);
		if (old != null) {
			old.remove(element);
			if (old.size() < 2) {
				for (BindingElement partner : old) {
					conflicts.remove(partner);
					partner.setConflict(false);
				}
			}
		}
		Collection<BindingElement> group = new ArrayList<BindingElement>();
		if (element.getTriggerSequence() != null && element.getContext() != null) {
			for (BindingElement other : controller.getBindingModel().elements) {
				if (element.getTriggerSequence().equals(other.getTriggerSequence()) && other.getContext() != null
						&& element.getContext().getId().equals(other.getContext().getId())) {
					group.add(other);
				}
			}
		}
		if (group.size() > 1) {
			for (BindingElement partner : group) {
				conflicts.put(partner, group);
				partner.setConflict(true);
			}
		} else {
			element.setConflict(false);
		}
	}

	/**
	 * @return the elements in conflict with each other, the element among them, or <code>null</code> when it has no conflict
	 */
	public Collection<BindingElement> getConflicts(BindingElement element) {
		return conflicts.get(element);
	}
}
