package com.tallarix.rice.keymaps.model;

import java.util.Objects;

/**
 * A model with a selected element; a change of the selection is reported as {@link #PROP_SELECTED_ELEMENT}.
 */
public class CommonModel extends ModelElement {
	private static final String PROP_SELECTED_ELEMENT = "commonModel.selectedElement"; //$NON-NLS-1$

	private ModelElement selectedElement;

	protected CommonModel(KeyController controller) {
		super(controller);
	}

	public void setSelectedElement(ModelElement selectedElement) {
		ModelElement old = this.selectedElement;
		if (Objects.equals(old, selectedElement)) {
			return;
		}
		this.selectedElement = selectedElement;
		fire(PROP_SELECTED_ELEMENT, old, selectedElement);
	}
}
