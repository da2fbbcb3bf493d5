/*
 * Shared base for NK devices: it holds the device's GDP info and device data, and turns data and
 * status changes into events for registered INKDeviceListener instances. Subclasses create
 * deviceData in their own getGDPDeviceData and must call attachDataObserver after assigning it, so
 * that data notifications reach listeners. Status comes from two bits of the info flags, and
 * pasteFrom copies page data between two devices of the same family.
 */
package com.tallarix.nk.model;

import com.melnenix.modules.tbusprotocols.GDPDeviceInfo;
import com.tallarix.phoenix.gdpdatasupport.GDPDeviceData;
import com.tallarix.phoenix.gdpdatasupport.GDPPageData;
import com.tallarix.phoenix.gdpdatasupport.send.SelectedPage;

import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.URL;
import java.util.Observable;
import java.util.Observer;

public abstract class AbstractNKDevice  implements INKDevice
{
	/**
	 * Every fire method iterates this set, and null entries are skipped rather than stopping the
	 * notification.
	 */
	private ListenerManager<INKDeviceListener> listenerManager = new ListenerManager<INKDeviceListener>();
	
	protected void firePropertyChanged(String prop, Object oldValue, Object newValue)
	{
		for(INKDeviceListener listener : listenerManager) if(listener != null) listener.propertyChanged(this, prop, oldValue, newValue);
	}
	
	private GDPDeviceInfo info;
	protected GDPDeviceData deviceData;
	
	public GDPDeviceInfo getGDPDeviceInfo()
	{
		return info;
	}
	
	public String getStatusMessage()
	{
		switch(getStatus())
		{
		case STATUS_OK: return "No Error"; 
		case STATUS_WARN: return "Warning"; 
		case STATUS_ERROR: return "Error"; 
		case STATUS_CRITICAL: return "Critical Error"; 
		// Reached when getStatus returns a value that matches none of the four constants, so an
		// override of getStatus must stay within them.
		default: throw new AssertionError();
		}
	}
	
	public int getStatus()
	{
		GDPDeviceInfo info = getGDPDeviceInfo();
		// Takes bits 1 and 2 of the flags as a value from 0 to 3, e.g. flags 0x0C gives 0x0C >> 1
		// = 6, and 6 & 3 = 2; without info the device reports STATUS_ERROR.
		if(info != null) return(info.getFlags() >> 1) & 0x3;
		return STATUS_ERROR;
	}

	public String getPrimaryIdentifier()
	{
		// Needs info to be set; a family number 12 and serial "A1" give "NK:12:A1".
		return "NK:" + getGDPDeviceInfo().getFamilyNum() + ":" + getGDPDeviceInfo().getSerialNum();
	}
	
	public void setGDPDeviceInfo(GDPDeviceInfo info)
	{
		this.info = info;
	}

	protected void fireDeviceAdded(INKDevice device)
	{
		for(INKDeviceListener listener : listenerManager) if(listener != null) listener.deviceAdded(device);
	}

	protected void fireDeviceRemoved(INKDevice device)
	{
		for(INKDeviceListener listener : listenerManager) if(listener != null) listener.deviceRemoved(device);
	}

	protected void fireDeviceChanged(INKDevice device)
	{
		for(INKDeviceListener listener : listenerManager) if(listener != null) listener.deviceChanged(device);
	}


	public void addNKDeviceListener(INKDeviceListener listener)
	{
		listenerManager.addListener(listener);
	}

	public void removeNKDeviceListener(INKDeviceListener listener)
	{
		listenerManager.removeListener(listener);
	}

	
	
	@Override
	public String toString()
	{
		return info.getName() + "-" + info.getSerialNum();
	}

	
	/**
	 * Must run after deviceData is assigned; both subclasses call it right after creating their
	 * data lazily, and with no data it does nothing.
	 */
	protected void attachDataObserver()
	{
		if (deviceData != null) deviceData.addObserver(dataModifiedObserver);
	}
	
	/**
	 * Every data notification reports the current modified flag as PROP_MODIFIED; only a
	 * notification whose argument is the data object itself also fires deviceChanged.
	 */
	private Observer dataModifiedObserver = new Observer()
	{
		@Override
		public void update(Observable o, Object arg)
		{ 
			firePropertyChanged(INKDeviceListener.PROP_MODIFIED, null, deviceData.isModified());
			if (arg == deviceData) 
			{
				fireDeviceChanged(AbstractNKDevice.this);
			}
		} 
	};

	@Override
	public URL getIconURL()
	{
		return null;
	}

	@Override
	public void reload()
	{
		GDPDeviceData data = this.getGDPDeviceData();
		if(data != null) try
		{
			data.reloadGDPData();
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		
		// Sent even when there was no data or the reload failed, so listeners always see the
		// device as unmodified afterwards.
		firePropertyChanged(INKDeviceListener.PROP_MODIFIED, null, false);
		fireDeviceChanged(this);
	}

	@Override
	public void reboot()
	{
	}

	@Override
	public void sendConfig(SelectedPage[] pages, ActionListener percentListener) throws IOException
	{
	}

	@Override
	public void sendFirmware(byte[] data, ActionListener percentListener) throws IOException
	{
	}

	@Override
	public SmartPasteReturn pasteFrom(INKDevice pasteFromDevice, int[] pages)
	{
		if(pasteFromDevice == null) return SmartPasteReturn.DEVICE_NULL;
		boolean pasteSuccess = false;
		GDPDeviceInfo pasteToInfo = getGDPDeviceInfo();
		GDPDeviceInfo pasteFromInfo = pasteFromDevice.getGDPDeviceInfo();
		GDPDeviceData pasteFromData = pasteFromDevice.getGDPDeviceData();
		GDPDeviceData pasteToData = getGDPDeviceData();
		if(pasteToInfo == null || pasteFromInfo == null || pasteFromData == null || pasteToData == null) return SmartPasteReturn.PAGE_LOAD_ERROR;
		if(pasteToInfo.getFamilyNum() != pasteFromInfo.getFamilyNum()) return SmartPasteReturn.DEVICE_MISMATCH;
		pasteToData.getPage(0, true); // page 0 lists the pages, so that the page numbers below are known
		pasteFromData.getPage(0, true);

		if(pages != null)
		{
			for(int pageNum : pages)
			{
				// Negative pages and pages above either device's page count are skipped silently,
				// so a list made only of such pages ends in PAGE_LOAD_ERROR.
				if(pageNum < 0 || pageNum > pasteToData.getNumPages() || pageNum > pasteFromData.getNumPages()) continue; // skip invalid pages
				GDPPageData toData = pasteToData.getPage(pageNum, true);
				if(toData != null)
				{
					GDPPageData fromData = pasteFromData.getPage(pageNum, true);
					toData.pasteFrom(fromData);
					pasteSuccess = true;
				}
			}
		}
		else // paste everything
		{
			// Copies the pages both devices have, e.g. 5 source pages and 3 target pages copy
			// pages 0, 1 and 2.
			for(int pageNum = 0; pageNum < Math.min(pasteFromData.getNumPages(), pasteToData.getNumPages()); pageNum++)
			{
				GDPPageData toData = pasteToData.getPage(pageNum, true);
				if(toData != null)
				{
					GDPPageData fromData = pasteFromData.getPage(pageNum, true);
					toData.pasteFrom(fromData);
					pasteSuccess = true;
				}
			}
		}
		// Success means at least one target page loaded; an empty page list or no loadable target
		// page returns PAGE_LOAD_ERROR without firing an event.
		if(pasteSuccess)
		{
			fireDeviceChanged(AbstractNKDevice.this);
			return  SmartPasteReturn.SUCCESS;
		}
		else
		{
			return SmartPasteReturn.PAGE_LOAD_ERROR;
		}
	}
}
