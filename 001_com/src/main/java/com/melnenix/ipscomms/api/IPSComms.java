package com.melnenix.ipscomms.api;

import com.melnenix.ipscomms.IPSConnection;
import com.tallarix.tbusprotocols.TBus2Packet;

import java.net.InetAddress;

/**
 * Interface to represent a single connection to an IP Server device,
 * as retrieved by {@link IPSCommsProvider#connect}. This interface
 * follows a similar pattern to the TBus2CommsSession interfaces,
 * except that it does not control the actual connection itself.
 *
 */
public interface IPSComms {

	/**
	 * Send a GDPv7.1 packet.
	 * 
	 * @param packet Packet to send
	 */
	public void sendPacket(TBus2Packet packet);
	
	/**
	 * Register for Tbus Packet activity
	 * @param listener
	 */
	public void addTBusPacketListener(TBusPacketListener listener);
	
	/**
	 * Register for Tbus Packet activity of a given packet type
	 * @param listener
	 * @param type One of {@link #TYPE_GDP}, {@link #TYPE_NKS} or {@link #TYPE_ALL}.
	 */
	public void addTBusPacketListener(TBusPacketListener listener, int type);
	
	/**
	 * Remove TBusPacketListener from registration
	 * @param listener Listener to remove
	 */
	public void removeTBusPacketListener(TBusPacketListener listener);
	
	/**
	 * Get the connection object.
	 * 
	 * @return The object whose 'remove' function must be called
	 *   before this object can be destroyed.
	 */
	public IPSConnection getConnection();
	
	public String getName();
	
	public String getTypeName();
	
	public String getSerialNumber();
	
	public void setIPAddress(InetAddress ipAddress);
	
	public InetAddress getIPAddress();
	
	public void setPort(int port);
	
	public int getPort();
	
	/**
	 * Signifies normal packet type 
	 */
	public final static int TYPE_GDP = 0;
	
	/**
	 * Signifies NKS packet type 
	 */
	public final static int TYPE_NKS = 1;
	
	/**
	 * Signifies all packet types 
	 */
	public final static int TYPE_ALL = -1;
	
	/**
	 * Close the connection
	 */
	public void close();

}
