package com.tallarix.nk.model;

import com.melnenix.ipscomms.IPSConnection;
import com.tallarix.common.connection.ConnectionSettings;

public interface ITopNKDevice extends INKDevice
{
	void connect(boolean callDefaultPage);
	
	boolean update(ConnectionSettings connectionSettings);
	
	ConnectionSettings getSettings();
	
	void disconnect();
	
	IPSConnection getIPSConnection();
	
	boolean isConnectionRefused();
}
