package com.melnenix.ipscomms;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallarix.nk.model.INKDevice;
import com.tallarix.nk.model.NKTopDeviceImpl;
import com.tallarix.phoenix.gdpdatasupport.GDPPageData;
import com.tallarix.phoenix.gdpdatasupport.gdpdataelements.GDPTable;
import com.tallarix.phoenix.gdpdatasupport.send.SelectedPage;
import com.tallarix.tbusprotocols.TBusPacketQueue;
import com.tallarix.tbusprotocols.gdp.GDPPacket;
import com.tallarix.tbusprotocols.gdp.GDPProtocol;
import com.tallarix.tbusprotocols.nk2.NKPacket;
import com.tallarix.tbusprotocols.nk2.NKProtocol;

import java.awt.event.ActionEvent;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

import stubs.ips.IpsStandIn;
import stubs.ips.TestIps;

/**
 * The frames the device tools send and read, and pages moved in several parts.
 */
class GDPTransferTest
{
	private static byte[] bytes(int[] frame)
	{
		byte[] b = new byte[frame.length];
		for(int i = 0; i < b.length; i++)
			b[i] = (byte)frame[i];
		return b;
	}

	@Test
	void frameLayoutAndCrc() throws Exception
	{
		GDPPacket packet = new GDPPacket("NKV1600001".getBytes(), "dbC9000001".getBytes(), GDPProtocol.GET_DATA_PAGE_REQ, 1, 0x0102, 0x0304, new byte[] {3});
		byte[] frame = bytes(packet.getArray());
		assertEquals(33, frame.length);
		assertEquals("GDPNKV1600001dbC9000001", new String(frame, 0, 23));
		assertArrayEquals(new byte[] {0x12, 1, 2, 3, 4, 0, 1, 3}, java.util.Arrays.copyOfRange(frame, 23, 31));

		// the reading end queues an intact frame
		GDPProtocol gdp = new GDPProtocol();
		TBusPacketQueue queue = gdp.getQueue();
		gdp.process(new BufferedInputStream(new ByteArrayInputStream(frame, 3, frame.length - 3)));
		GDPPacket read = (GDPPacket)queue.get();
		assertEquals("NKV1600001", new String(read.getDest()));
		assertEquals(0x0102, read.getSeq());
		assertEquals(0x0304, read.getRespSeq());
		assertArrayEquals(new byte[] {3}, read.getData());

		// NK2: magic, dest, source, function, length, data, CRC over all before it
		NKProtocol nk2 = new NKProtocol();
		TBusPacketQueue nkQueue = nk2.getQueue();
		byte[] nkFrame = bytes(new NKPacket(0, 0xFE, NKProtocol.MULTI_STATUS_REQ, new byte[] {0, 0, 0, 15, -1, -1, -1, -1}).getArray());
		assertArrayEquals(new byte[] {'N', 'K', '2', 0, (byte)0xFE, 2, 8}, java.util.Arrays.copyOf(nkFrame, 7));
		assertEquals(17, nkFrame.length);
		nk2.process(new BufferedInputStream(new ByteArrayInputStream(nkFrame, 3, nkFrame.length - 3)));
		assertEquals(15, ((NKPacket)nkQueue.get()).getData()[3]);
		nkFrame[16] ^= 1;
		nk2.process(new BufferedInputStream(new ByteArrayInputStream(nkFrame, 3, nkFrame.length - 3)));
		assertEquals(0, nkQueue.available());

		// two-byte fields are unsigned
		assertEquals(0x8000, GDPProtocol.getUnsigned16(new byte[] {(byte)0x80, 0}, 0));
		assertEquals(0xFFFE, GDPProtocol.getUnsigned16(new byte[] {(byte)0xFF, (byte)0xFE}, 0));
	}

	@Test
	void pagesLongerThanOnePartAreReadAndWrittenInParts() throws Exception
	{
		IpsStandIn standIn = TestIps.start(4);
		NKTopDeviceImpl ips = TestIps.connected(standIn);
		try
		{
			INKDevice router = TestIps.device(ips, "NKV1600001");
			router.getGDPDeviceData().getPage(0, true);	// its page list gives the number of pages
			GDPPageData labels = router.getGDPDeviceData().getPage(3, true);	// 382 bytes: two parts
			GDPTable table = (GDPTable)labels.getByName("Output Labels");
			assertEquals(32, table.getNumRows());
			assertEquals("Output32", table.getElement(31, 0).getValue());

			table.getElement(0, 0).setValue("Camera 1", true);
			table.getElement(31, 1).setValue(Boolean.TRUE, true);
			assertTrue(labels.getConfigByteArray().length >= 268);	// written in 256-byte parts
			List<ActionEvent> events = new CopyOnWriteArrayList<ActionEvent>();
			router.sendConfig(new SelectedPage[] {new SelectedPage(3, labels, "Labels")}, events::add);
			ActionEvent last = events.get(events.size() - 1);
			assertEquals("complete", last.getActionCommand());
			assertEquals(100, events.get(events.size() - 2).getModifiers());

			GDPTable again = (GDPTable)router.getGDPDeviceData().getPage(3, true).getByName("Output Labels");
			assertEquals("Camera 1", again.getElement(0, 0).getValue());
			assertEquals(Boolean.TRUE, again.getElement(31, 1).getValue());
			assertEquals("Output02", again.getElement(1, 0).getValue());
		}
		finally
		{
			TestIps.stop(ips, standIn);
		}
	}
}
