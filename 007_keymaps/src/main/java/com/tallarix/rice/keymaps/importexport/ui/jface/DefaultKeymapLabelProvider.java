/*
 * Gives the keymap chooser's entries their text: a KeymapElement shows its name, so
 * DummyKeymapElement shows as an empty row; other objects get LabelProvider's default text.
 */
package com.tallarix.rice.keymaps.importexport.ui.jface;

import org.eclipse.jface.viewers.LabelProvider;

import com.tallarix.rice.keymaps.model.KeymapElement;

/**
 * Shows a keymap by its name.
 */
public class DefaultKeymapLabelProvider extends LabelProvider {

	@Override
	public String getText(Object element) {
		if (element instanceof KeymapElement) {
			return ((KeymapElement)element).getName();
		}
		return super.getText(element);
	}
}
