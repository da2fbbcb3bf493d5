/*
 * Opens a virtual keyboard in a popup over a Swing text field. Keys go into a separate field of
 * the same kind (plain or password), and each change to that field's document is copied back into
 * the original field.
 */
package de.t68.utils.keyboard.adapter;

import de.t68.utils.keyboard.KeyboardLayout;
import de.t68.utils.keyboard.LanguageMap;
import de.t68.utils.keyboard.VKeyboard;

import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;

public class JTextFieldAdapter extends VKeyboardAdapter {

	JTextField keyboardTextField;
	JTextField  original;

	public JTextFieldAdapter(JTextField original) {
		this.original = original;
		keyboardTextField = new JTextField();
		keyboardTextField.setFont(original.getFont());
		// Edits made in the popup field overwrite the original, but edits made in the original do
		// not flow back into the popup field.
		SynchronizeDocumentsAdapter.synchronizeTextFields(keyboardTextField, original);
	}

	public JTextFieldAdapter (JPasswordField original) {
		this.original = original;
		keyboardTextField = new JPasswordField();
		keyboardTextField.setFont(original.getFont());
		SynchronizeDocumentsAdapter.synchronizeTextFields(keyboardTextField, original);
	}

	public JTextFieldAdapter(JTextField original, int keyFontSize) {
		super(keyFontSize);
		this.original = original;
		keyboardTextField = new JTextField();
		keyboardTextField.setFont(original.getFont());
		SynchronizeDocumentsAdapter.synchronizeTextFields(keyboardTextField, original);	
	}

	public JTextFieldAdapter(JPasswordField original, int keyFontSize) {
		super(keyFontSize);
		this.original = original;
		keyboardTextField = new JPasswordField();
		keyboardTextField.setFont(original.getFont());
		SynchronizeDocumentsAdapter.synchronizeTextFields(keyboardTextField, original);	
	}

	@Override
	public void showVirtualKeyboard() {
		
		//Make sure the textfields are coherent.
		keyboardTextField.setText(original.getText());
		
		// The popup and keyboard are built on the first show and then reused. The layout is taken
		// from the locale current at that moment, so a later locale change leaves it unchanged.
		if (popup == null) {
			popup = new JPopupMenu();
			KeyboardLayout layout = LanguageMap.getInstance().getKeyboardLayoutForCurrentLocale();
			VKeyboard keyboard = new VKeyboard(layout, keyFontSize, keyboardTextField);
			popup.add(keyboard);
			popup.pack();
		}
		
		// Places the popup at the top-left corner of the original field.
		popup.show(original,0,0);
	}
}
