package com.tallarix.tbusprotocols.nk2;

/**
 * Constructs properly formed NK2Packets.
 *
 * <P>Used to construct NK2 Packets to be sent downstream.
 *
 */
public class NK2PacketFactory {
	public NK2PacketFactory() {
	}

	/**Method createVirtualSwitchReq        createVirtualSwitchReq       
	 * <p>Description : Create a Virtual Switch Request
	 * <p>Details     : Fill out a virtual switch request. This request tells
	 *                : an NK2 router to take a source and a level mask from an NK2 port and put it
	 *                : on a destination port.  This packet is the virtual equivalent of the
	 *                : switch packets for virtual NK2 devices that operate as routers.
	 * @param dest destination to switch to
	 * @param src source to switch from
	 * @param flags flags specifying options and requests
	 * @param levelMask layers to switch
	 * @param virtDst virtual destination (the NK2 port)
	 *
	 * @return newly constructed packet
	 */
	public static NKPacket createVirtualSwitchReq(int dest, int src, long levelMask, byte flags, int virtDst) {

		byte[] data = new byte[9];

		data[0] = (byte) (dest >> 8);
		data[1] = (byte) (dest & 0xFF);
		data[2] = (byte) (src >> 8);
		data[3] = (byte) (src & 0xFF);
		data[4] = (byte) ((levelMask>>24) & 0xFF);
		data[5] = (byte) ((levelMask>>16) & 0xFF);
		data[6] = (byte) ((levelMask>>8) & 0xFF);
		data[7] = (byte) (levelMask & 0xFF);
		data[8] = flags;

		return new NKPacket(NKProtocol.BROADCAST, virtDst, NKProtocol.VIRTUAL_SWITCH_REQ, data);
	}

	/**Method createSwitchReq    createSwitchReq       
	 * <p>Description : Create a Switch Request
	 * <p>Details     : Fill out a switch request. This request tells
	 *                : an NK2 router to take a source and a level mask from an NK2 port and put it
	 *                : on a destination port.
	 * @param dest destination to switch to
	 * @param src source to switch from
	 * @param flags flags specifying options and requests
	 * @param levelMask layers to switch
	 *
	 * @return newly constructed packet
	 */
	public static NKPacket createSwitchReq(int dest, int src, long levelMask, byte flags) {

		byte[] data = new byte[9];

		data[0] = (byte) (dest >> 8);
		data[1] = (byte) (dest & 0xFF);
		data[2] = (byte) (src >> 8);
		data[3] = (byte) (src & 0xFF);
		data[4] = (byte) ((levelMask>>24) & 0xFF);
		data[5] = (byte) ((levelMask>>16) & 0xFF);
		data[6] = (byte) ((levelMask>>8) & 0xFF);
		data[7] = (byte) (levelMask & 0xFF);
		data[8] = flags;

		return new NKPacket(NKProtocol.SWITCH_REQ, data);
	}

	/**Method createVirtualMultiStatusReq    createVirtualMultiStatusReq      
	 * <p>Description :  Create a Multi Status Request
	 * <p>Details     :  Fill out a multistatus request to request status for an entire page
	 *                :  of levels at possibly different sources on a virtual NK2 device.
	 *                :  Used to get the entire status of a NK2 device
	 * @param firstDst  the first destination to check
	 * @param lastDst   the last destination to check
	 * @param levelMask the Level(s) to Check
	 * @param virtDst Virtual Destination (the NK2 port we are talking to)
	 *
	 * @return newly constructed packet
	 */
public static NKPacket createVirtualMultiStatusReq(int firstDst, int lastDst, long levelMask, int virtDst) {

		byte[] data = new byte[8];
		data[0] = (byte) (firstDst >> 8);
		data[1] = (byte) (firstDst & 0xFF);
		data[2] = (byte) (lastDst >> 8);
		data[3] = (byte) (lastDst & 0xFF);
		data[4] = (byte) ((levelMask>>24) & 0xFF);
		data[5] = (byte) ((levelMask>>16) & 0xFF);
		data[6] = (byte) ((levelMask>>8) & 0xFF);
		data[7] = (byte) (levelMask & 0xFF);

		return new NKPacket(NKProtocol.BROADCAST, virtDst, NKProtocol.VIRTUAL_MULTI_STATUS_REQ, data);
	}

	/**Method createMultiStatusReq     createMultiStatusReq     
	 * <p>Description : Create a Multi Status Request
	 * <p>Details     : Fill out a multistatus request to request status for an entire page
	 *                : of levels at possibly different sources.  Used to get the entire status
	 *                : of an NK2 device
	 * @param firstDst  the first destination to check
	 * @param lastDst   the last destination to check
	 * @param levelMask the Level(s) to Check
	 *
	 * @return newly constructed packet
	 */
	public static NKPacket createMultiStatusReq(int firstDst, int lastDst, long levelMask) {

		byte[] data = new byte[8];
		data[0] = (byte) (firstDst >> 8);
		data[1] = (byte) (firstDst & 0xFF);
		data[2] = (byte) (lastDst >> 8);
		data[3] = (byte) (lastDst & 0xFF);
		data[4] = (byte) ((levelMask>>24) & 0xFF);
		data[5] = (byte) ((levelMask>>16) & 0xFF);
		data[6] = (byte) ((levelMask>>8) & 0xFF);
		data[7] = (byte) (levelMask & 0xFF);

		return new NKPacket(NKProtocol.MULTI_STATUS_REQ, data);
	}

	/**Method createProtectReq   createProtectReq    
	 * <p>Description : Create a Protect Request 
	 * <p>Details     : Fill out a protect request to protect/unprotect levels at a given destination
	 * @param dest        the Destination
	 * @param levelMask the Level(s) to protect
	 * @param cmd       the command
	 *
	 * @return newly constructed packet
	 */
	public static NKPacket  createProtectReq(int dest, long levelMask, byte cmd)
	{
		byte[] data = {(byte) (dest >> 8), (byte) (dest & 0xFF), (byte) ((levelMask>>24) & 0xFF),
				(byte) ((levelMask>>16) & 0xFF), (byte) ((levelMask>>8) & 0xFF),
				(byte) (levelMask & 0xFF), cmd};

		return new NKPacket(NKProtocol.PROTECT_REQ, data);
	}
}
