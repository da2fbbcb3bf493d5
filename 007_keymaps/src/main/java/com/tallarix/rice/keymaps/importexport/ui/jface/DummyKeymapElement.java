package com.tallarix.rice.keymaps.importexport.ui.jface;

import com.tallarix.rice.keymaps.model.KeymapElement;

/**
 * The first entry of the keymap chooser, standing for no keymap: choosing it imports nothing.
 */
public class DummyKeymapElement extends KeymapElement {

	public DummyKeymapElement() {
		super(null);
	}

	@Override
	public String getName() {
		return ""; //$NON-NLS-1$
	}
}
