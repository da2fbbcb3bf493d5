/*
 * Models a data element whose value is an index into a fixed array of option strings, and
 * serializes it for the GDP protocol. getGDPItemBytes writes a self-describing item (name, type,
 * every option, then the index), while getBytes writes only the one-byte index.
 * getGDPItemBytesLength must stay in step with that layout. The three inner classes give Swing
 * tables a combo-box editor, a combo-box look for variable lists and a plain label for constant
 * lists. All three read the shared options array and the Integer index that getValue returns.
 * setValue accepts either an index or an option string and can notify observers with the new
 * index.
 */
package com.tallarix.phoenix.gdpdatasupport.gdpdataelements;

import com.tallarix.phoenix.gdpdatasupport.editor.BluePanel;
import com.tallarix.phoenix.gdpdatasupport.editor.GDPDataEditor;
import com.tallarix.phoenix.gdpdatasupport.gdpdefaultcomponents.GDPDefaultComponent;
import com.tallarix.phoenix.gdpdatasupport.gdpdefaultcomponents.GDPStringListDefaultComponent;
import com.tallarix.tbusprotocols.DebugLog;
import com.tallarix.tbusprotocols.gdp.GDPProtocol;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

public class GDPStringList extends GDPAbstractDataElement
{
	/**
	 * Held by reference: setOptions stores the caller's array, and createClone hands the same
	 * array to the clone.
	 */
	private String options [];
	/**
	 * Index into options; isValueValid reports whether it is in range, and it is serialized as a
	 * single byte.
	 */
	private int selection;

	/**
	 * Lets the inner combo-box renderer reach the enclosing element's isConstant.
	 */
	private GDPStringList INSTANCE = this;
	
	public GDPStringList() {
		// Empty option list with selection 0, so isValueValid is false until options are set.
		this(new String[0], 0);
	}
	
	public GDPStringList(String options [], int selection) {
		super();
		setOptions(options);
		// The selection is stored as given, without checking it against the options.
		this.selection = selection;
	}
	
	@Override
	public GDPElement createClone() throws CloneNotSupportedException {
		// The clone gets the same options array and selection; copyCommonFields then copies the
		// base-class fields onto it.
		GDPStringList el = new GDPStringList(options, selection);
		super.copyCommonFields(el);
		return el;
	}
	
	public String[] getOptions() {
		return options;
	}

	public void setOptions(String[] options) {
		this.options = options;
	}
	
	public int getBytes(byte[] buf, int pos) {
		// Only the low 8 bits of selection are written; for example an index of 200 becomes the
		// byte 0xC8.
		buf[pos] = (byte) selection;
		return 1;
	}
	
	public int getBytesLength() {
		return 1;
	}
	
	/**
	 * Returns the number of bytes written, which must fit in buf from pos;
	 * getGDPItemBytesLength(zeroValue) gives that count. Layout: name length byte, name, type
	 * byte, option count byte, then each option as a length byte and its characters, and finally
	 * one value byte. With zeroValue the value byte is 0 instead of the selection, which is how
	 * GDPTable writes column defaults.
	 */
	public int getGDPItemBytes(byte [] buf, int pos, boolean zeroValue) {
		int startingPos = pos;
		// write the element name size byte and the name itself
		buf[pos++] = (byte) (this.getName().length() );
		byte [] nameArray = this.getName().getBytes();
		System.arraycopy(nameArray, 0, buf, pos, nameArray.length);
		pos += nameArray.length;
		// write the element type byte
		if (this.isConstant()) {
			// Constant and variable lists differ only in this type code; the rest of the layout is
			// the same.
			buf[pos++] = GDPProtocol.C_STRING_LIST;
		} else {
			buf[pos++] = GDPProtocol.STRING_LIST;
		}
		// write the number of string elements
		buf[pos++] = (byte) getOptions().length;
		// write each string element
		for (int i = 0; i < getOptions().length; i++) {
			String str = getOptions()[i];
			// Each option is prefixed by its char length, and that many bytes of its
			// default-charset encoding are copied.
			buf[pos++] = (byte) str.length();
			System.arraycopy(str.getBytes(), 0, buf, pos, str.length());
			pos += str.length();
			
		}
		
		// write the actual data value
		if (zeroValue) {
			buf[pos++] = 0;
		} else {
			pos += getBytes(buf, pos);
		}
		
		return pos - startingPos;
	}
	
	
	public int getGDPItemBytesLength(boolean zeroValue) {
		// Name length byte plus the name.
		int numBytes = ((this.getName().length() ) + 1); 
		// One type byte and one option-count byte.
		numBytes += 2;
		for (int i = 0; i < getOptions().length; i++) {
			// Each option adds its length byte and characters. Example: name "mode" with options
			// {"on","off"} gives 5 + 2 + 3 + 4 + 1 = 15 bytes.
			numBytes += (getOptions()[i].length() + 1);
		}
		// The value byte is counted even with zeroValue, because a zero byte is still written.
		numBytes += getBytesLength();
		return numBytes;
	}
	
	@Override
	public TableCellEditor getDefaultTableCellEditor() {
		// A new editor per call; it keeps the combo box it last built, so getCellEditorValue reads
		// the one from the current edit.
		return new JComboBoxCellEditor();
	}
	
	class JComboBoxCellEditor extends AbstractCellEditor implements TableCellEditor {

		JComboBox comp;
		
		@Override
		public Object getCellEditorValue() {
			// The combo's selected position equals the selection index because the combo is filled
			// from options in order.
			return new Integer(comp.getSelectedIndex());
		}

		
		/**
		 * Builds a fresh panel and combo box each time editing starts; value is the Integer index
		 * produced by getValue.
		 */
		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
			JPanel panel = new JPanel();
			panel.setLayout(new GridBagLayout());
			comp = new JComboBox(options);
			panel.setOpaque(true);
			panel.setBackground(table.getSelectionBackground());
			panel.add(comp, 
					new GridBagConstraints(0,0,1,1,1.0,0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,0,0,0), 0, 0));
			
			// choosing an option in the combobox ends the editing
			comp.addActionListener( new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					stopCellEditing();
				}
			});

			if (isSelected) {
				panel.setBorder(BorderFactory.createLineBorder(GDPDataElement.MELNENIX_YELLOW_2));
			} else {
				panel.setBorder(BorderFactory.createLineBorder(BluePanel.MELNENIX_BLUE_1));
			}

			// Preselects the current index; value must be an Integer within the options range.
			comp.setSelectedIndex(((Integer)value).intValue());
			
			return panel;
		}
	}

	public TableCellRenderer getDefaultTableCellRenderer() {
		if (this.isConstant()) {
			return new ConstantStringListCellRenderer();
		}
		// Variable lists are drawn as a combo box so they look like the editor that replaces them.
		return new MyTableCellRenderer();
	}

	
	class MyTableCellRenderer extends JPanel implements TableCellRenderer {

		/**
		 * One combo box is reused for every cell this renderer paints.
		 */
		private JComboBox comboBox = new JComboBox();
		public MyTableCellRenderer() {
			setLayout(new GridBagLayout());
			add(comboBox, 
					new GridBagConstraints(0,0,1,1,1.0,0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,0,0,0), 0, 0));
		}
		
		
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			
			// Only the current option is put in the combo box, so it shows the choice without
			// loading the full list.
			String val = options[((Integer)value).intValue()];
			comboBox.removeAllItems();
			comboBox.addItem(val);
			comboBox.setSelectedItem(val);

			if (isSelected) {
				this.setBackground(table.getSelectionBackground());
				this.setOpaque(true);
			} else {
				// Any border set here is then replaced by the focus-dependent border below.
				GDPDefaultComponent.setAppropriateBorder(this, INSTANCE.isConstant());
			}
			if (hasFocus) {
				this.setBorder(BorderFactory.createLineBorder(GDPDataElement.MELNENIX_YELLOW_2));
			} else {
				this.setBorder(BorderFactory.createLineBorder(BluePanel.MELNENIX_BLUE_1));
			}
			// Caps the height at the preferred height while leaving the width unbounded.
			this.setMaximumSize(new Dimension(Integer.MAX_VALUE, this.getPreferredSize().height));

			return this;
		}
		
		// no-op overrides: the renderer is only used for painting cells
		protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
		}
		public void	repaint() {
		}
		public void revalidate() {
		}
		

	}
	
	
	
	// renders constant lists as a label sized to the widest option
	private class ConstantStringListCellRenderer extends DefaultTableCellRenderer
	{
		private JLabel label = new JLabel();
		private Border focusBorder = 
			BorderFactory.createLineBorder(GDPDataElement.MELNENIX_YELLOW_2);
		private Border noFocusBorder = 
			BorderFactory.createLineBorder(BluePanel.MELNENIX_BLUE_1);

		/**
		 * Measures each option with the border in place and keeps the widest preferred width, so
		 * the cell width stays fixed whichever option is shown. Options are read only here, when
		 * the renderer is created.
		 */
		public ConstantStringListCellRenderer() {
			int preferredWidth = 0;
			label.setBorder(noFocusBorder);
			for ( String str : options ) {
				label.setText(str);
				int optionWidth = label.getPreferredSize().width;
				if (optionWidth > preferredWidth ) {
					preferredWidth = optionWidth;
				}
			}
			label.setPreferredSize(new Dimension(preferredWidth, label.getPreferredSize().height));
			
		}
		
		
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			/* set the proper contents for the label */
			label.setText(options[((Integer) value).intValue()]); 
			// The tooltip repeats the text so an option clipped by a narrow column can still be
			// read.
			label.setToolTipText(options[((Integer) value).intValue()]);
			
			// Opaque so that the background colours set below are painted.
			label.setOpaque(true);
			/* set color based on whether the cell is selected */
			if (isSelected) {
				label.setBackground(table.getSelectionBackground());
				label.setForeground(table.getSelectionForeground());
			} else {
				label.setBackground(table.getBackground());
				label.setForeground(table.getForeground());
			}
			/* set the border for whether the cell has focus or not */
			if (hasFocus) {
				label.setBorder(focusBorder);
			} else {
				label.setBorder(noFocusBorder);
			} 
			/* return the component */
			return label;
		}
		
	}

	
	
	@Override
	public JComponent getDefaultComponent(GDPDataEditor topComp) {
		return new GDPStringListDefaultComponent(this, topComp);
	}

	public Object getValue() {
		// The selection is boxed as an Integer; the editor and renderers cast cell values back to
		// Integer.
		return new Integer(selection);
	}

	@Override
	public boolean isSimpleField() {
		return true;
	}

	public void setValue(Object value, boolean notify) {
		if (value instanceof Integer) {
			int intVal = ((Integer)value).intValue();
			// An index past the end falls back to the first option; for example, with 3 options a
			// value of 5 becomes 0.
			if (intVal >= options.length) {
				intVal = 0;
			}
			selection = intVal;
		} else if (value instanceof String) {
			String str = ((String)value);

			boolean found = false;
			// Matching uses exact equals; with duplicate options the first match wins.
			for (int i = 0; i < options.length; i++) {
				if (options[i].equals(str)) {
					selection = i;
					found = true;
					break;
				}
			}

			if (!found) {
				DebugLog.addMessage("invalid option:" + str);
				// An unknown string resets the selection to the first option.
				selection = 0;
			}
		} else {
			// Any other type, including null, is only logged and leaves the selection as it was.
			DebugLog.addMessage("invalid object passed to GDPStringList, instance of:" + (value == null ? "null" : value.getClass()) );
		}
		// Observers are notified even when the value was rejected, and they receive the current
		// index.
		if (notify) {
			setChanged();
			notifyObservers(getValue());
		}
	}
	
	@Override
	public boolean isValueValid() {
		if (selection >= 0 && selection < options.length) {
			return true;
		} else {
			return false;
		}
	}

	
	public String toString() {
		// Gives the text of the selected option, so it needs a valid selection.
		return options[selection];
	}
	
	@Override
	public String getIconBase() {
		return "/com/tallarix/phoenix/gdpdatasupport/images/dataelements/stringListIcon";
	}
}
