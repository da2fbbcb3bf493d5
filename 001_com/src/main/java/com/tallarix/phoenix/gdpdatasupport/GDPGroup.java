package com.tallarix.phoenix.gdpdatasupport;

import com.tallarix.phoenix.gdpdatasupport.gdpdataelements.GDPDataElement;
import com.tallarix.phoenix.gdpdatasupport.gdpdataelements.GDPElement;
import com.tallarix.phoenix.gdpdatasupport.gdpdataelements.GDPResizeableTable;
import com.tallarix.phoenix.gdpdatasupport.gdpdataelements.GDPTable;
import com.tallarix.tbusprotocols.DebugLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GDPGroup {

	
	private String groupName; 
	private int groupEnum; 
	private ArrayList<GDPElement> elements;

	public GDPElement findElement(String name)
	{
		for (int i=0;i<elements.size();i++){
			if (elements.get(i).getName().equals(name)){
				return elements.get(i);
			}
		}
		return null;
	}


	public void destroy()
	{
		DebugLog.addMessage("GDPGroup.destroy() called");
		elements.clear();
		elements = null;
	}
	
	
	/**
	 * Given a source group and destination group, we need to do the following;
	 * Find all elements. If they have the same name and type then copy across.
	 * If destination element is a table, we need to copy across the data to each column, row by row, 
	 */
	public void pasteFrom(GDPGroup sourceGroup) {
		boolean notifyChanges = true;  // we want to be notified of changes
		for (int elNum=0;elNum<sourceGroup.getElements().length;elNum++) {
			GDPElement sourceEl = sourceGroup.getElements()[elNum];
		
			if (sourceEl instanceof GDPDataElement) {
				String name = sourceEl.getName();
				GDPElement el = findElement(name);
				if (el == null || (el.getClass().equals(sourceEl.getClass())==false)) {
					continue;
				}
				GDPDataElement dstEl = (GDPDataElement)el;
				GDPDataElement srcEl = (GDPDataElement)sourceEl;
				if (el instanceof GDPTable) {
					GDPTable dstTable = (GDPTable)dstEl;
					GDPTable srcTable = (GDPTable)srcEl;
					
					if (dstTable.getNumColumns() != srcTable.getNumColumns())
						continue;  // cannot copy tables with different number of columns
				
					boolean colClassIdentical = true;
					for (int i=0;i<srcTable.getNumColumns();i++) {
						if (!dstTable.getDefaultRowElements()[i].getClass().equals(srcTable.getDefaultRowElements()[i].getClass())) {
							colClassIdentical = false;
							break;
						}
					}
					if (colClassIdentical == false)
						continue; // Cannot copy across tables with different class types in the columns.

					// If we reach here, the tables can be copied across - row by row, column by column.
					if (el instanceof GDPResizeableTable == true) {
						GDPResizeableTable rtable = (GDPResizeableTable)dstEl;
						// First sort out the number of rows. We must make sure the resizeable table can accomodate
						// the same numeber of rows as the source table. 
						int newNumRows = Math.min(rtable.getMaxRows(), srcTable.getNumRows());
						rtable.setNumRows(newNumRows);
						for (int col=0;col<srcTable.getNumColumns();col++) {
							for (int row=0;row<newNumRows;row++) {
								Object srcValue = srcTable.getElement(row, col).getValue();
								dstTable.getElement(row, col).setValue(srcValue, notifyChanges);
							}
						}
					} else {
						int minNumRows = Math.min(dstTable.getNumRows(), srcTable.getNumRows());  // you can copy up to the smallest row count without any damage
						for (int col=0;col<srcTable.getNumColumns();col++) {
							for (int row=0;row<minNumRows;row++) {
								Object srcValue = srcTable.getElement(row, col).getValue();
								dstTable.getElement(row, col).setValue(srcValue, notifyChanges);
							}
						}
					}
				} else {
					if (dstEl.isConstant() == false) {
						dstEl.setValue(srcEl.getValue(), notifyChanges);
					}
				}
								
			}  
		}
		
		
		
	}


	
	public GDPGroup() {
		this("", 0xffff);
	}
	
	
	public GDPGroup(String groupName, int groupEnum) {
		this.setGroupEnum(groupEnum);
		this.setGroupName(groupName);
		elements = new ArrayList<GDPElement>();
	}


	public String getGroupName() {
		return groupName;
	}


	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}


	public int getGroupEnum() {
		return groupEnum;
	}


	public void setGroupEnum(int groupEnum) {
		this.groupEnum = groupEnum;
	}

	public void addElement(GDPElement el) {		
		for (int i=0;i<elements.size();i++){
			if (elements.get(i).getName().equals(el.getName())){
				return; // Already added this
			}
		}
		elements.add(el);
	}


	public GDPElement[] getElements() {
	    return elements.toArray(new GDPElement[0]);
	}



	public void setElements(GDPElement[] elements) {
		List list = Arrays.asList(elements);
		this.elements = new ArrayList<GDPElement>(list);
	}


		
	
}
