/*
 * Frames and decodes GDP packets for the TBus2 protocol layer. Each frame is a 30-byte header,
 * then the payload and a two-byte CRC sent high byte first. The header holds the magic chars G, D,
 * P, a 10-byte destination, a 10-byte source, a function code, two big-endian 16-bit sequence
 * numbers and a 16-bit payload length. parseArray decodes a frame held in a byte array, and
 * process reads one frame from a stream and queues it through putOnQueue. Both reset the inherited
 * crc object and feed it the header and then the payload, so they share that state. getDeviceInfo
 * and decodeDeviceInfo turn an ONLINE_RSP payload into a GDPDeviceInfo.
 */
package com.tallarix.tbusprotocols.gdp;

import com.melnenix.modules.tbusprotocols.GDPDeviceInfo;
import com.tallarix.tbusprotocols.DebugLog;
import com.tallarix.tbusprotocols.TBus2Protocol;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;

public class GDPProtocol
extends TBus2Protocol
{
	public static final int ONLINE_REQ			= 0x00;
	public static final int ONLINE_RSP			= 0x01;
	public static final int GOTO_BOOT_REQ		= 0x02;
	public static final int GOTO_BOOT_RSP		= 0x03;
	public static final int READ_FLASH_PAGE_REQ = 0x04;
	public static final int READ_FLASH_PAGE_RSP = 0x05;
	public static final int WRITE_FLASH_PAGE_REQ=0x06;
	public static final int WRITE_FLASH_PAGE_RSP=0x07;
	public static final int ACK_REQ				= 0x08;
	public static final int ACK_RSP				= 0x09;
	public static final int LOG_MSG_REQ			= 0x0A;
	public static final int LOG_MSG_RSP			= 0x0B;
	public static final int GET_DATA_REQ		= 0x0C;
	public static final int GET_DATA_RSP		= 0x0D;
	public static final int SET_DATA_REQ		= 0x0E;
	public static final int SET_DATA_RSP		= 0x0F;
	public static final int GET_ALARM_REQ		= 0x10;
	public static final int GET_ALARM_RSP		= 0x11;
	public static final int GET_DATA_PAGE_REQ	= 0x12;
	public static final int GET_DATA_PAGE_RSP	= 0x13;
	public static final int SET_DATA_PAGE_REQ	= 0x14;
	public static final int SET_DATA_PAGE_RSP	= 0x15;
	
	/**
	 * Indexed by function code, in the same order as the constants above, so FUNCTION_NAMES[0x05]
	 * is "READ_FLASH_PAGE_RSP"; it holds entries only for 0x00 to 0x15, so a code from 0x16 up
	 * must be range-checked before lookup.
	 */
	public static final String[] FUNCTION_NAMES =
		{
			"ONLINE_REQ"			,
			"ONLINE_RSP"			,
			"GOTO_BOOT_REQ"			,
			"GOTO_BOOT_RSP"			,
			"READ_FLASH_PAGE_REQ"	,
			"READ_FLASH_PAGE_RSP"	,
			"WRITE_FLASH_PAGE_REQ"	,
			"WRITE_FLASH_PAGE_RSP"	,
			"ACK_REQ"				,
			"ACK_RSP"				,
			"LOG_MSG_REQ"			,
			"LOG_MSG_RSP"			,
			"GET_DATA_REQ"			,
			"GET_DATA_RSP"			,
			"SET_DATA_REQ"			,
			"SET_DATA_RSP"			,
			"GET_ALARM_REQ"			,
			"GET_ALARM_RSP"			,
			"GET_DATA_PAGE_REQ"		,
			"GET_DATA_PAGE_RSP"		,
			"SET_DATA_PAGE_REQ"		,
			"SET_DATA_PAGE_RSP"
		};
	
	public static final int WRITE_SUB_DEVICE_FLASH_PAGE_REQ			= 0x16;
	public static final int	WRITE_SUB_DEVICE_FLASH_PAGE_RSP			= 0x17;
	public static final int SET_CONTROL_ITEM_REQ					= 0x18;
	public static final int SET_CONTROL_ITEM_RSP					= 0x19;
	/**
	 * The codes jump from 0x19 to 0x20 here, so the function codes do not form one contiguous
	 * range.
	 */
	public static final int GET_CONTROL_ITEM_REQ					= 0x20;
	public static final int GET_CONTROL_ITEM_RSP					= 0x21;

	public static final int RESET_REQ								= 0x22;
	public static final int RESET_RSP								= 0x23;
	
	/**
	 * 3 magic bytes + 10 destination + 10 source + 1 function + 2 sequence + 2 response sequence +
	 * 2 length = 30.
	 */
	public static final int GDP_HEADER_SIZE							= 30;
	
	// GDP item types
	public static final int STRING		= 0;
	public static final int C_STRING	= 1;
	public static final int INT8		= 2;
	public static final int CINT8		= 3;
	public static final int INT16		= 4;
	public static final int C_INT16		= 5;
	public static final int INT32		= 6;
	public static final int C_INT32		= 7;
	public static final int U_INT8		= 8;
	public static final int C_U_INT8	= 9;
	public static final int U_INT16		= 10;
	public static final int C_U_INT16	= 11;
	public static final int U_INT32		= 12;
	public static final int C_U_INT32	= 13;
	public static final int BOOL		= 14;
	public static final int C_BOOL		= 15;
	public static final int SINGLE_MASK_8	= 16;
	public static final int MULTI_MASK_8	= 17;
	public static final int SINGLE_MASK_16	= 18;
	public static final int MULTI_MASK_16	= 19;
	public static final int SINGLE_MASK_32	= 20;
	public static final int MULTI_MASK_32	= 21;
	public static final int FIXED_POINT8	= 22;
	public static final int C_FIXED_POINT8	= 23;
	public static final int FIXED_POINT16	= 24;
	public static final int C_FIXED_POINT16	= 25;
	public static final int U_FIXED_POINT8	= 26;
	public static final int C_U_FIXED_POINT8= 27;
	public static final int U_FIXED_POINT16	= 28;
	public static final int C_U_FIXED_POINT16= 29;
	/**
	 * Values 30 and 31 are not assigned; the R_ types start at 32.
	 */
	public static final int R_INT8		= 32;
	public static final int R_INT16		= 33;
	public static final int R_INT32		= 34;
	public static final int R_U_INT8	= 35;
	public static final int R_U_INT16	= 36;
	public static final int R_U_INT32	= 37;
	public static final int TABLE		= 38;
	public static final int RADIO_GROUP	= 39;
	public static final int STRING_LIST	= 40;
	public static final int RAW_DATA	= 41;
	public static final int U_INT8_LIST	= 42;
	public static final int LONG_STRING	= 43;
	public static final int GDP_ALARM	= 44;
	public static final int C_STRING_LIST= 45;
	public static final int RESIZABLE_TABLE=	46;
	public static final int R_FIXED_POINT8	= 47;
	public static final int R_FIXED_POINT16	= 48;
	public static final int R_U_FIXED_POINT8	= 49;
	public static final int R_U_FIXED_POINT16	= 50;

	public static final int HEADING		= 64;
	public static final int HORIZ_RULE	= 65;
	public static final int GROUP_START	= 66;
	public static final int GROUP_END	= 67;
	
	public static final int GDP_GROUP_DEVICE_DETAILS =0xFF00;
	public static final int GDP_GROUP_CONFIG		 =0xFF01;
	public static final int GDP_GROUP_STATUS		 =0xFF02;
	public static final int GDP_GROUP_ALARMS		 =0xFF03;
	public static final int GDP_GROUP_SUB_DEVICES	 =0xFF04;
	public static final int GDP_GROUP_HIDDEN		 =0xFF05;
	public static final int GDP_GROUP_RESERVED		 =0xFFFF;
	
	public static final int PAGE = 'E';

	public GDPProtocol() 
	{
		super();
	}
	
	@Override
	public boolean isForMe(byte[] data) 
	{
		// Reads the first three bytes without a length check, so data must hold at least three
		// bytes.
		if (data[0] == 'G' && data[1] == 'D' && data[2] == 'P')
			return true;
		return false;
	}
	
	private static String removeEndChars(String src)
	{
		int index = src.indexOf(0);
		if (index == -1)
			return src;
		// if index == 0, return an empty string
		if (index == 0)
			return "";
		return src.substring(0, index);
	}

	
	/**
	 * Decodes a fixed-width, zero-padded field with the platform default charset, stopping at the
	 * first zero byte inside the field; bytes 'A','B',0,'X' with length 4 give realLength 2 and
	 * "AB", and a field with no zero byte is decoded whole.
	 */
	private static String createString(byte[] data, int pos,int length)
	{
		if (data[pos] == 0)
			return "";
		
		int realLength;
		realLength = length;
		for (int i = 0; i < length; i++)
		{
			if (data[pos + i] == 0)
			{
				realLength = i;
				break;
			}
		}
		return new String(data,pos,realLength);
	}

	/**
	 * Big-endian; masking both bytes stops sign extension, so 0xFF,0x01 gives 0xFF01 = 65281.
	 */
	public static int getUnsigned16(byte[] array,int pos)
	{
		short hi;
		short lo;
		int value = 0;
		
		hi = array[pos];
		lo = array[pos + 1];
		value = (hi & 0xFF) << 8;
		value = value | (lo & 0xFF);
		return value;
	}
	
	/**
	 * The high byte keeps its sign through the cast to short, while the low byte is masked so it
	 * cannot set the upper bits; 0xFF,0x01 gives (short)0xFF01 = -255.
	 */
	public static int getSigned16(byte[] array,int pos)
	{
		short hi;
		short lo;
		short value = 0;
		
		hi = array[pos];
		lo = array[pos + 1];
		value = (short)(hi << 8);
		value = (short)(value | (short)(lo & 0xFF));
		return value;
	}
	
	/**
	 * data must hold the whole frame from pos, header, payload and CRC, or System.arraycopy
	 * throws. On a CRC match it reports the frame size, so a 5-byte payload gives 5 + 30 + 2 = 37;
	 * on a mismatch it returns no packet and a length of 1.
	 */
	@Override
	public PacketReturnValue parseArray(byte[] data, int pos)
	{
		GDPPacket packet = new GDPPacket();
		PacketReturnValue retVal = new PacketReturnValue();
		byte[] dest = new byte[10];
		byte[] source = new byte[10];
		byte[] header = new byte[GDP_HEADER_SIZE];

		byte[] crcBytes = new byte[2];

		System.arraycopy(data, pos, header, 0, GDP_HEADER_SIZE);
		
		System.arraycopy(header, 3, dest, 0, 10);
		System.arraycopy(header, 13, source, 0, 10);
		
		packet.setDest(dest);
		packet.setSource(source);
		packet.setFunct(header[23] & 0xFF);
		packet.setSeq(((header[24] & 0xFF) * 256) + (header[25] & 0xFF));
		packet.setRespSeq(((header[26] & 0xFF) * 256) + (header[27] & 0xFF));
		
		// Payload length is big-endian, so header bytes 0x00,0x45 give 69.
		int length =  ((header[28] & 0xFF) * 256) + (header[29] & 0xFF);
		packet.setLength(length);
		
		byte[] payload = new byte[length];
		// get the packet data
		System.arraycopy(data, pos + GDP_HEADER_SIZE, payload, 0, length);
		// get the CRC bytes
		System.arraycopy(data, pos + GDP_HEADER_SIZE + length, crcBytes, 0, 2);
		// calculate CRC on the packet
		crc.reset();
		crc.crcCalc(header, GDP_HEADER_SIZE);
		crc.crcCalc(payload, length);
		// The CRC covers the magic chars too, since the whole header is fed in before the payload.
		if (crc.getCRCHI() == (crcBytes[0] & 0xFF) && crc.getCRCLO() == (crcBytes[1] & 0xFF))
		{
			packet.setData(payload);
			retVal.packet = packet;
			retVal.length = length + GDP_HEADER_SIZE + 2;  // payload + header size + 2 for crc

		}
		else
		{
			retVal.packet = null;
			retVal.length = 1;
		}
	
		return retVal;
	}

	/**
	 * Reads fixed fields in order: family number 2, family name 8, type number 2, type name 8,
	 * name 16, major and minor version 1 each, details 16, group ID 10, local address 2, flash
	 * page size 2 and flags 1, for 69 bytes. data must hold those 69 bytes from pos whatever
	 * length says; length only decides whether two more bytes of hardware revision follow. pos is
	 * a local copy, so the caller's index does not move.
	 */
	public static GDPDeviceInfo decodeDeviceInfo(byte[] data,int pos,int length,String serialNum)
	{
		GDPDeviceInfo info = new GDPDeviceInfo();
		int majVal;
		int minVal;
		
		info.setSerialNum(serialNum);
		info.setFamilyNum(getUnsigned16(data, pos));
		pos += 2;
		info.setFamilyName(createString(data,pos,8));
		pos += 8;
		
		info.setDeviceTypeNum(getUnsigned16(data, pos));
		pos += 2;
		info.setDeviceTypeName(createString(data,pos,8));
		pos += 8;
		
		
		info.setName(createString(data,pos,16));
		pos += 16;
		majVal = data[pos++] & 0xFF;
		minVal = data[pos++] & 0xFF;
		info.setMajorVersion(majVal);
		info.setMinorVersion(minVal);
		
		info.setDetails(createString(data,pos,16));
		pos += 16;
		
		info.setGroupID(createString(data,pos,10));
		pos += 10;
		
		info.setLocalAddress(getUnsigned16(data, pos));
		pos += 2;
		info.setFlashPageSize(getUnsigned16(data, pos));
		pos += 2;
		info.setFlags(data[pos++]);
		
		
		// longer replies also carry the hardware revision
		if (length > 69)
		{
			info.setHardwareRevision(getUnsigned16(data, pos));
			pos += 2;
		}
		
		return info;
	}
	/**
	 * Returns null for any function code other than ONLINE_RSP. The serial number is the 10 source
	 * bytes decoded with the default charset, and any zero padding stays in the string as NUL
	 * chars.
	 */
	public static GDPDeviceInfo getDeviceInfo(GDPPacket packet)
	{
		// if this is an online rsp, get the data
		if (packet.getFunct() ==ONLINE_RSP)
		{
			
			packet.getData();
			return decodeDeviceInfo(packet.getData(),0,packet.getLength(),new String(packet.getSource()));
		}
		
		//otherwise return null
		return null;
	}

	/**
	 * Expects the stream to sit just after the three magic chars, which are written back into the
	 * header so the CRC covers them. A SocketTimeoutException or NullPointerException is logged
	 * and swallowed, while any other IOException is thrown to the caller. Every path that returns
	 * gives true.
	 */
	@Override
	public boolean process(BufferedInputStream inB) throws IOException 
	{
		GDPPacket packet = new GDPPacket();
		byte[] dest = new byte[10];
		byte[] source = new byte[10];
		byte[] header = new byte[GDP_HEADER_SIZE];

		byte[] crcBytes = new byte[2];

		try
		{
			// set the magic chars at the beginning of the packet.
			header[0] = 'G';
			header[1] = 'D';
			header[2] = 'P';
			
			// read the rest of the header
			DebugLog.addMessage("GOT GDP");
			// 27 = GDP_HEADER_SIZE - 3, the rest of the header after the magic chars.
			inB.readNBytes(header, 3, 27);
			DebugLog.addMessage("GOT GDP HEADER");
			
			System.arraycopy(header, 3, dest, 0, 10);
			System.arraycopy(header, 13, source, 0, 10);
			
			packet.setDest(dest);
			packet.setSource(source);
			packet.setFunct(header[23] & 0xFF);
			packet.setSeq(((header[24] & 0xFF) * 256) + (header[25] & 0xFF));
			packet.setRespSeq(((header[26] & 0xFF) * 256) + (header[27] & 0xFF));
			
			int length =  ((header[28] & 0xFF) * 256) + (header[29] & 0xFF);
			packet.setLength(length);
			
			byte[] payload = new byte[length];
			// read the packet data
			inB.readNBytes(payload, 0, length);
			DebugLog.addMessage("GOT GDP PAYLOAD");
			inB.readNBytes(crcBytes, 0, 2);
			DebugLog.addMessage("GOT GDP CRC");
			// calculate CRC on the packet
			crc.reset();
			crc.crcCalc(header, GDP_HEADER_SIZE);
			crc.crcCalc(payload, length);
			// On a mismatch it logs the header and payload byte by byte, then the received and
			// computed CRCs, and drops the frame without queueing it.
			if (crc.getCRCHI() != (crcBytes[0] & 0xFF) || crc.getCRCLO() != (crcBytes[1] & 0xFF))
			{
				DebugLog.addMessage(": Bad CRC");
				int x;
				for (x = 0; x < GDP_HEADER_SIZE; x++)
				{
					DebugLog.addMessage(Integer.toString(x) + ": " + Integer.toHexString(header[x]));
				}
				for (x = 0; x < length; x++)
				{
					DebugLog.addMessage(Integer.toString(x) + ": " + Integer.toHexString(payload[x]));
				}
				DebugLog.addMessage(": Recvd " + Integer.toHexString(crcBytes[0] & 0xFF) + ":" + Integer.toHexString(crcBytes[1] & 0xFF));
				DebugLog.addMessage(": Calcd " + Integer.toHexString(crc.getCRCHI())+":"+Integer.toHexString(crc.getCRCLO()));
				// Returns true here as well, so the return value does not tell a bad CRC from a
				// good frame.
				return true ;
			}
			packet.setData(payload);
			// The packet is queued only after the CRC matches, and its data is set just before.
			putOnQueue(packet);
		}
		// treat a socket timeout as a special case and do nothing
		catch (SocketTimeoutException e)
		{
			DebugLog.addMessage(e.getMessage());
		}
		catch (NullPointerException ee)
		{
			DebugLog.addMessage(ee.getMessage());
		}
		return true;
	}
}
