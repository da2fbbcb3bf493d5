package com.tallarix.nk.swingutils.table;

/**
 * An interface for components with custom behaviour on receiving keyboard focus.
 * Generally a view-only component (e.g. non-editable text field) has no 
 * behaviour for receiving keyboard focus (e.g. select all text on focus in).  This works
 * fine when the user is navigating between cells in the jtable and one does not 
 * wish control wrapping or reverse navigation since all the possible cells have fields.
 * When a view-only component must use this behaviour it may be tested if it's instance
 * of this interface and set focus behaviour apropriately.
 * <br>
 * See <code>AutoSelectingPropertyChangeListener</code> for one user of this
 * interface.
 * 
 */
public interface ISelectingComponent {
	/**
	 * Inform the component when it has focus.  The component may choose
	 * to select all text.
	 */
	public void selectComponent();
}
