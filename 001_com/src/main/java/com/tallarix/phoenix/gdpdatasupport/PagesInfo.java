/*
 * Holds page names and a separate page count; the count is set on its own and never derived from
 * the names, so the empty constructor leaves the names null and the count zero.
 */
package com.tallarix.phoenix.gdpdatasupport;

public class PagesInfo {
	
	private String[] pageNames;
	private int numPages;
	
	public PagesInfo(String[] pageNames)
	{
		setPageNames(pageNames);
	}
	
	public PagesInfo()
	{
		
	}

	public String[] getPageNames() {
		return pageNames;
	}

	public void setPageNames(String[] pageNames) {
		this.pageNames = pageNames;
	}

	public int getNumPages() {
		return numPages;
	}

	public void setNumPages(int numPages) {
		this.numPages = numPages;
	}

}
