/*
 * Callbacks for device changes: propertyChanged passes one of the PROP_ keys with the old and new
 * values, while deviceAdded, deviceRemoved and deviceChanged report whole devices.
 */
package com.tallarix.nk.model;

public interface INKDeviceListener
{
	public static final String	PROP_DEVICE_NAME	= "node-name";
	public static final String	PROP_STATUS			= "node-status";
	public static final String	PROP_ICON			= "node-icon";
	public static final String	PROP_MODIFIED		= "modified";
	public static final String	PROP_ONLINE			= "node-online";

	public void propertyChanged(INKDevice device, String property, Object oldValue, Object newValue);
	
	public abstract void deviceAdded(INKDevice device);
	public abstract void deviceRemoved(INKDevice device);
	public abstract void deviceChanged(INKDevice deviceNode);
}
