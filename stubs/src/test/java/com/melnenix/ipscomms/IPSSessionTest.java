package com.melnenix.ipscomms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallarix.nk.model.INKDevice;
import com.tallarix.nk.model.NKTopDeviceImpl;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import stubs.ips.IpsStandIn;
import stubs.ips.TestIps;

/**
 * Logging in to an IPS, listing its devices and rebooting one, against the IPS stand-in on 127.0.0.1.
 */
class IPSSessionTest
{
	private IpsStandIn standIn;
	private NKTopDeviceImpl[] tops = new NKTopDeviceImpl[0];

	private NKTopDeviceImpl connect(boolean force)
	{
		NKTopDeviceImpl top = TestIps.topDevice(standIn);
		tops = Arrays.copyOf(tops, tops.length + 1);
		tops[tops.length - 1] = top;
		top.connect(force);
		return top;
	}

	@AfterEach
	void stop()
	{
		for(NKTopDeviceImpl top : tops)
			top.disconnect();
		standIn.close();
	}

	@Test
	void logsInListsTheDevicesWithTheirStatusAndDisconnects() throws Exception
	{
		standIn = TestIps.start(4);
		NKTopDeviceImpl ips = connect(false);
		assertTrue(ips.isOnline());
		List<String> list = new ArrayList<String>();
		assertTrue(TestIps.waitFor(() -> {
			list.clear();
			for(INKDevice dev : ips.getDevices())
				list.add(dev.getGDPDeviceInfo().getSerialNum() + " " + dev.getGDPDeviceInfo().getName() + " " + dev.getStatusMessage());
			return list.containsAll(List.of("IPS0000001 Studio IPS No Error", "NKGPI00001 GPI Panel Warning", "NKV1600001 Router A No Error"));
		}, 5000), () -> list.toString());
		assertEquals("Warning", ips.getStatusMessage());
		assertEquals("Studio IPS", ips.getGDPDeviceInfo().getName());
		assertNotNull(IPSCommsRegistry.getInstance().findIPS("IPS0000001"));

		ips.disconnect();
		assertFalse(ips.isOnline());
		assertEquals(0, ips.getDevices().length);
		assertTrue(TestIps.waitFor(() -> standIn.getSessionCount() == 0, 2000));
	}

	@Test
	void rebootTakesTheDeviceOfflineUntilItIsBack() throws Exception
	{
		standIn = TestIps.start(4);
		NKTopDeviceImpl ips = connect(false);
		INKDevice router = TestIps.device(ips, "NKV1600001");
		router.reboot();
		assertFalse(router.isOnline());
		assertTrue(TestIps.waitFor(router::isOnline, 5000));
	}

	@Test
	void loginAnswers() throws Exception
	{
		standIn = TestIps.start(1);
		NKTopDeviceImpl first = connect(false);
		assertTrue(first.isOnline());

		// the IPS serves one session: Too many, and the login is rejected for good
		NKTopDeviceImpl second = connect(false);
		assertTrue(second.isConnectionRefused());
		assertFalse(second.isOnline());

		// a forced login takes the place of the first session
		NKTopDeviceImpl third = connect(true);
		assertTrue(third.isOnline());
		assertEquals(1, standIn.getSessionCount());
		assertTrue(TestIps.waitFor(() -> !first.isOnline(), 3000));

		// nobody listening: ERROR
		int closedPort;
		try(ServerSocket s = new ServerSocket(0))
		{
			closedPort = s.getLocalPort();
		}
		IPSConnection none = new IPSConnection(InetAddress.getLoopbackAddress(), closedPort, TestIps.topDevice(standIn), null, false);
		assertEquals(IPSConnection.AuthState.ERROR, none.login(""));
		none.close();
	}
}
