/*
 * Feeds the import preview tree from a BindingModel: its binding elements are the top rows, and
 * none has children, since only the model itself answers true to hasChildren.
 */
package com.tallarix.rice.keymaps.importexport.ui.jface;

import org.eclipse.jface.viewers.ITreeContentProvider;

import com.tallarix.rice.keymaps.model.BindingModel;
import com.tallarix.rice.keymaps.model.ModelElement;

/**
 * The rows of the import preview: the elements a {@link BindingModel} shows, all under the model.
 */
public class ImportPreviewContentProvider implements ITreeContentProvider {

	@Override
	public Object[] getElements(Object inputElement) {
		// The top rows are the input's children, so an input that is not a BindingModel gives an
		// empty preview.
		return getChildren(inputElement);
	}

	@Override
	public Object[] getChildren(Object parentElement) {
		if (parentElement instanceof BindingModel) {
			return ((BindingModel)parentElement).getBindingElements().toArray();
		}
		return new Object[0];
	}

	@Override
	public Object getParent(Object element) {
		if (element instanceof ModelElement) {
			return ((ModelElement)element).getParent();
		}
		return null;
	}

	@Override
	public boolean hasChildren(Object element) {
		return element instanceof BindingModel;
	}
}
