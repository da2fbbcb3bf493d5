/*
 * JTable whose constructors install AutoSelectingPropertyChangeListener, so a cell's content is
 * selected whenever editing starts.
 */
package com.tallarix.nk.swingutils.table;

import javax.swing.JTable;
import javax.swing.table.TableModel;

public class SelectingJTable extends JTable {
	private static final long serialVersionUID = -4131352916027976918L;

	public SelectingJTable() {
		this(null);
	}

	public SelectingJTable(TableModel dm) {
		super(dm);
		init();
	}

	private void init() {
		AutoSelectingPropertyChangeListener.installListener(this);
	}

}
