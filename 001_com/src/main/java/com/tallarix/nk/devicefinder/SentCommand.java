package com.tallarix.nk.devicefinder;

/**
 * This class is used for keeping track of an acknowledgement response to a command sent to the server.
 */
public class SentCommand 
{
	private int function = DeviceFinder.ONLINE_REQ;
	private MacAddress macAddress;
	
	public SentCommand() 
	{
		macAddress = null;
	}
	
	public SentCommand(int func, MacAddress mac ) 
	{
		function = func;
		macAddress = mac;
	}

	public void setFunction(int func)
	{
		function = func;
	}

	public void setMacAddress(MacAddress mac)
	{
		this.macAddress = mac;
	}

	public int getFunction()
	{
		return this.function;
	}

	public MacAddress getMacAddress()
	{
		return this.macAddress;
	}
}
