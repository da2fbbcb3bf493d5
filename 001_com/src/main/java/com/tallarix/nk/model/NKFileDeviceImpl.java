/*
 * Device backed by a saved zip file: the GDP info is decoded from the file's first entry when the
 * object is built, and page data is created lazily as FileDeviceData over the same file. It
 * reports itself online with status OK and the message "Saved File".
 */
package com.tallarix.nk.model;

import com.melnenix.modules.tbusprotocols.GDPDeviceInfo;
import com.tallarix.phoenix.gdpdatasupport.FileDeviceData;
import com.tallarix.phoenix.gdpdatasupport.GDPDeviceData;
import com.tallarix.phoenix.gdpdatasupport.SavedObjectXML;

import java.beans.XMLDecoder;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.ZipInputStream;

public class NKFileDeviceImpl extends AbstractNKDevice
{
	private File file;
	
	public NKFileDeviceImpl(File file)
	{
		this.file = file;
		loadGDPDeviceInfo();
	}
	
	public File getFile()
	{
		return file;
	}

	@Override
	public boolean isOnline()
	{
		return true;
	}

	@Override
	public INKDevice[] getDevices()
	{
		return new INKDevice[]{};
	}

	@Override
	public int getStatus()
	{
		return STATUS_OK;
	}

	@Override
	public String getStatusMessage()
	{
		return "Saved File";
	}

	private void loadGDPDeviceInfo()
	{
		try
		{
			ZipInputStream in = new ZipInputStream(new FileInputStream(file));
			// The info is read from the first entry whatever its name; an IOException is only
			// printed and leaves the info unset.
			in.getNextEntry();
			XMLDecoder infDecoder = new XMLDecoder(SavedObjectXML.checked(in, GDPDeviceInfo.class));
			GDPDeviceInfo inf = (GDPDeviceInfo)infDecoder.readObject();
			infDecoder.close();
			inf.setSavedFile(true);
			setGDPDeviceInfo(inf);
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	public GDPDeviceData getGDPDeviceData()
	{
		if(deviceData == null)
		{
			deviceData = new FileDeviceData(file, getGDPDeviceInfo());
			attachDataObserver();
		}
		return deviceData;
	}

}
