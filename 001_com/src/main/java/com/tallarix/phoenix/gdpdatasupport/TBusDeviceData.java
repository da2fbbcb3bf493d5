/*
 * Loads GDP page data for one device over an IPSConnection. loadGDPData reads a page's raw bytes
 * from the connection while holding a lock on the connection's address object, then hands them to
 * decodePageData. If decoding throws, it pauses for a random time and repeats both the read and
 * the decode. reloadGDPData drops all loaded pages and tells observers.
 */
package com.tallarix.phoenix.gdpdatasupport;

import com.melnenix.ipscomms.IPSConnection;
import com.melnenix.modules.tbusprotocols.GDPDeviceInfo;
import com.tallarix.tbusprotocols.DebugLog;

import java.io.IOException;
import java.io.InputStream;

public class TBusDeviceData extends GDPDeviceData {
	
	private IPSConnection ips;

	public TBusDeviceData(IPSConnection ipsComms, GDPDeviceInfo info) {
		super(info);
		ips = ipsComms;
	}
	
	@Override
	protected void loadGDPData(int pageNum) throws IOException {	
		if (info==null){
			throw new IOException("Unable to read GDP Device Info");
		}
		if (info.isSavedFile()) return; // nothing to load from the device for a saved file
		// Retry reading and decoding if decoding fails
		int retries = 0;
		while(true){
			byte[]           dataArray     = null;
			InputStream      in            = null;

			// Threads that lock the same address object take turns, and the lock covers opening,
			// reading and closing the stream.
			synchronized (ips.getAddr()) {
				in = ips.getInputStream(info.getSerialNum(), pageNum);
				if (in==null){
					throw new IOException("Unable to get GDP Input Stream");
				}
				// The buffer is sized from available() and filled by a single read, so the bytes
				// decoded are those available at that moment.
				dataArray = new byte[in.available()];
				in.read(dataArray); // read in all data
				in.close();
			}
			// Only a RuntimeException from decoding is retried; an IOException from the stream
			// propagates at once. Each failure waits 1 to 5 seconds, and the fifth failure, when
			// retries reaches 5, ends in an IOException carrying the decode error; an interrupted
			// wait also ends the attempts.
			try {
				decodePageData(dataArray,pageNum);
				break;
			} catch (RuntimeException ex) {
				DebugLog.addMessage("Exception decoding page data", ex);
				try {
					Thread.sleep(1000+(int)(Math.random()*4000));
				} catch (InterruptedException e) {
					throw new IOException("Exception decoding page data", ex);
				}
				retries++;
				// Max retries:
				if (retries>4) {
					throw new IOException("Exception decoding page data", ex);
				}
			}
			
		}
	}


	@Override
	public void reloadGDPData() throws IOException {
		// Replaces the pages with a new array of getNumPages() entries, all null, clears the
		// modified flag and notifies observers with this object.
		setPages(new GDPPageData[getNumPages()]);
		setModified(false);
		setChanged();
		notifyObservers(this);
	}

}
