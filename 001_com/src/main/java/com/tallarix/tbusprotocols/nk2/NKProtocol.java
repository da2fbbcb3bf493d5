package com.tallarix.tbusprotocols.nk2;

import com.tallarix.tbusprotocols.DebugLog;
import com.tallarix.tbusprotocols.TBus2Protocol;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;

/**
 * The NetworkKnight 2 protocol
 * 
 * <p>The NetworkKnight 2 TBus-II protocol.
 * <IMG SRC="doc-files/NK2Packet.jpg" ALIGN="top">
 *
 */
public class NKProtocol extends TBus2Protocol{

	/* Constants */
	/** The broadcast NK address */
	public static final int BROADCAST = 0x00;
	
	/** The minimum value for an NK address */
	public static final int MIN_ADDR =  0x01;
	
	/** The maximum value for an NK address */
	public static final int MAX_ADDR =  0xFE;
	
	/** The value for a NULL parameter */
	public static final int NULL_VAL = 0xFFFF;  // High bit is set in a NULL value for parameters of variable length levels
	
	/** The number of sources */
	public static final int NUM_SOURCE = 0xFFFE;

	/** The number of destinations */
	public static final int NUM_DEST = 0xFFFE;
	
	/** The number of levels */
	public static final int NUM_LEVELS = 32;
	
	/** The names of the functions for indexing */
	public static final String[] FUNCTION_NAMES = {
		"STATUS_REQ",              // 0
		"STATUS_RSP",               
		"MULTI_STATUS_REQ",        
		"MULTI_STATUS_RSP",         
		"SWITCH_REQ",              
		"SWITCH_RSP",
		"PROTECT_REQ",
		"PROTECT_RSP",
		"PROTECT_STATUS_REQ",
		"PROTECT_STATUS_RSP",
		"MC_DEASN_REQ",            // 10
		"MC_DEASN_RSP",
		"DEVICE_LINK_MSG",
		"0x0D",
		"0x0E",
		"0x0F",
		"VIRTUAL_STATUS_REQ",
		"VIRTUAL_STATUS_RSP",
		"VIRTUAL_MULTI_STATUS_REQ",
		"VIRTUAL_MULTI_STATUS_RSP",
		"VIRTUAL_SWITCH_REQ",      // 20
		"VIRTUAL_SWITCH_RSP", 
		"VIRTUAL_PROTECT_REQ",
		"VIRTUAL_PROTECT_RSP",
		"VIRTUAL_PROTECT_STATUS_REQ",
		"VIRTUAL_PROTECT_STATUS_RSP",
		"VIRTUAL_MC_DEASN_REQ",
		"VIRTUAL_MC_DEASN_RSP"
	};	

	/* The function values for the NK packet */
	public static final int STATUS_REQ = 0x00;
	public static final int STATUS_RSP = 0x01;
	public static final int MULTI_STATUS_REQ = 0x02;
	public static final int MULTI_STATUS_RSP = 0x03;
	public static final int SWITCH_REQ = 0x04;
	public static final int SWITCH_RSP = 0x05;
	public static final int PROTECT_REQ = 0x06;
	public static final int PROTECT_RSP = 0x07;
	public static final int PROTECT_STATUS_REQ = 0x08;
	public static final int PROTECT_STATUS_RSP = 0x09;
	public static final int MC_DEASN_REQ = 0x0A;
	public static final int MC_DEASN_RSP = 0x0B;
	public static final int DEVICE_LINK_MSG = 0x0C;
	public final static int VIRTUAL_STATUS_REQ = 0x10;
	public final static int VIRTUAL_STATUS_RSP = 0x11;
	public final static int VIRTUAL_MULTI_STATUS_REQ = 0x12;
	public final static int VIRTUAL_MULTI_STATUS_RSP = 0x13;
	public final static int VIRTUAL_SWITCH_REQ = 0x14;
	public final static int VIRTUAL_SWITCH_RSP = 0x15;
	public final static int VIRTUAL_PROTECT_REQ = 0x16;
	public final static int VIRTUAL_PROTECT_RSP = 0x17;
	public final static int VIRTUAL_PROTECT_STATUS_REQ = 0x18;
	public final static int VIRTUAL_PROTECT_STATUS_RSP = 0x19;
	public final static int VIRTUAL_MC_DEASN_REQ = 0x1A;
	public final static int VIRTUAL_MC_DEASN_RSP = 0x1B;

	/* Protect command. */
	public static final byte PROTECT_OFF = 0x00;
	public static final byte PROTECT_ON = 0x01;
	public static final byte PROTECT_REFRESH = 0x02;
	
	/* The TBOLT devices sub-types */
	// NK2
	public final static int LINK_REQUEST_ALL = 0x00;
	public final static int LINK_DEST = 0x01;
	public final static int LINK_LEVEL = 0x02;
	public final static int LINK_SOURCE = 0x03;
	public final static int LINK_SRC_PAGE = 0x04;
	public final static int LINK_DST_PAGE = 0x05;
	public final static int LINK_CHOP = 0x06;
	public final static int LINK_TAKE = 0x07;
	public final static int LINK_MACRO = 0x08;
	public final static int LINK_MC = 0x09;
	public final static int LINK_PROTECT = 0x0A;
	public final static int LINK_KEY = 0x0B;
	public final static int LINK_LOCK = 0x0C;
	public final static int LINK_CUTBUS = 0x0D;

	/* Constants used in TBOLT Links */
	// Take flag
	public final static int WAIT_FOR_TAKE = 0x0;
	public final static int TAKE_SUCCESS = 0x1;
	public final static int TAKE_CANCEL = 0x2;

	// Recording flag
	public final static int STOP_RECORD = 0x0;
	public final static int START_RECORD = 0x1;

	// Lock flag
	public final static int UNLOCK = 0x0;
	public final static int LOCK = 0x1;

	// Mode flag
	public final static int NORMAL = 0x0;
	public final static int CUTBUS_MODE = 0x1;

	/* The NK header size in bytes */
	public static final int NK_HEADER_SIZE = 7;

	/** The NK match bytes for parsing */
	public static final char NK_HEADER[] = {'N', 'K', '2'};

	/**
	 * Determines if data starts with the NK match bytes
	 * @param msg - the first three bytes of an NK packet
	 * @return whether the data is an NK packet
	 */
	@Override
	public boolean isForMe(byte[] msg) {
		// msg must hold at least three bytes; each is compared with the ASCII match characters.
		for (int i = 0; i < 3; i++) {
			if (msg[i] != NK_HEADER[i])
				return false;
		}

		return true;

	}
	
	/**
	 * Tests if the function of this packet is valid
	 * @param func the function of the NK Packet
	 * @return if the function is valid
	 */
	private boolean functionIsOK(int func) {

		boolean isOk = false;
		
		// Accepts 0x00 to 0x0C and 0x10 to 0x1B; func is already masked to 0..255, so no lower
		// bound is needed. Values 0x0D to 0x0F are rejected even though FUNCTION_NAMES holds
		// placeholder entries for them.
		if (func <= DEVICE_LINK_MSG)
			isOk = true;
		else if ( (func >= VIRTUAL_STATUS_REQ) && (func <= VIRTUAL_MC_DEASN_RSP) )
			isOk = true;
			
		return isOk;
	}
	
	/**
	 * Tests if the length of this packet is valid
	 * @param function - the function of the NK packet
	 * @param length - the length of the NK packet
	 * @return if the length is valid
	 */
	private boolean lengthIsOK(int function, int length) {

		boolean isOK = false;
		
		// Lengths here are payload byte counts. Functions without a case, DEVICE_LINK_MSG and
		// every virtual function, accept any length from 0 to 255.
		switch (function) {
		case STATUS_REQ:
			isOK = (length == 6 ? true : false);
			break;
		case STATUS_RSP:
			isOK = (length == 9 ? true : false);
			break;
		case MULTI_STATUS_REQ:
			isOK = (length == 8 ? true : false);
			break;
		case MULTI_STATUS_RSP:
			// Must be non-empty; the only upper bound is the one-byte length field.
			isOK = (length > 0 ? true : false);
			break;
		case SWITCH_REQ:
			isOK = (length == 9 ? true : false);
			break;
		case SWITCH_RSP:
			isOK = ((length >= 10) && (length <= 13) ? true : false);
			break;
		case PROTECT_REQ:
			isOK = ((length == 7) ? true : false);
			break;
		case PROTECT_RSP:
			isOK = ((length == 7) ? true : false);
			break;
		case PROTECT_STATUS_REQ:
			// This request carries no payload.
			isOK = ((length == 0) ? true : false);
			break;
		case PROTECT_STATUS_RSP:
			isOK = ((length == 7) ? true : false);
			break;
		case MC_DEASN_REQ:
			isOK = ((length == 2) ? true : false);
			break;
		case MC_DEASN_RSP:
			isOK = ((length == 4) ? true : false);
			break;
		default:
			isOK = true;
		}
		
		return isOK;
	}
	
	/**
	 * Decode an NK packet starting at a position in a byte array.
	 * @param data - the bytes to parse
	 * @param pos - the offset of the packet in data
	 * @return the parsed packet and the number of bytes consumed (packet is null and
	 *         length 1 on a CRC mismatch), or null if the function or length is invalid
	 */
	@Override
	public PacketReturnValue parseArray(byte[] data, int pos) {

		NKPacket packet = new NKPacket();
		PacketReturnValue retVal = new PacketReturnValue();

		byte[] header = new byte[NK_HEADER_SIZE];
		byte[] crcBytes = new byte[2];

		System.arraycopy(data, pos, header, 0, header.length);
		
		// Header layout: bytes 0 to 2 are the match bytes, then destination, source, function and
		// payload length, each one unsigned byte.
		packet.setDest(header[3] & 0xFF);
		packet.setSource(header[4] & 0xFF);
		int func = header[5] & 0xFF;
		packet.setFunction(func);
		// Payload length is one byte, so it is 0 to 255 and excludes the header and the two CRC
		// bytes.
		int length = header[6] &0xFF;

		if (!functionIsOK(func)) {
			// An invalid function or length returns null rather than a count of bytes to skip.
			return null;
		}

		if (lengthIsOK(func, length) != true) {
			return null;
		}
		packet.setLength(length);
		
		byte[] payload = new byte[length];
			
			System.arraycopy(data, pos+NK_HEADER_SIZE, payload, 0, length);
			
			System.arraycopy(data, pos+NK_HEADER_SIZE + length, crcBytes, 0, 2);
			
			// Reset before each packet so the two crcCalc calls cover only this header and
			// payload.
			crc.reset();
			crc.crcCalc(header, NK_HEADER_SIZE);
			crc.crcCalc(payload, payload.length);
			
			// The CRC is sent high byte first and covers the whole seven-byte header, match bytes
			// included, plus the payload.
			if ((crc.getCRCHI() == (crcBytes[0] & 0xFF)) && (crc.getCRCLO() == (crcBytes[1] & 0xFF))) {
				packet.setData(payload);
				retVal.packet = packet;
				// Consumed bytes are header, payload and CRC; a SWITCH_REQ with length 9 uses 7 +
				// 9 + 2 = 18 bytes.
				retVal.length = NK_HEADER_SIZE + length + 2;
				return retVal;
			} else {
				retVal.packet = null;
				// On a CRC mismatch only one byte is reported consumed, so the caller can rescan
				// from the next byte.
				retVal.length = 1;
				return retVal;
			}
		
	}


	/**
	 * Reads the rest of an NK packet (after the match bytes) from the stream and
	 * queues it if its CRC matches.
	 * @param inB - buffered input stream to read from
	 * @return false if the function or length is invalid, true otherwise
	 * @exception IOException if an error occurs while reading the stream
	 */
	@Override
	public synchronized boolean process(BufferedInputStream inB)
			throws IOException {

		NKPacket packet = new NKPacket();

		byte[] header = new byte[NK_HEADER_SIZE];
		byte[] crcBytes = new byte[2];
		// Declared outside the try so the timeout handler can report how many payload bytes
		// arrived.
		int numBytesRead = 0;
		try {
			// Fill in the match bytes so the CRC covers the whole header
			for (int i = 0; i < 3; i++) {
				header[i] = (byte) NK_HEADER[i];
			}
			for (int i = 3; i < NK_HEADER_SIZE; i++) {
				header[i] = (byte) (inB.read() & 0xFF);
			}

			packet.setDest(header[3] & 0xFF);
			packet.setSource(header[4] & 0xFF);
			int func = header[5] & 0xFF;
			packet.setFunction(func);
			int length = header[6] &0xFF;

			if (!functionIsOK(func)) {
				DebugLog.addMessage("NKProtocol -- Bad Function: " + func);
				return false;
			}

			if (lengthIsOK(func, length) != true) {
				DebugLog.addMessage("NKProtocol -- Bad length: " + length
						+ ", func: " + func);
				return false;
			}
			DebugLog.addMessage("NK Protocol length: " + length);
			packet.setLength(length);

			byte[] payload = new byte[length];

			for (numBytesRead = 0; numBytesRead < length; numBytesRead++) {
				payload[numBytesRead] = (byte) (inB.read() & 0xFF);
			}

			for (int i = 0; i < 2; i++) {

				crcBytes[i] = (byte) (inB.read() & 0xFF);
			}

			crc.reset();
			crc.crcCalc(header, NK_HEADER_SIZE);
			crc.crcCalc(payload, payload.length);

			if ((crc.getCRCHI() == (crcBytes[0] & 0xFF)) && (crc.getCRCLO() == (crcBytes[1] & 0xFF))) {
				packet.setData(payload);
				// Only packets whose CRC matches reach the queue.
				putOnQueue(packet);
				return true;
			} else {
				
				DebugLog.addMessage(": Bad CRC");
				for (int x = 0; x < NK_HEADER_SIZE; x++)
					DebugLog.addMessage(x + ": " + Integer.toHexString(header[x]));

				for (int x = 0; x < length; x++)
					DebugLog.addMessage(x + ": " + Integer.toHexString(payload[x]));
				
				DebugLog.addMessage(": Recvd " + Integer.toHexString(crcBytes[0] & 0xFF) +":"+Integer.toHexString(crcBytes[1] & 0xFF));
				DebugLog.addMessage(": Calcd " + Integer.toHexString(crc.getCRCHI()) +":"+Integer.toHexString(crc.getCRCLO()));
				
				// A bad CRC drops the packet but still returns true; false is returned only for a
				// bad function or length.
				return true;
			}

		} catch (SocketTimeoutException e) {
			// A timeout part way through a packet discards what was read and still returns true.
			DebugLog.addMessage("NKProtocol SocketTimeoutException, numBytesRead=" + numBytesRead);
		}catch (NullPointerException npe){
			DebugLog.addMessage("NKProtocol NullPointerException");
		}
		return true;
	}

}
