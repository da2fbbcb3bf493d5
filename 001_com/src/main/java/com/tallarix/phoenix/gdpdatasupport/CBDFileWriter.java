/*
 * Saves a device's GDP data as a zip archive: it first fetches every page from the device, then
 * writes an XML-encoded device info entry, an XML-encoded page-name array and one entry of GDP
 * bytes per page. Progress is published through Observable: the status text and page counters
 * change, and observers are notified with this writer as the argument, before and after each page.
 * writeToFile resets the counters, so the load and save fractions describe the current run.
 */
package com.tallarix.phoenix.gdpdatasupport;

import com.melnenix.modules.tbusprotocols.GDPDeviceInfo;
import com.tallarix.nk.model.INKDevice;

import java.beans.XMLEncoder;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Observable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class CBDFileWriter extends Observable {
	private INKDevice device;
	
	private int pagesLoaded = 0;
	private int pagesSaved = 0;
	private String status;
	private boolean isComplete = false;
	
	public CBDFileWriter(INKDevice device) {
		this.device = device;
	}

	public String getStatus() {
		return status;
	}
	
	public boolean isComplete() {
		return isComplete;
	}
	
	public int getPagesLoaded() {
		return pagesLoaded;
	}
	
	public int getPagesSaved() {
		return pagesSaved;
	}
	
	/**
	 * Returns a fraction from 0 to 1, not a percent: with 3 of 4 pages loaded it gives 0.75, and
	 * with zero pages it reports 1.
	 */
	public double getPercentPagesLoaded() {
		int numPages = device.getGDPDeviceData().getNumPages();
		
		if(numPages == 0) {
			return 1;
		}
		
		return ((double)pagesLoaded) / numPages;
	}
	
	public double getPercentPagesSaved() {
		int numPages = device.getGDPDeviceData().getNumPages();
		
		if(numPages == 0) {
			return 1;
		}
		
		return ((double)pagesSaved) / numPages;
	}
	
	/**
	 * Stops at the first page whose fetch returns null and returns false, leaving pagesLoaded at
	 * the number of pages fetched so far.
	 */
	public boolean loadAllPages() {
        
		status = "Loading all pages";
		setChanged();
		notifyObservers(this);
		
		for(int i = 0; i < device.getGDPDeviceData().getNumPages(); i++) {
			String[] pageNames = device.getGDPDeviceData().getPageNames();
			
			// Page names may be absent or shorter than the page count, so the index is shown
			// instead.
			if(pageNames != null && pageNames.length > i) {
				status = "Loading page " + device.getGDPDeviceData().getPageNames()[i];
			} else {
				status = "Loading page " + i;
			}
			setChanged();
			notifyObservers(this);
			
			if(device.getGDPDeviceData().getPage(i, true) == null) {
				return false;
			}
			
			pagesLoaded++;
			
			setChanged();
			notifyObservers(this);
		}
		
		return true;
	}
	
	public boolean isPageLoadComplete() {
		if(pagesLoaded == device.getGDPDeviceData().getNumPages())
			return true;
		else
			return false;
	}
	
	/**
	 * Returns false before creating the file if any page fails to load; an IOException propagates
	 * after the finally block closes the streams.
	 */
	public boolean writeToFile(File saveFile) throws IOException {
		isComplete = false;
		pagesLoaded = 0;
		pagesSaved = 0;
		
		if(!loadAllPages()) {
			return false;
		}
		FileOutputStream fileos = null;
		ZipOutputStream zipos = null;
		
		try {
			status = "Saving device info";
			setChanged();
			notifyObservers(this);
			// Encoding goes to memory first, because closing the XMLEncoder also closes its target
			// stream, which must not be the zip stream.
			ByteArrayOutputStream savedos = new ByteArrayOutputStream();
			
			XMLEncoder infoEncoder = new XMLEncoder(savedos);
					
			GDPDeviceInfo info = device.getGDPDeviceInfo();
			
			infoEncoder.writeObject(info);
			
			infoEncoder.close();

			fileos = new FileOutputStream(saveFile);
			zipos = new ZipOutputStream(fileos);
			
			zipos.putNextEntry(new ZipEntry("savedDeviceInfo.xml"));
			zipos.write(savedos.toByteArray());
			
			status = "Saving page info";
			setChanged();
			notifyObservers(this);
			
			ByteArrayOutputStream pageInfoOs = new ByteArrayOutputStream();
			
			XMLEncoder pageInfoEncoder = new XMLEncoder(pageInfoOs);

			pageInfoEncoder.writeObject(device.getGDPDeviceData().getPageNames());
			pageInfoEncoder.close();
			
			zipos.putNextEntry(new ZipEntry("pagesInfo.xml"));
			zipos.write(pageInfoOs.toByteArray());
			
			for(int i = 0; i < device.getGDPDeviceData().getNumPages(); i++) {
				String[] pageNames = device.getGDPDeviceData().getPageNames();
				if(pageNames != null && pageNames.length > i) {
					status = "Saving page " + device.getGDPDeviceData().getPageNames()[i];
				} else {
					status = "Saving page " + i;
				}
				setChanged();
				notifyObservers(this);
				
				// Entries are named by page index, so page 2 becomes "2.gdp"; the names exist only
				// in pagesInfo.xml.
				zipos.putNextEntry(new ZipEntry(i + ".gdp"));
				
				zipos.write(device.getGDPDeviceData().getPage(i, true).getGDPBytes());
				
				pagesSaved++;
				
				setChanged();
				notifyObservers(this);
			}
			
			// The archive is finished before isComplete is set, so a failure while closing leaves
			// it false.
			zipos.close();
			isComplete = true;
			status = "Save complete";
			setChanged();
			notifyObservers(this);
			
		} finally {
			// Close errors are swallowed so they cannot hide an exception already thrown in the
			// try block.
			if(zipos != null)
				try { zipos.close(); } catch(Exception e) {} 
			
			if(fileos != null) 
				try { fileos.close(); } catch(Exception e) {}
		}

		return isComplete;
	}
}
