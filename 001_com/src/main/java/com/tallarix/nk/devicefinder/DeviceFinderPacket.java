package com.tallarix.nk.devicefinder;

public class DeviceFinderPacket {
	private DeviceFinderInfo info;
	private MacAddress macAddress;
	private int function;
	private boolean ok;
	
	public DeviceFinderPacket (DeviceFinderInfo info, MacAddress mac, int func) {
		ok = true;
		this.info = info;
		this.macAddress = mac;
		this.function = func;
	}
	
	public DeviceFinderPacket (DeviceFinderInfo info, MacAddress mac, int func, boolean isOK) {
		this(info, mac, func);
		setOk(isOK);
	}

	/**
	 * @return the info
	 */
	public DeviceFinderInfo getInfo() {
		return info;
	}

	/**
	 * @param info the info to set
	 */
	public void setInfo(DeviceFinderInfo info) {
		this.info = info;
	}

	/**
	 * @return the macAddress
	 */
	public MacAddress getMacAddress() {
		return macAddress;
	}

	/**
	 * @param macAddress the macAddress to set
	 */
	public void setMacAddress(MacAddress macAddress) {
		this.macAddress = macAddress;
	}

	/**
	 * @return the function
	 */
	public int getFunction() {
		return function;
	}

	/**
	 * @param function the function to set
	 */
	public void setFunction(int function) {
		this.function = function;
	}

	/**
	 * @return the ok
	 */
	public boolean isOk() {
		return ok;
	}

	/**
	 * @param ok the ok to set
	 */
	public void setOk(boolean ok) {
		this.ok = ok;
	}

}
