/*
 * Fills the three columns of the import preview for BindingElement rows. It colours the
 * new-binding cell red when the KeyController's conflict model holds a conflict group for that
 * row. getText reuses the command column, so a viewer without columns still shows the command
 * name.
 */
package com.tallarix.rice.keymaps.importexport.ui.jface;

import org.eclipse.jface.bindings.TriggerSequence;
import org.eclipse.jface.viewers.ITableColorProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

import com.tallarix.rice.keymaps.model.BindingElement;
import com.tallarix.rice.keymaps.model.ImportPreviewElement;
import com.tallarix.rice.keymaps.model.KeyController;

/**
 * The columns of the import preview: the command, its old binding and its new binding, the new one in red
 * when it is in conflict with another.
 */
public class ImportPreviewLabelProvider extends LabelProvider implements ITableLabelProvider, ITableColorProvider {
	private static final int COMMAND_COLUMN = 0;
	private static final int OLD_TRIGGER_COLUMN = 1;
	private static final int NEW_TRIGGER_COLUMN = 2;

	private final KeyController controller;

	public ImportPreviewLabelProvider(KeyController controller) {
		this.controller = controller;
	}

	@Override
	public String getText(Object element) {
		return getColumnText(element, COMMAND_COLUMN);
	}

	@Override
	public Image getColumnImage(Object element, int columnIndex) {
		return null;
	}

	@Override
	public String getColumnText(Object element, int columnIndex) {
		if (!(element instanceof BindingElement)) {
			return super.getText(element);
		}
		BindingElement bindingElement = (BindingElement)element;
		switch (columnIndex) {
		case COMMAND_COLUMN:
			return bindingElement.getName();
		case OLD_TRIGGER_COLUMN:
			// For an ImportPreviewElement the old column shows the trigger of the element it
			// replaces. A binding the import adds has no old element and shows an empty cell. For
			// a plain BindingElement both trigger columns show the same trigger.
			if (element instanceof ImportPreviewElement) {
				BindingElement oldElement = ((ImportPreviewElement)element).getOldElement();
				return format(oldElement == null ? null : oldElement.getTriggerSequence());
			}
			return format(bindingElement.getTriggerSequence());
		case NEW_TRIGGER_COLUMN:
			return format(bindingElement.getTriggerSequence());
		default:
			return ""; //$NON-NLS-1$
		}
	}

	private static String format(TriggerSequence trigger) {
		// A null trigger, such as an unbound command's, becomes an empty cell rather than null.
		return trigger == null ? "" : trigger.format(); //$NON-NLS-1$
	}

	@Override
	public Color getForeground(Object element, int columnIndex) {
		// getConflicts returns null for an element without conflict, so any group at all means
		// red; only the new-binding column is coloured.
		if (columnIndex == NEW_TRIGGER_COLUMN && element instanceof BindingElement
				&& controller.getConflictModel().getConflicts((BindingElement)element) != null) {
			return Display.getCurrent().getSystemColor(SWT.COLOR_RED);
		}
		return null;
	}

	@Override
	public Color getBackground(Object element, int columnIndex) {
		return null;
	}
}
