package com.melnenix.ipscomms.api;

import com.tallarix.tbusprotocols.TBus2Packet;

/**
 * Listeners for TBus response packets can implement this interface
 * to be notified when a new packet arrives.
 * 
 *
 */
public interface TBusPacketListener {

	/**
	 * Called by the IPS Communications Service class whenever a new packet
	 *   is received for this listening class
	 * 
	 * @param comm The particular object handling the connection
	 *   the packet was received on
	 *   
	 * @param packet The packet that was received, in parsed form
	 */
	public void packetReceived(IPSComms comm, TBus2Packet packet);
}
