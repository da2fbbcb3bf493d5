package com.tallarix.tbusprotocols;

/**
 * A packet of one of the TBus-II protocols (GDP, NK2), as sent to and
 * received from an IPS.
 */
public abstract class TBus2Packet {

	/**
	 * @return a deep copy of this packet, of the same class
	 */
	public abstract TBus2Packet copy();

	/**
	 * @return the whole frame, from the magic characters to the CRC, one
	 *         unsigned byte (0..255) per element
	 */
	public abstract int[] getArray();
}
