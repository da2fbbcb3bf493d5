/*
 * Handles clicks on one tree column's header by updating the comparator it shares with the other
 * columns. Clicking the current sort column reverses the direction, and clicking another column
 * makes it the sort column in ascending order. Then it sets the header indicator and refreshes the
 * viewer so the rows are sorted again.
 */
package com.tallarix.rice.keymaps.preferences.ui.jface;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.TreeColumn;

/**
 * Sorts a tree by its column when the column's header is clicked; a second click turns the order round.
 */
public class ResortTreeColumn implements SelectionListener {
	private final MultiColumnComparator comparator;
	private final TreeColumn treeColumn;
	private final TreeViewer viewer;
	private final int column;

	public ResortTreeColumn(MultiColumnComparator comparator, TreeColumn treeColumn, TreeViewer viewer, int column) {
		this.comparator = comparator;
		this.treeColumn = treeColumn;
		this.viewer = viewer;
		this.column = column;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		if (comparator.getSortColumn() == column) {
			comparator.setAscending(!comparator.isAscending());
		} else {
			comparator.setSortColumn(column);
			comparator.setAscending(true);
		}
		// The tree's sort column and direction only draw the header arrow; the row order comes
		// from the comparator when refresh runs.
		viewer.getTree().setSortColumn(treeColumn);
		viewer.getTree().setSortDirection(comparator.isAscending() ? SWT.UP : SWT.DOWN);
		viewer.refresh();
	}

	@Override
	public void widgetDefaultSelected(SelectionEvent e) {
		widgetSelected(e);
	}
}
