package com.tallarix.rice.keymaps.importexport.ui.jface;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.IStructuredContentProvider;

import com.tallarix.rice.keymaps.model.KeymapModel;

/**
 * The entries of the keymap chooser: a {@link DummyKeymapElement} first, then the keymaps of a {@link KeymapModel}.
 */
public class DefaultKeymapContentProvider implements IStructuredContentProvider {
	private final DummyKeymapElement dummyElement = new DummyKeymapElement();

	@Override
	public Object[] getElements(Object inputElement) {
		List<Object> elements = new ArrayList<Object>();
		elements.add(dummyElement);
		if (inputElement instanceof KeymapModel) {
			elements.addAll(((KeymapModel)inputElement).getKeymaps());
		}
		return elements.toArray();
	}
}
