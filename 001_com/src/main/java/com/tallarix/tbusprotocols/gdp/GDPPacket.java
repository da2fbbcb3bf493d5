/*
 * Holds the addresses, function code, sequence numbers and payload of a GDP packet, and serialises
 * them one byte per int into an array that ends in a two-byte CRC. A constructor or the setters
 * fill the fields, then getArray builds the array; copy returns a duplicate with its own payload.
 */
package com.tallarix.tbusprotocols.gdp;

import com.tallarix.tbusprotocols.CRC;
import com.tallarix.tbusprotocols.TBus2Packet;

public class GDPPacket extends TBus2Packet
{
	private byte[] dest = new byte[10];
	private byte[] source = new byte[10];
	private int funct;
	private int length;
	private int seq;
	private int respSeq;
	private byte[] data = new byte[300];
	
	/**
	 * A funct of -1 marks no function set, and a length of 0 means the 300-byte buffer holds no
	 * payload yet.
	 */
	GDPPacket() 
	{
		length = 0;
		funct = -1;
	}
	
	public
	GDPPacket(byte[] dest,byte[] source,int funct,int length,int seq,int respSeq,byte[] data)
	{
		setDest(dest);
		setSource(source);
		setFunct(funct);
		setLength(length);
		setSeq(seq);
		setRespSeq(respSeq);
		// setData runs last and resets length to data.length, so the length argument is always
		// overwritten.
		setData(data);
	}
	
	/*
	 * For general use.  The source is left blank and the seq numbers
	 * start at zero.  They can be set later if need be.
	 */
	public
	GDPPacket(String dest,int funct,byte[] data)
	{
		this(dest.getBytes(),new byte[10],funct,data.length,0,0,data);
	}
	

	@Override
	public TBus2Packet copy() 
	{
		byte[] newData = new byte[this.length];
		System.arraycopy(data, 0, newData, 0, length);
		// Only the payload is copied, so the dest and source arrays are shared with this packet.
		return new GDPPacket(getDest(),getSource(),getFunct(),getLength(),getSeq(),getRespSeq(),newData);
	}
	
	public static final byte[] BROADCAST_ADDR = 
	{ 
		(byte)0xff, 
		(byte)0xff, 
		(byte)0xff, 
		(byte)0xff, 
		(byte)0xff, 
		(byte)0xff, 
		(byte)0xff, 
		(byte)0xff, 
		(byte)0xff, 
		(byte)0xff 
	};

	@Override
	public int[] getArray() 
	{
		CRC crc = new CRC();
		// The header is 'GDP', then dest from index 3, source from 13, funct at 23, and big-endian
		// seq, respSeq and length at 24 to 29. Addresses shorter than ten bytes leave zeros.
		int[] intData = new int[length+32]; // header (30) plus data plus crc (2)
		intData[0] = 'G';
		intData[1] = 'D';
		intData[2] = 'P';
		int i;
		for (i = 0; i < dest.length; i++){
			intData[i+3] = dest[i] & 0xFF;
		}
		for (i = 0; i < source.length; i++)
		{
			intData[i+13] = source[i] & 0xFF;
		}
		intData[23] = funct;
		// For example, a seq of 300 gives 1 and 44.
		intData[24] = seq / 256;
		intData[25] = seq % 256;
		intData[26] = respSeq / 256;
		intData[27] = respSeq % 256;
		intData[28] = length / 256;
		intData[29] = length % 256;
		for (i = 0; i < length; i++)
		{
			intData[i+30] = data[i] & 0xFF;
		}
		crc.reset();
		// The CRC covers the first 30+length entries and is appended high byte first.
		crc.crcCalc(intData, 30+length);
		intData[30+length] = crc.getCRCHI();
		intData[31+length] = crc.getCRCLO();
		return intData;
	}

	public byte[] getDest() {
		return dest;
	}

	public void setDest(byte[] dest) {
		this.dest = dest;
	}

	public byte[] getSource() {
		return source;
	}

	public void setSource(byte[] source) {
		this.source = source;
	}

	public int getFunct() {
		return funct;
	}

	public void setFunct(int funct) {
		this.funct = funct;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public int getSeq() {
		return seq;
	}

	public void setSeq(int seq) {
		this.seq = seq;
	}

	public int getRespSeq() {
		return respSeq;
	}

	public void setRespSeq(int respSeq) {
		this.respSeq = respSeq;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
		// copy and getArray read exactly length bytes of payload.
		this.setLength(data.length);
	}

}
