package com.tallarix.tbusprotocols;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.tallarix.tbusprotocols.gdp.GDPPacket;
import com.tallarix.tbusprotocols.gdp.GDPProtocol;

import org.junit.jupiter.api.Test;

/** The frame CRC every side uses: CRC-16/CCITT-FALSE, kept over header then payload, checked by the parser. */
class FrameCRCTest {

	@Test
	void crcIsCcittFalseAndFramesWithABadByteAreDropped() {
		CRC crc = new CRC();
		crc.reset();
		crc.crcCalc("1234".getBytes(), 4);
		crc.crcCalc(new int[] { '5', '6', '7', '8', '9' }, 5);
		assertEquals(0x29B1, crc.getCRCHI() << 8 | crc.getCRCLO());

		int[] frame = new GDPPacket("dev0000001", GDPProtocol.GET_DATA_PAGE_REQ, new byte[] { 2 }).getArray();
		byte[] bytes = new byte[frame.length];
		for (int i = 0; i < frame.length; i++)
			bytes[i] = (byte) frame[i];
		TBus2Protocol.PacketReturnValue ok = new GDPProtocol().parseArray(bytes, 0);
		assertNotNull(ok.packet);
		assertEquals(frame.length, ok.length);

		bytes[30] ^= 0x01;
		assertNull(new GDPProtocol().parseArray(bytes, 0).packet);
	}
}
