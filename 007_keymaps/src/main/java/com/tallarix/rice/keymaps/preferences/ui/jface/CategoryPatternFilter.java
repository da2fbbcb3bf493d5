package com.tallarix.rice.keymaps.preferences.ui.jface;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.commands.Category;
import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.core.commands.common.NotDefinedException;
import org.eclipse.jface.bindings.Binding;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.ui.dialogs.PatternFilter;

import com.tallarix.rice.keymaps.model.BindingElement;

/**
 * Filters binding elements by the filter text (matched against the command, its category, the trigger and the
 * context) and, if asked, leaves out the commands of the uncategorized category.
 */
public class CategoryPatternFilter extends PatternFilter {
	private final boolean filterCategories;
	private final Category uncategorized;

	public CategoryPatternFilter(boolean filterCategories, Category uncategorized) {
		this.filterCategories = filterCategories;
		this.uncategorized = uncategorized;
	}

	public boolean isFilteringCategories() {
		return filterCategories;
	}

	public Category getUncategorizedCategory() {
		return uncategorized;
	}

	/**
	 * Filters every time: the result depends on more than the filter text (the categories, and the
	 * conditions of subclasses), so it is neither skipped without text nor cached per text as the super class does.
	 */
	@Override
	public Object[] filter(Viewer viewer, Object parent, Object[] elements) {
		List<Object> result = new ArrayList<Object>();
		for (Object element : elements) {
			if (select(viewer, parent, element)) {
				result.add(element);
			}
		}
		return result.toArray();
	}

	@Override
	protected boolean isLeafMatch(Viewer viewer, Object element) {
		if (!(element instanceof BindingElement)) {
			return super.isLeafMatch(viewer, element);
		}
		BindingElement bindingElement = (BindingElement)element;
		if (filterCategories && isUncategorized(bindingElement)) {
			return false;
		}
		return wordMatches(bindingElement.getName()) || wordMatches(bindingElement.getCategory())
				|| (bindingElement.getTriggerSequence() != null && wordMatches(bindingElement.getTriggerSequence().format()))
				|| (bindingElement.getContext() != null && wordMatches(bindingElement.getContext().getName()));
	}

	private boolean isUncategorized(BindingElement element) {
		Object modelObject = element.getModelObject();
		ParameterizedCommand command = modelObject instanceof Binding ? ((Binding)modelObject).getParameterizedCommand()
				: (ParameterizedCommand)modelObject;
		try {
			Category category = command.getCommand().getCategory();
			return category == null || category.equals(uncategorized);
		} catch (NotDefinedException e) {
			return true;
		}
	}
}
