/*
 * Models a GDP table: a grid of GDPDataElement cells stored column-major as data[col][row], with
 * per-column names, display names, descriptions, help ids and default elements. The table observes
 * every Observable cell and passes each cell change on to its own observers as a
 * CellChangeArgument carrying the row and column. This is how the GDPJTable from
 * getDefaultComponent learns of edits. It has two wire forms: getBytes packs the values of the
 * non-constant columns, and getGDPItemBytes writes a header (name, size, column names, column
 * defaults) followed by every cell's value. getGDPItemBytesLength mirrors that layout. setValue
 * must supply the cell grid before any method that walks data.
 */
package com.tallarix.phoenix.gdpdatasupport.gdpdataelements;

import com.melnenix.modules.tbusprotocols.GDPDeviceInfo;
import com.tallarix.phoenix.gdpdatasupport.editor.GDPDataEditor;
import com.tallarix.phoenix.gdpdatasupport.gdpdefaultcomponents.GDPDefaultComponent;
import com.tallarix.phoenix.gdpdatasupport.gdpdefaultcomponents.GDPJTable;
import com.tallarix.tbusprotocols.DebugLog;
import com.tallarix.tbusprotocols.gdp.GDPProtocol;

import java.util.Observable;
import java.util.Observer;

import javax.swing.JComponent;
import javax.swing.table.TableCellRenderer;

public class GDPTable extends GDPAbstractDataElement implements Observer {

	/**
	 * numRows and numColumns bound every loop over data, which must be at least this large in both
	 * dimensions; the setters do not resize data.
	 */
	private int numRows;
	private int numColumns;
	
	/**
	 * Serialization reads numColumns + 1 names, one more than there are data columns.
	 */
	private String columnNames [];
	/**
	 * Indexed [column][row], the reverse of getElement's parameter order.
	 */
	private GDPDataElement [][] data;
	
	private GDPTable INSTANCE = this;
	
	public GDPTable(int numRows, int numColumns, String[] columnNames) {
		super();
		this.numRows = numRows;
		this.numColumns = numColumns;
		this.columnNames = columnNames;
	}

	@Override
	public GDPElement createClone() throws CloneNotSupportedException {
		// deep copy of the cell elements
		GDPDataElement[][] elcopy = new GDPDataElement[numColumns][numRows];
		for (int col = 0; col < numColumns; col++) {
			for (int row = 0; row < numRows; row++) {
				elcopy[col][row] = (GDPDataElement) (data[col][row].createClone());
			}
		}
		String colnamecopy[] = new String[columnNames.length];
		for (int i = 0; i < columnNames.length; i++) {
			// Column names go into a new array so the clone can change them independently.
			colnamecopy[i] = new String(columnNames[i]);
		}
		
		
		GDPTable el = new GDPTable(numRows, numColumns, colnamecopy);
		el.setValue(elcopy, false);
		// The default row elements array is passed by reference, so the clone and this table share
		// it.
		el.setDefaultRowElements(getDefaultRowElements());
		
		super.copyCommonFields(el);
		return el;
	}

	
	public int getNumRows() {
		return numRows;
	}

	public void setNumRows(int numRows) {
		this.numRows = numRows;
	}

	public int getNumColumns() {
		return numColumns;
	}

	public void setNumColumns(int numColumns) {
		this.numColumns = numColumns;
	}

	public String[] getColumnNames() {
		return columnNames;
	}

	public void setColumnNames(String[] names) {
		this.columnNames = names;
	}
	
	public String getColumnName(int column) {
		return columnNames[column];
	}

	public GDPDataElement getElement(int row, int column) {
		// Returns null when the row or column is past the stored grid, instead of throwing.
		if (column < data.length)
			if (row < data[column].length)
				return data[column][row];
		return null;
	}
	
	private String columnDisplayNames[];
	private String columnDescriptions[];
	private String columnHelpCtxIDs[];
	private GDPDataElement defaultRowElements [];

	
	public void setColumnDisplayNames(String displayNames[]) {
		columnDisplayNames = displayNames; 
	}
	
	public void setColumnDescriptions(String descriptions[]) {
		for (int i = 0; i < descriptions.length; i++) {
			if (descriptions[i] == null) {
				// Null entries are replaced in the caller's own array, which is then kept by
				// reference.
				descriptions[i] = "NoDescriptionAvailable";
			}
		}
		columnDescriptions = descriptions;
	}
	
	public void setColumnHelpCtxIDs(String helpCtxIDs[]) {
		columnHelpCtxIDs = helpCtxIDs; 
	}
	
	public String getColumnDisplayName(int column) {
		// Falls back to the internal column name when no display names were set or the entry is
		// null.
		String displayName = null;
		if (columnDisplayNames != null) {
			displayName = columnDisplayNames[column];
		}
		if (displayName != null) {
			return displayName;
		} else {
			return columnNames[column];
		}
	}

	public String getColumnDescription(int column) {
		if (columnDescriptions != null) {
			return columnDescriptions[column];
		} else {
			return "NoDescriptionAvailable";
		}
	}

	public String getColumnHelpCtxID(int column) {
		// Requires setColumnHelpCtxIDs to have been called.
		return columnHelpCtxIDs[column];
	}
	
	
	private boolean isColumnConstant(int col) {
		// A column's constancy is taken from its row-0 cell alone; callers reach this only inside
		// row loops, so at least one row exists.
		return getElement(0, col).isConstant();
	}


	public int getBytes(byte[] buf, int pos) {
		int oldPos = pos;
		for (int row = 0; row < numRows; row++) {
			for (int col = 0; col < numColumns; col++) {
				if (isColumnConstant(col)) continue;
				// Rows are the outer loop, so values go out row by row even though data is stored
				// by column. For example, 2x2 gives (r0,c0),(r0,c1),(r1,c0),(r1,c1).
				pos += data[col][row].getBytes(buf, pos);
			}
		}
		return pos - oldPos;
	}

	public int getBytesLength() {
		int length = 0;
		for (int row = 0; row < numRows; row++) {
			for (int col = 0; col < numColumns; col++) {
				if (isColumnConstant(col)) continue;
				// Skips the same columns as getBytes, so the length matches what that method
				// writes.
				length += data[col][row].getBytesLength();
			}
		}
		return length;
	}
	@Override
	public JComponent getDefaultComponent(GDPDataEditor topComp) {
		GDPDefaultComponent comp = new GDPJTable(this, topComp);
		// Registered as an observer so the component receives the CellChangeArgument notifications
		// sent from update.
		addObserver(comp);
		return comp;
	}

	@Override
	public boolean isSimpleField() {
		return false;
	}

	@Override
	public Object getValue() {
		return data;
	}

	@Override
	public void setValue(Object value, boolean notify) {
		// Only a GDPDataElement[][] is accepted; anything else leaves data unchanged.
		if (value instanceof GDPDataElement[][] ) {
			DebugLog.addMessage("Table.setValue called");
			DebugLog.addMessage("no data, setting data to new values.");
			// The array is kept by reference, so getValue returns the same grid the caller passed.
			data = (GDPDataElement[][]) value;
			for (int col = 0; col < numColumns; col++) {
				for (int row = 0; row < numRows; row++) {
					// Non-Observable cells are skipped, so their changes never reach the table's
					// observers.
					if (data[col][row] instanceof Observable) {
						((Observable)data[col][row]).addObserver(this);
					}
				}
			}
		}
	}

	
	@Override
	public boolean isValueValid() {
		return true;
	}

	@Override
	public void deleteObservers() {
		// Also clears the observers of every Observable cell, including this table's registration
		// on them, so cell changes stop being passed on.
		super.deleteObservers();
		for (int col= 0; col < numColumns; col++) {
			for (int row = 0; row < numRows; row++) {
				if (data[col][row] instanceof Observable ) {
					((Observable)data[col][row]).deleteObservers();
				}
			}
		}
	}

	@Override
	public String getIconBase() {
		return "/com/tallarix/phoenix/gdpdatasupport/images/dataelements/tableIcon";
	}

	
	/**
	 * Cells are matched by identity; a notification from an object not in the grid is dropped
	 * without notifying anyone.
	 */
	public void update(Observable o, Object arg) {

		CellChangeArgument carg = null;
		int row = 0;
		int col = 0;
		for (col = 0; col < numColumns; col++) {
			for (row = 0; row < numRows; row++) {
				if (o == data[col][row]){
					carg = new CellChangeArgument(arg, row, col);
					break;	// from row for loop
				}
			}
			if (carg != null) {
				break;	// from col for loop
			}
		}
		

		if (carg != null) {
			setChanged();
			notifyObservers(carg);
		}
	}
	
	/**
	 * Wraps a cell's original notification argument with its position, so table observers know
	 * which cell changed.
	 */
	public class CellChangeArgument {
		private int col;
		private int row;
		private Object arg;
		
		public CellChangeArgument(Object arg, int row, int col) {
			super();
			this.row = row;
			this.col = col;
			this.arg = arg;
		}

		public Object getArg() {
			return arg;
		}

		public int getCol() {
			return col;
		}

		public int getRow() {
			return row;
		}
		
	}
	
	public void setGDPDeviceInfo(GDPDeviceInfo info) {
		super.setGDPDeviceInfo(info);
		for (int col = 0; col < numColumns; col++) {
			for (int row = 0; row < numRows; row++) {
				// Every cell gets the same device info as the table; data must already be set.
				data[col][row].setGDPDeviceInfo(info);
			} 
		}
	}
	

	protected int getTableHeaderBytes(byte [] buf, int pos) {
		int startingPos = pos;
		/*  write out the header that is common to tables.  It consists of the name
		 * 	of the table, the number of rows, and the number of columns. 
		*/
		
		// write the size of the element name followed by the element name
		buf[pos++] = (byte) this.getName().length();
		byte [] nameArray = this.getName().getBytes();
		System.arraycopy(nameArray, 0, buf, pos, nameArray.length);
		pos += nameArray.length;
	
		// write the GDP enumeration of the element type
		buf[pos++] = GDPProtocol.TABLE;
		
		// write number of rows
		buf[pos++] = (byte) (getNumRows() >> 8);
		// The row count takes two bytes, high byte first: 300 rows give 0x01 then 0x2C.
		buf[pos++] = (byte) (getNumRows());
		
		// write the number of columns
		buf[pos++] = (byte) (getNumColumns() + 1);
	
		// write the column name header for each column
		for (int i = 0; i < getNumColumns() + 1; i++) {
			// Column names are prefixed by their encoded byte count, while the element name above
			// is prefixed by its char count.
			byte [] colNameArray = getColumnNames()[i].getBytes();
			buf[pos++] = (byte) colNameArray.length;
			System.arraycopy(colNameArray, 0, buf, pos, colNameArray.length);
			pos += colNameArray.length;
		}
	
		// write the default element of each column, without its leading name length byte
		for (int col = 0; col < getNumColumns(); col++){
			GDPDataElement el = getDefaultRowElements()[col];
			// Each default is serialized with zeroValue into a buffer of exactly its item length,
			// then copied from offset 1. The header therefore grows by one byte less than that
			// length, and defaultRowElements needs numColumns entries.
			byte [] tempBytes = new byte[el.getGDPItemBytesLength(true)];
			el.getGDPItemBytes(tempBytes, 0, true);
			System.arraycopy(tempBytes, 1, buf, pos, tempBytes.length-1);
			pos += tempBytes.length-1;
		}
		return pos - startingPos;
	}

	
	protected int getTableCellsBytes(byte [] buf, int pos) {
		int startingPos = pos;
		for (int row = 0; row < getNumRows(); row++) {
			for (int col = 0; col < getNumColumns(); col++) {
				// Unlike getBytes, this writes every cell, constant columns included, row by row.
				GDPDataElement el = getElement(row, col);
				pos += el.getBytes(buf, pos);
			}
		}
		return pos - startingPos;
	}
	
	@Override
	public int getGDPItemBytes(byte[] buf, int pos, boolean zeroValue) {
		int startingPos = pos;
		// Header first, then the cells straight after it; getGDPItemBytesLength counts the same
		// two parts.
		pos += getTableHeaderBytes(buf, pos);
		pos += getTableCellsBytes(buf, pos);
		return pos - startingPos;
	}

	@Override
	public int getGDPItemBytesLength(boolean zeroValue) {
		int numBytes = 0;
		numBytes += ((this.getName().length() ) + 1); 
		// Type byte, two row-count bytes and the column-count byte.
		numBytes += 4;
		for (int col = 0; col < getNumColumns() + 1; col++) {
			// One length byte plus the name for each of the numColumns + 1 names.
			numBytes += getColumnNames()[col].length() + 1;
		}
		for (int col = 0; col < getNumColumns(); col++) {
			GDPDataElement el = getDefaultRowElements()[col];
			// Minus one for the name length byte that the header leaves out.
			numBytes += el.getGDPItemBytesLength(true) - 1;
		}
		for (int row = 0; row < getNumRows(); row++) {
			for (int col = 0; col < getNumColumns(); col++) {
				GDPDataElement el = getElement(row, col);
				// Every cell counts, matching getTableCellsBytes.
				numBytes += el.getBytesLength();
			}
			
		}
		return numBytes;
	}
	

	@Override
	public TableCellRenderer getDefaultTableCellRenderer() {
		return null;
	}

	public GDPDataElement[] getDefaultRowElements() {
		return defaultRowElements;
	}

	public void setDefaultRowElements(GDPDataElement []defaultRowElements) {
		this.defaultRowElements = defaultRowElements;
	}

}
