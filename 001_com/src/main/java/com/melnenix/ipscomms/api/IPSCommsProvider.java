package com.melnenix.ipscomms.api;

import com.melnenix.ipscomms.IPSConnection;

/**
 * Service provider interface for the creation and destruction
 * of IPSComms instances.
 *
 */
public interface IPSCommsProvider {

	/**
	 * Open the connection to the given device,
	 *   or return an existing IPSConnection object if already open.
	 * 
	 * @param ipAddress The name of the device to connect to.
	 * @param port Port to connect on.
	 * @return An IPSConnection object either newly created or retrieved
	 *   from the internal cache.
	 */
	public IPSConnection connect(String ipAddress, int port);
	
	/**
	 * Close the given connection (by deleting it from the internal cache).
	 *  
	 * @param deviceName The same string passed to connect()
	 * @return false if the object did not exist
	 */
	public boolean close(String deviceName);
}
