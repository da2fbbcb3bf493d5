/*
 * A single shared, duplicate-free list of online ITopNKDevice entries; getInstance creates it on
 * the first call and is synchronized so that concurrent first calls get one instance.
 */
package com.tallarix.nk.model;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class NKIPSList
{
	private List<ITopNKDevice> onlineIPSDevices = new CopyOnWriteArrayList<ITopNKDevice>();
	private static NKIPSList instance;
	
	private NKIPSList()
	{
		
	}
	
	public static synchronized NKIPSList getInstance()
	{
		if(instance == null) instance = new NKIPSList();
		return instance;
	}
	
	public ITopNKDevice[] getOnlineIPSDevices()
	{
		// Returns a new array, so callers can hold it while devices are added or removed.
		return onlineIPSDevices.toArray(new ITopNKDevice[onlineIPSDevices.size()]);
	}

	public void addIPSDevice(ITopNKDevice device)
	{
		if(!onlineIPSDevices.contains(device))
		{
			onlineIPSDevices.add(device);
		}
	}

	public void removeIPSDevice(ITopNKDevice device)
	{
		onlineIPSDevices.remove(device);
	}
}
