/*
 * Holds one device's network settings: MAC, IP address, netmask, gateway and port, plus an
 * attached GDPDeviceInfo and an update flag. The getAttr method reads the five named settings back
 * by the names listed in attrNames. The copy method gives callers a separate holder that can be
 * stored or edited on its own.
 */
package com.tallarix.nk.devicefinder;

import com.melnenix.modules.tbusprotocols.GDPDeviceInfo;

/**
 * DeviceFinderInfo contains the properties of an Online Device Finder return.<br>
 * <p>
 * Each property has an attribute name, and getAttr returns the value associated<br>
 * with an attribute name as an object.
 */
public class DeviceFinderInfo {
	// Attribute values
	private Boolean update = new Boolean(false);
	private GDPDeviceInfo info;
	private MacAddress macAddress;
	private String IPAddress;
	private String netmask;
	private String gateway;
	private Integer port;
	
	// Static constant attribute names
	private static final String MAC_ADDRESS_STR	= "macAddress";
	private static final String IP_ADDRESS_STR	= "ipAddress";
	private static final String NETMASK_STR		= "netmask";
	private static final String GATEWAY_STR		= "gateway";
	private static final String PORT_STR		= "port";

	// Static array of attribute names
	private static final String[] attrNames = {
		MAC_ADDRESS_STR,
		IP_ADDRESS_STR,
		NETMASK_STR,
		GATEWAY_STR,
		PORT_STR,
	};
	
	/**
	 * An empty record: every string is empty, the MAC is all-zero ("00:00:00:00:00:00" by
	 * MacAddress's no-arg constructor), info is null and port defaults to 5000.
	 */
	public DeviceFinderInfo() {
		this.info = null;
		this.macAddress = new MacAddress();
		this.IPAddress = new String();
		this.netmask = new String();
		this.gateway = new String();
		this.port = new Integer(5000);
	}
	
	/**
	 * Stores the given references as they are, so the caller's MacAddress object is now shared
	 * with this record.
	 */
	public DeviceFinderInfo(GDPDeviceInfo info, MacAddress mac, String IP,
			String netm, String gate, int port) {

		setInfo(info);
		this.macAddress = mac;
		this.IPAddress = IP;
		this.netmask = netm;
		this.gateway = gate;
		this.port = new Integer(port);

	}
	
	/**
	 * Only the holder is new: the MacAddress and GDPDeviceInfo objects are shared with the
	 * original, so changing MAC bytes in place shows in both. The update flag is not carried over
	 * and the copy starts at false.
	 */
	public DeviceFinderInfo copy() 
	{
		return new DeviceFinderInfo (	this.getInfo(),
										this.getMacAddress(),
										this.getIPAddress(),
										this.getNetmask(),
										this.getGateway(),
										this.getPort()
		);
	}

	public void setUpdate(boolean value) {
		update = new Boolean(value);
	}

	public void setMacAddress(MacAddress value) 
	{
		this.macAddress = value;
	}

	public void setIPAddress(String value) 
	{
		this.IPAddress = value;
	}
	
	public void setNetmask(String value) 
	{
		this.netmask = value;
	}

	public void setGateway(String value) 
	{
		this.gateway = value;
	}

	public void setPort(int value) 
	{
		this.port = new Integer(value);
	}
	
	public boolean getUpdate() 
	{
		return update.booleanValue();
	}

	public MacAddress getMacAddress() 
	{
		return this.macAddress;
	}

	public String getIPAddress() 
	{
		return this.IPAddress;
	}

	public String getNetmask() 
	{
		return this.netmask;
	}

	public String getGateway() 
	{
		return this.gateway;
	}

	public int getPort() 
	{
		return this.port.intValue();
	}

	/**
	 * @return the info
	 */
	public GDPDeviceInfo getInfo() {
		return info;
	}

	/**
	 * @param info the info to set
	 */
	public void setInfo(GDPDeviceInfo info) {
		this.info = info;
	}

	public static String[] getAttrNames() {
		return attrNames;
	}
	
	/**
	 * Names must match exactly, since equals is case-sensitive; a null or unknown name gives null.
	 * The update flag and info cannot be read this way. For example, on a default record
	 * getAttr("port") gives 5000.
	 */
	public Object getAttr(String name) {
		if (MAC_ADDRESS_STR.equals(name)) return getMacAddress();
		if (IP_ADDRESS_STR.equals(name))  return getIPAddress();
		if (NETMASK_STR.equals(name))     return getNetmask();
		if (GATEWAY_STR.equals(name))     return getGateway();
		if (PORT_STR.equals(name))        return new Integer(getPort());
		
		return null;
	}
}
