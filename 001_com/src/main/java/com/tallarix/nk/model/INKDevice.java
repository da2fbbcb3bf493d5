/*
 * A device node that can hold child nodes from getDevices, reports a status code from 0 to 3
 * matching the STATUS_ constants plus a message, and notifies registered INKDeviceListener
 * objects. It can be reloaded or rebooted, be sent configuration pages or firmware bytes, and run
 * pasteFrom, which reports one of the SmartPasteReturn outcomes.
 */
package com.tallarix.nk.model;

import com.melnenix.modules.tbusprotocols.GDPDeviceInfo;
import com.tallarix.phoenix.gdpdatasupport.GDPDeviceData;
import com.tallarix.phoenix.gdpdatasupport.send.SelectedPage;

import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.URL;

public interface INKDevice
{
	public static final int STATUS_OK = 0;
	public static final int STATUS_WARN = 1;
	public static final int STATUS_ERROR = 2;
	public static final int STATUS_CRITICAL = 3;
	
	
	public abstract boolean isOnline();
	
	public abstract INKDevice[] getDevices();

	public abstract int getStatus();
	
	public abstract String getStatusMessage();
	
	public abstract void addNKDeviceListener(INKDeviceListener listener);
	public abstract void removeNKDeviceListener(INKDeviceListener listener);
	public abstract String getPrimaryIdentifier();
	public abstract GDPDeviceInfo getGDPDeviceInfo();
	public abstract GDPDeviceData getGDPDeviceData();
	public abstract URL getIconURL();
	public void reload();
	public void reboot();
	public void sendConfig(SelectedPage[] pages, ActionListener percentListener) throws IOException;
	public void sendFirmware(byte[] arrayData, ActionListener percentListener) throws IOException;
	public SmartPasteReturn pasteFrom(INKDevice device, int[] pages);
	/**
	 * pasteFrom declares no checked exception and reports its result through these values.
	 */
	enum SmartPasteReturn
	{
		SUCCESS,
		DEVICE_NULL,
		DEVICE_MISMATCH,
		PAGE_LOAD_ERROR;
		
	};
}
