package com.tallarix.rice.keymaps.preferences.ui.jface;

import org.eclipse.jface.bindings.TriggerSequence;
import org.eclipse.jface.bindings.keys.KeySequence;
import org.eclipse.jface.bindings.keys.KeySequenceText;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Text;

import com.tallarix.rice.keymaps.model.BindingElement;
import com.tallarix.rice.keymaps.model.KeyController;

/**
 * Edits the trigger of a binding element in a tree cell: the keys pressed in the cell make the key sequence
 * (up to four strokes); an empty cell unbinds the command. The edited element becomes the selected element of
 * the controller's binding model.
 */
public class TriggerColumnEditingSupport extends EditingSupport {
	private final KeyController controller;
	private final TextCellEditor cellEditor;
	private final KeySequenceText keySequenceText;

	public TriggerColumnEditingSupport(KeyController controller, TreeViewer viewer) {
		super(viewer);
		this.controller = controller;
		cellEditor = new TextCellEditor(viewer.getTree()) {
			@Override
			protected Object doGetValue() {
				return keySequenceText.getKeySequence();
			}

			@Override
			protected void doSetValue(Object value) {
				keySequenceText.setKeySequence(value instanceof KeySequence ? (KeySequence)value : KeySequence.getInstance());
			}
		};
		keySequenceText = new KeySequenceText((Text)cellEditor.getControl());
		keySequenceText.setKeyStrokeLimit(4);
	}

	@Override
	protected CellEditor getCellEditor(Object element) {
		return cellEditor;
	}

	@Override
	protected boolean canEdit(Object element) {
		return element instanceof BindingElement;
	}

	@Override
	protected Object getValue(Object element) {
		return ((BindingElement)element).getTriggerSequence();
	}

	@Override
	protected void setValue(Object element, Object value) {
		BindingElement bindingElement = (BindingElement)element;
		KeySequence sequence = (KeySequence)value;
		TriggerSequence trigger = sequence == null || sequence.isEmpty() ? null : sequence;
		bindingElement.setTrigger(trigger);
		controller.getBindingModel().setSelectedElement(bindingElement);
	}
}
