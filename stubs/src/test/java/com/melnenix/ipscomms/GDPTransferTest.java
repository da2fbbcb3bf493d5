package com.melnenix.ipscomms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallarix.nk.model.INKDevice;
import com.tallarix.nk.model.NKTopDeviceImpl;
import com.tallarix.phoenix.gdpdatasupport.GDPPageData;
import com.tallarix.phoenix.gdpdatasupport.gdpdataelements.GDPTable;
import com.tallarix.phoenix.gdpdatasupport.send.SelectedPage;

import java.awt.event.ActionEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

import stubs.ips.IpsStandIn;
import stubs.ips.TestIps;

/**
 * Pages moved in several parts.
 */
class GDPTransferTest
{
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

	@Test
	void aSliceOfABufferIsWrittenAsThePage() throws Exception
	{
		IpsStandIn standIn = TestIps.start(4);
		NKTopDeviceImpl ips = TestIps.connected(standIn);
		try
		{
			INKDevice router = TestIps.device(ips, "NKV1600001");
			router.getGDPDeviceData().getPage(0, true);
			GDPPageData labels = router.getGDPDeviceData().getPage(3, true);
			((GDPTable)labels.getByName("Output Labels")).getElement(0, 0).setValue("Camera 1", true);
			byte[] config = labels.getConfigByteArray();
			byte[] buffer = new byte[config.length + 2];
			System.arraycopy(config, 0, buffer, 1, config.length);
			router.getGDPDeviceData().setPage(3, null);	// read again after the write, as sendConfig has it
			ips.getIPSConnection().getOutputStream("NKV1600001", 3).write(buffer, 1, config.length);

			GDPTable again = (GDPTable)router.getGDPDeviceData().getPage(3, true).getByName("Output Labels");
			assertEquals("Camera 1", again.getElement(0, 0).getValue());
		}
		finally
		{
			TestIps.stop(ips, standIn);
		}
	}
}
