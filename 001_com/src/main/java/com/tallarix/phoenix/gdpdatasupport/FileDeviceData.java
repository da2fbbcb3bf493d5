/*
 * Loads a device's pages from a zip file laid out as one leading entry, then a page-name list and
 * then one .gdp entry per page. The page-name entry is decoded as a String[], after which the file
 * is opened again and every later entry is read whole and passed to decodePageData with indexes 0,
 * 1, 2 and so on. reloadGDPData drops the loaded pages so that the next getPage(i, true) reads the
 * file again.
 */
package com.tallarix.phoenix.gdpdatasupport;

import com.melnenix.modules.tbusprotocols.GDPDeviceInfo;
import com.tallarix.tbusprotocols.DebugLog;

import java.beans.XMLDecoder;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileDeviceData extends GDPDeviceData {
	
	private File file;
	
	public FileDeviceData(File file, GDPDeviceInfo info) {
		super(info);
		this.file = file;
	}

	public File getFile() {
		return file;
	}
	
	@Override
	protected void loadGDPData(int pageNum) throws IOException {
		
		ZipInputStream in = null;
		
		try {
			in = new ZipInputStream(new FileInputStream(file));
			
			in.getNextEntry();
			// The second entry in the zip file should always be pagesInfo.xml.  It
			// contains the basic page information.
			in.getNextEntry();
			XMLDecoder dataDecoder = new XMLDecoder(SavedObjectXML.checked(in, String[].class));
			String[] pageNames = (String[])dataDecoder.readObject();
			dataDecoder.close();
			
			in = new ZipInputStream(new FileInputStream(file));
			in.getNextEntry();
			in.getNextEntry();

			// Every entry after the device info and page info is a .gdp file.
			// The first .gdp file has an index of 0.
			int tempPageNum = 0;
			
			while (true) {
				ZipEntry entry = in.getNextEntry();
				if (entry == null) break;
				
				ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
				
				byte[] buffer = new byte[1000];

				int n;
				// ZipInputStream.read returns -1 at the end of the current entry, so this loop
				// gathers exactly one entry's bytes.
				while ((n = in.read(buffer)) > -1) {
					byteStream.write(buffer, 0, n);	
				}

				byte[] bytes = byteStream.toByteArray();

				decodePageData(bytes, tempPageNum);
				
				tempPageNum++;
			}
			in.close();
		} catch (FileNotFoundException ex) {
			DebugLog.addMessage("AbstractGDPDataSupport.run: " + ex);
		} catch (IOException ex) {
			throw ex;
		} finally {
			if (in != null)
				in.close();
		}
	}
	
	@Override
	public void reloadGDPData() {
		// A fresh array of the same length keeps the page count but marks every page as not
		// loaded, which makes getPage(i, true) call loadGDPData again.
		setPages(new GDPPageData[getNumPages()]);
		setModified(false);
		setChanged();
		notifyObservers(this);
	}

}
