/*
 * Adds connection handling to a device: connect, apply or read connection settings, disconnect,
 * and expose the IPS connection and its refusal state.
 */
package com.tallarix.nk.model;

import com.melnenix.ipscomms.IPSConnection;
import com.tallarix.common.connection.ConnectionSettings;

public interface ITopNKDevice extends INKDevice
{
	void connect(boolean forceConnection);
	
	boolean update(ConnectionSettings connectionSettings);
	
	ConnectionSettings getSettings();
	
	void disconnect();
	
	IPSConnection getIPSConnection();
	
	boolean isConnectionRefused();
}
