/*
 * Tests the GDP and NK2 frames: the CRC routine against the standard check value, the byte layout
 * of both frames, and each protocol reading a frame from a stream into its queue. getArray returns
 * one int per byte, turned into bytes by the helper. One test feeds a frame in four-byte reads to
 * show the parser waits for the whole frame.
 */
package com.tallarix.tbusprotocols;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.tallarix.tbusprotocols.gdp.GDPPacket;
import com.tallarix.tbusprotocols.gdp.GDPProtocol;
import com.tallarix.tbusprotocols.nk2.NKPacket;
import com.tallarix.tbusprotocols.nk2.NKProtocol;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * The frames every side uses: their fields in place, and the frame CRC, CRC-16/CCITT-FALSE, kept over header
 * then payload, checked by the parser.
 */
class FrameCRCTest {

	@Test
	void crcIsCcittFalseAndFramesWithABadByteAreDropped() {
		CRC crc = new CRC();
		crc.reset();
		// The nine check characters are fed in two calls, first as bytes, then as ints, so the CRC
		// runs across calls; 0x29B1 is the published CRC-16/CCITT-FALSE check value for
		// "123456789".
		crc.crcCalc("1234".getBytes(), 4);
		crc.crcCalc(new int[] { '5', '6', '7', '8', '9' }, 5);
		assertEquals(0x29B1, crc.getCRCHI() << 8 | crc.getCRCLO());

		byte[] bytes = bytes(new GDPPacket("dev0000001", GDPProtocol.GET_DATA_PAGE_REQ, new byte[] { 2 }).getArray());
		TBus2Protocol.PacketReturnValue ok = new GDPProtocol().parseArray(bytes, 0);
		assertNotNull(ok.packet);
		// A good frame parses and its whole length is consumed.
		assertEquals(bytes.length, ok.length);

		bytes[30] ^= 0x01;
		// One flipped bit makes the CRC fail, so no packet is returned.
		assertNull(new GDPProtocol().parseArray(bytes, 0).packet);
	}

	@Test
	void framesHoldTheirFieldsInPlace() throws Exception {
		byte[] frame = bytes(new GDPPacket("NKV1600001".getBytes(), "dbC9000001".getBytes(), GDPProtocol.GET_DATA_PAGE_REQ, 1,
				0x0102, 0x0304, new byte[] { 3 }).getArray());
		// Header of 23 bytes, three magic characters then two ten-character ids; then the sequence
		// 0x0102 and response sequence 0x0304, big-endian, then 0 1 for the one data byte 3; two
		// CRC bytes make 33.
		assertEquals(33, frame.length);
		assertEquals("GDPNKV1600001dbC9000001", new String(frame, 0, 23));
		assertArrayEquals(new byte[] { 0x12, 1, 2, 3, 4, 0, 1, 3 }, Arrays.copyOfRange(frame, 23, 31));

		// the reading end queues an intact frame
		GDPProtocol gdp = new GDPProtocol();
		TBusPacketQueue queue = gdp.getQueue();
		// The stream starts at offset 3, so process gets the frame without its three magic bytes.
		gdp.process(new BufferedInputStream(new ByteArrayInputStream(frame, 3, frame.length - 3)));
		GDPPacket read = (GDPPacket) queue.get();
		assertEquals("NKV1600001", new String(read.getDest()));
		assertEquals(0x0102, read.getSeq());
		assertEquals(0x0304, read.getRespSeq());
		assertArrayEquals(new byte[] { 3 }, read.getData());

		// NK2: magic, dest, source, function, length, data, CRC over all before it
		NKProtocol nk2 = new NKProtocol();
		TBusPacketQueue nkQueue = nk2.getQueue();
		byte[] nkFrame = bytes(new NKPacket(0, 0xFE, NKProtocol.MULTI_STATUS_REQ, new byte[] { 0, 0, 0, 15, -1, -1, -1, -1 })
				.getArray());
		// Byte 5 holds the function and byte 6 the length 8; 7 header bytes, 8 data bytes and 2
		// CRC bytes make 17.
		assertArrayEquals(new byte[] { 'N', 'K', '2', 0, (byte) 0xFE, 2, 8 }, Arrays.copyOf(nkFrame, 7));
		assertEquals(17, nkFrame.length);
		nk2.process(new BufferedInputStream(new ByteArrayInputStream(nkFrame, 3, nkFrame.length - 3)));
		assertEquals(15, ((NKPacket) nkQueue.get()).getData()[3]);

		// two-byte fields are unsigned
		assertEquals(0x8000, GDPProtocol.getUnsigned16(new byte[] { (byte) 0x80, 0 }, 0));
		assertEquals(0xFFFE, GDPProtocol.getUnsigned16(new byte[] { (byte) 0xFF, (byte) 0xFE }, 0));
	}

	@Test
	void aFrameArrivingInPiecesIsReadWhole() throws Exception {
		byte[] frame = bytes(new GDPPacket("NKV1600001".getBytes(), "dbC9000001".getBytes(), GDPProtocol.GET_DATA_PAGE_RSP, 3,
				1, 0, new byte[] { 3, 4, 5 }).getArray());
		// a socket hands over what has arrived: a few bytes per read, nothing more waiting
		ByteArrayInputStream pieces = new ByteArrayInputStream(frame, 3, frame.length - 3) {
			@Override
			public synchronized int read(byte[] b, int off, int len) {
				return super.read(b, off, Math.min(len, 4));
			}

			@Override
			public synchronized int available() {
				return 0;
			}
		};
		GDPProtocol gdp = new GDPProtocol();
		TBusPacketQueue queue = gdp.getQueue();
		gdp.process(new BufferedInputStream(pieces));
		GDPPacket read = (GDPPacket) queue.get();
		assertNotNull(read);
		assertArrayEquals(new byte[] { 3, 4, 5 }, read.getData());
	}

	private static byte[] bytes(int[] frame) {
		byte[] b = new byte[frame.length];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) frame[i];
		return b;
	}
}
