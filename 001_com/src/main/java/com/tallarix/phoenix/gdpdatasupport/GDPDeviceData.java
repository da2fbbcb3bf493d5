/*
 * Holds a device's pages as an Observable, loading them lazily through the subclass's loadGDPData.
 * Decoding page 0 reads its GDPMarkup.Page elements, which set the page count and names. Every
 * page handed out by getPage gets setDataObserver, so an edit to a page updates the modified flag,
 * and each setModified call notifies this object's observers. setPage copies new values into the
 * existing page when both pages have the same structure and replaces the page otherwise.
 */
package com.tallarix.phoenix.gdpdatasupport;

import com.melnenix.modules.tbusprotocols.GDPDeviceInfo;
import com.tallarix.phoenix.gdpdatasupport.gdpdataelements.GDPDataElement;
import com.tallarix.phoenix.gdpdatasupport.gdpdataelements.GDPElement;
import com.tallarix.phoenix.gdpdatasupport.gdpdataelements.GDPMarkup;
import com.tallarix.tbusprotocols.DebugLog;

import java.io.IOException;
import java.util.Observable;
import java.util.Observer;

public abstract class GDPDeviceData extends Observable {
	private int numPages = 1;
	private String[] pageNames = new String[0];
	/**
	 * Starts with one slot so page 0 can be stored before its markup tells how many pages there
	 * are.
	 */
	private GDPPageData[] pages = new GDPPageData[1];
	private boolean modified;
	
	protected GDPDeviceInfo info;
	
	public boolean isModified() {
		return modified;
	}
	
	/**
	 * One modified page is enough to report true; only when no loaded page is modified does the
	 * flag become false.
	 */
	public void refreshModified() {
		// Loop through all pages and check to see if they've been modified
		if(pages != null) {
			for(GDPPageData page : pages) {
				if(page != null)
					if(page.isModified()) {
						setModified(true);
						return;
					}
			}
		}
		
		setModified(false);
	}
	
	public void setModified(boolean modified) {
		this.modified = modified;
		setChanged();
		notifyObservers();
	}

	public GDPDeviceData(GDPDeviceInfo info) {
		this.info = info;
	}
	
	public void decodePageData(byte[] data, int pageNum) {
		GDPPageData pageData = GDPPageData.parseByteArray(data);
		
		// Stored before the markup is handled, because setupPages saves slot 0 and puts it back
		// into any new array.
		pages[pageNum] = pageData;
		
		// The first page carries the page markup that describes all the pages
		if (pageNum == 0) {
			for(int i = 0;i < pageData.getDataElements().length;i++) {
				if(pageData.getDataElements()[i] instanceof GDPMarkup.Page) {
					GDPMarkup.Page pageDetails = ((GDPMarkup.Page) pageData.getDataElements()[i]);
					
					setupPages(pageDetails);
				}
			}
		}
	}
	
	public void destroy() {
		DebugLog.addMessage("GDPDeviceData.destroy() called");
		for(int i = 0; i < getNumPages(); i++) {
			GDPPageData page = getPage(i, false);
			if(page != null) {
				page.destroy();
				pages[i] = null;
			}
		}
		
		pages = null;
	}
	
	/**
	 * A page that reports itself unmodified causes a recount over all pages, since another page
	 * may still be modified; any other notification marks the device modified.
	 */
	private Observer setDataObserver = new Observer() {
		@Override
		public void update(Observable o, Object arg) {
			if(arg instanceof GDPPageData) {
				if(! ((GDPPageData)arg).isModified())
					refreshModified();
				else
					setModified(true);
			} else {
				setModified(true);
			}
		}
	};

	/**
	 * For example, markup naming three pages on a one-slot array gives a new array of length 3
	 * with the old page 0 in it and slots 1 and 2 empty until loaded.
	 */
	public void setupPages(GDPMarkup.Page pageData) {
		// We're setting up all the pages
		numPages = pageData.getPageNames().length;
		
		// Save off the first page's data
		GDPPageData firstPage = pages[0];
		
		// If we have a different # of pages, we need to recreate the array
		if(pages == null || pages.length != numPages) {
			setPages(new GDPPageData[numPages]);
		}
		
		// Restore the first page's data
		pages[0] = firstPage;
		
		pageNames = pageData.getPageNames();
		
		DebugLog.addMessage("SetupPages called, numPages: " + numPages);
	}

	public void setPage(int page, GDPPageData data) {
		if (page < pages.length) {
			GDPPageData oldData = pages[page];
			// With no old page, or a null new one, the slot is simply replaced and nothing is
			// compared.
			if(oldData == null || data == null) {
				pages[page] = data;
				return;
			}
			
			if(oldData.getGdpGroups().length != data.getGdpGroups().length) {
				pages[page] = data;
				DebugLog.addMessage("**DATA STRUCTURES DON'T MATCH**");
				return;
			}
			
			for(int gnum = 0; gnum < oldData.getGdpGroups().length; gnum++) {
				GDPGroup oldGroup = oldData.getGdpGroups()[gnum];
				GDPGroup newGroup = data.getGdpGroups()[gnum];
				
				if(oldGroup.getElements().length != newGroup.getElements().length) {
					pages[page] = data;
					DebugLog.addMessage("**DATA STRUCTURES DON'T MATCH**");
					return;
				}
	
				// When the structures match, values are copied into the old elements, so the page
				// object and the observers already on it stay in place; a class mismatch replaces
				// the page and stops scanning that group.
				for(int elnum = 0; elnum < oldGroup.getElements().length; elnum++) {
					GDPElement oldEl = oldGroup.getElements()[elnum];
					GDPElement newEl = newGroup.getElements()[elnum];
					
					// If this element in the old group is a different type from this 
					// element in the new group, throw out the old data
					if(! oldEl.getClass().equals(newEl.getClass())) {
						pages[page] = data;
						DebugLog.addMessage("**DATA STRUCTURES DON'T MATCH**");
						break;
					}
					
					if(oldEl instanceof GDPDataElement) {
						((GDPDataElement)oldEl).setValue(((GDPDataElement)newEl).getValue(), true);
					}
				}
			}
		}
	}

	public boolean pageValid(int page) {
        if(getPages() == null)
            return false;
        
        if(page >= getPages().length)
            return false;
        
        if(getPages()[page] == null)
            return false;
        
        return true;
    }
					
	/**
	 * With reloadIfNull true, a missing or unloaded page triggers loadGDPData, and an IOException
	 * from it is only logged; with false, nothing is loaded and an index past the array gives
	 * null.
	 */
	public GDPPageData getPage(int page, boolean reloadIfNull) {
		if(reloadIfNull) {
			
			// Load the page if it hasn't been loaded yet
			if(getPages() == null || page >= getPages().length || getPages()[page] == null) {
				try {
					this.loadGDPData(page);
				} catch (IOException ex) {
					DebugLog.addMessage("IOException while loading page " + page, ex);
				}
			}
			
			if(getPages() != null) {
				// Observable.addObserver skips an observer it already holds, so calling getPage
				// again does not add setDataObserver twice.
				if(pages[page] != null)
					pages[page].addObserver(setDataObserver);
				return getPages()[page];
			} else
				return null;
		} else {
			if(getPages() == null) {
				return null;
			} else if(page < pages.length){
				if(pages[page] != null)
					pages[page].addObserver(setDataObserver);
				return pages[page];
			} else {
				return null;
			}
		}
	}
	
	public GDPPageData getPage(int page) {
		return getPage(page, false);
	}
	
	public int getNumPages() {
		return getPages().length;
	}
	
	
	public String getPageName(int i) {
		if(pageNames != null && i >= 0 && i < pageNames.length && pageNames[i] != null) {
			return pageNames[i];
		} else {
			// Falls back to a generated name, for example "Page 3" when index 3 has no stored
			// name.
			return "Page " + i;
		}
	}
	
	public String[] getPageNames() {
		return pageNames;
		}

	public void setPageNames(String[] pageNames) {
		this.pageNames = pageNames;
		}
	
	protected abstract void loadGDPData(int pageNum) throws IOException;
	public abstract void reloadGDPData() throws IOException;
	
	public GDPPageData[] getPages() {
		return pages;
	}
	
	public boolean isPageModified(int page) {
		// The bound is numPages, which is the count from the last page markup, not the array
		// length.
		if(page < numPages && pages[page] != null)
			return pages[page].isModified();
		
		return false;
	}
	
	public void setPages(GDPPageData[] pages) {
		this.pages = pages;
	}
	

	/**
	 * Pushes the new device info to every page that is already loaded; pages loaded later do not
	 * get it here.
	 */
	public void setInfo(GDPDeviceInfo info) {
		this.info = info;
		for(int i = 0; i < pages.length; i++) {
			if(pages[i] != null)
				pages[i].setElementDeviceInfo(info);
		}
	}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		
		DebugLog.addMessage("-------------- GDPDeviceData.finalize() called -------------");
	}	
}
