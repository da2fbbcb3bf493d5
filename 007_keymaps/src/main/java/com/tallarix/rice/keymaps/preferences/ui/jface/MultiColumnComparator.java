/*
 * Orders viewer rows by the label text of one sort column, breaks ties with the other columns from
 * left to right, and flips the sign of the whole result for descending order. The sort column and
 * direction are changed from outside, as ResortTreeColumn does, and take effect on the viewer's
 * next refresh.
 */
package com.tallarix.rice.keymaps.preferences.ui.jface;

import org.eclipse.jface.viewers.ContentViewer;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;

/**
 * Sorts the rows of a table or tree by the text of one column, up or down, and rows of equal text by
 * the other columns from left to right.
 */
public class MultiColumnComparator extends ViewerComparator {
	/**
	 * Bounds the tie-break loop: columns at or above this index never decide the order.
	 */
	private final int columns;
	private int sortColumn = 0;
	private boolean ascending = true;

	/**
	 * @param columns the number of columns
	 */
	public MultiColumnComparator(int columns) {
		this.columns = columns;
	}

	public int getSortColumn() {
		return sortColumn;
	}

	public void setSortColumn(int sortColumn) {
		this.sortColumn = sortColumn;
	}

	public boolean isAscending() {
		return ascending;
	}

	public void setAscending(boolean ascending) {
		this.ascending = ascending;
	}

	@Override
	public int compare(Viewer viewer, Object e1, Object e2) {
		IBaseLabelProvider labelProvider = ((ContentViewer)viewer).getLabelProvider();
		int result = compareColumn(labelProvider, sortColumn, e1, e2);
		// Stops at the first nonzero result and skips the sort column, which was already compared:
		// with sortColumn 1 of 3, columns 1, 0 and 2 are compared in that order.
		for (int column = 0; result == 0 && column < columns; column++) {
			if (column != sortColumn) {
				result = compareColumn(labelProvider, column, e1, e2);
			}
		}
		// Negating last makes the tie-breaking columns descend along with the sort column.
		return ascending ? result : -result;
	}

	@SuppressWarnings("unchecked")
	private int compareColumn(IBaseLabelProvider labelProvider, int column, Object e1, Object e2) {
		return getComparator().compare(getText(labelProvider, column, e1), getText(labelProvider, column, e2));
	}

	private static String getText(IBaseLabelProvider labelProvider, int column, Object element) {
		String text = null;
		if (labelProvider instanceof ITableLabelProvider) {
			text = ((ITableLabelProvider)labelProvider).getColumnText(element, column);
		} else if (labelProvider instanceof ILabelProvider) {
			text = ((ILabelProvider)labelProvider).getText(element);
		}
		// Null text, or a provider of neither kind, gives "", so such rows compare as equal in
		// that column.
		return text == null ? "" : text; //$NON-NLS-1$
	}
}
