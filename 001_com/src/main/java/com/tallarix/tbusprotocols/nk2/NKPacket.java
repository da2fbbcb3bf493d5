package com.tallarix.tbusprotocols.nk2;

import com.tallarix.tbusprotocols.CRC;
import com.tallarix.tbusprotocols.TBus2Packet;

import java.net.InetAddress;

/**
 * Representation of a NetworkKnight Packet.
 * 
 * <p>A NK packet is transmitted over the NetworkKnight network. NK packets are sent and received
 * from the NK protocol.
 *
 */
public class NKPacket  extends TBus2Packet {

	public NKPacket(){}
	
	/**
	 * Initializes an NK packet with addresses, a request and data.
	 * @param dst- the destination address of this NK packet
	 * @param src - the sender address of this NK packet
	 * @param req- the request of this NK packet
	 * @param d - the data of this NK packet
	 */
	public NKPacket(int dst, int src,  int req, byte[] d) {
		dest = dst;
		source= src;
		function = req;
		length = d.length;
		data = d;
	}
	
	/**
	 * Initializes an NK packet with a request. The sender address is the maximum
	 * NK address and the destination address is the broadcast address.
	 * @param r- the request of this NK packet
	 * @param d - the data of this NK packet
	 */
	NKPacket(int r,  byte[] d) {
		this(NKProtocol.BROADCAST, NKProtocol.MAX_ADDR, r, d);
	}

	@Override
	public TBus2Packet copy() {
		NKPacket rv = new NKPacket();
		byte[] ddata = new byte[length];
		System.arraycopy(data, 0, ddata, 0, length);
		rv.setDest(getDest());
		rv.setSource(getSource());
		rv.setFunction(getFunction());
		rv.setLength(getLength());
		rv.setData(ddata);
		return rv;
	}
	/**
	 * gets the integer array for this packet.
	 * @return Returns the integer array of this packet.
	 */
	@Override
	public int[] getArray(){
	
		// Create a CRC Object to calculate the Packet CRC
		CRC mycrc = new CRC();
		
		// Allocate space for the array
		int[] dataArray = new int [length+NKProtocol.NK_HEADER_SIZE + 2];

		dataArray[0] = NKProtocol.NK_HEADER[0];
		dataArray[1] = NKProtocol.NK_HEADER[1];
		dataArray[2] = NKProtocol.NK_HEADER[2];
		dataArray[3] = getDest();
		dataArray[4] = getSource();
		dataArray[5] = getFunction();
		dataArray[6] = getLength();
		
		for (int i=0; i<length; i++)
			dataArray[i+NKProtocol.NK_HEADER_SIZE] = data[i] & 0xFF;

		// Calculate the CRC (using just the header and data)
		mycrc.reset();
		mycrc.crcCalc(dataArray, length+NKProtocol.NK_HEADER_SIZE);
		dataArray[length+NKProtocol.NK_HEADER_SIZE] = mycrc.getCRCHI();
		dataArray[length+NKProtocol.NK_HEADER_SIZE+1] = mycrc.getCRCLO();
		return dataArray;
	}

	/**
	 * @return Returns length.
	 */
	public int getLength() {
		return length;
	}
	/**
	 * @param length The length to set.
	 */
	public void setLength(int length) {
		this.length = length;
	}
	/**
	 * @return Returns dest.
	 */
	public int getDest() {
		return dest;
	}
	/**
	 * @param dest The dest to set.
	 */
	public void setDest(int dest) {
		this.dest = dest;
	}
	
	/**
	 * @return Returns source.
	 */
	public int getSource() {
		return source;
	}
	/**
	 * @param source The source to set.
	 */
	public void setSource(int source) {
		this.source = source;
	}
	/**
	 * @return Returns function.
	 */
	public int getFunction() {
		return function;
	}
	/**
	 * @param function The function to set.
	 */
	public void setFunction(int function) {
		this.function = function;
	}
	/**
	 * @return Returns data.
	 */
	public byte[] getData() {
		return data;
	}
	/**
	 * @param data The data to set.
	 */
	public void setData(byte[] data) {
		this.data = data;
	}
	
	/**
	 * Gets the IPS address - used in incoming NK packets
	 * @return returns the source address of a packet from an IPS
	 */
	public InetAddress getIpsAddr() {
		return ipsAddr;
	}
	/**
	 * Set the IPS address - used in incoming NK packets
	 * @param ipsAddr the source address of the packet from an IPS
	 */
	public void setIpsAddr(InetAddress ipsAddr) {
		this.ipsAddr = ipsAddr;
	}
	
	private int source, dest, function, length;
	
	private byte[] data;

	private InetAddress ipsAddr;
}
