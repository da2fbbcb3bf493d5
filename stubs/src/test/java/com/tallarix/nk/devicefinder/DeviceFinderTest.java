package com.tallarix.nk.devicefinder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnenix.modules.tbusprotocols.GDPDeviceInfo;

import com.sun.management.UnixOperatingSystemMXBean;

import java.awt.event.ActionEvent;
import java.lang.management.ManagementFactory;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.ips.FinderResponder;
import stubs.ips.IpsStandIn;
import stubs.ips.TestIps;

/**
 * The device finder against the IPS stand-in's UDP responder on 127.0.0.1.
 */
class DeviceFinderTest
{
	private IpsStandIn standIn;
	private FinderResponder responder;
	private DeviceFinder finder;
	private final BlockingQueue<ActionEvent> events = new LinkedBlockingQueue<ActionEvent>();

	@BeforeAll
	static void pointTheFinderAtLoopback() throws Exception
	{
		System.setProperty("com.tallarix.nk.devicefinder.address", "127.0.0.1");
		try(DatagramSocket free = new DatagramSocket(0, InetAddress.getLoopbackAddress()))
		{
			System.setProperty("com.tallarix.nk.devicefinder.port", Integer.toString(free.getLocalPort()));
		}
	}

	@BeforeEach
	void start() throws Exception
	{
		standIn = TestIps.start(4);
		responder = new FinderResponder(standIn, DeviceFinder.DEVICE_FINDER_PORT);
		Thread t = new Thread(responder);
		t.setDaemon(true);
		t.start();
		finder = new DeviceFinder();
		finder.addActionListener(events::add);
	}

	@AfterEach
	void stop()
	{
		finder.shutdownServer();
		responder.close();
		standIn.close();
	}

	private ActionEvent next(int id) throws InterruptedException
	{
		ActionEvent e;
		do
			e = events.poll(5, TimeUnit.SECONDS);
		while(e != null && e.getID() != id);
		assertNotNull(e, "no event " + id);
		return e;
	}

	@Test
	void findsTheIpsAndSetsItsAddressByMac() throws Exception
	{
		next(DeviceFinder.DEVICE_ADDED);
		DeviceFinderInfo ips = finder.getOnlineDevices()[0];
		assertEquals("00:0a:3c:00:00:01", ips.getMacAddress().getMacAddressString());
		assertEquals("127.0.0.1", ips.getIPAddress());
		assertEquals("255.0.0.0", ips.getNetmask());
		assertEquals(standIn.getPort(), ips.getPort());
		GDPDeviceInfo info = ips.getInfo();
		assertEquals("IPS0000001", info.getSerialNum());
		assertEquals(1004, info.getDeviceTypeNum());
		assertEquals("Studio IPS", info.getName());

		ips.setIPAddress("127.0.0.2");
		ips.setNetmask("255.255.255.0");
		finder.sendNewValues(ips);
		assertEquals(DeviceFinder.OK, next(DeviceFinder.UPDATE_RSP).getActionCommand());

		// a new online request sees the new settings
		UDPServer server = new UDPServer(0);
		DeviceFinderPacketQueue queue = server.getQueue();
		new Thread(server).start();
		DeviceFinder.sendOnlineRequest(new DatagramSocket(), server.getPortNum(), InetAddress.getByName("127.0.0.1"));
		for(int i = 0; i < 250 && queue.available() == 0; i++)
			Thread.sleep(20);
		server.setStillRunning(false);
		DeviceFinderInfo again = queue.get().getInfo();
		assertEquals("127.0.0.2", again.getIPAddress());
		assertEquals("255.255.255.0", again.getNetmask());
	}

	@Test
	void eachPollRefreshesTheKnownDeviceAndClosesItsSocket() throws Exception
	{
		next(DeviceFinder.DEVICE_ADDED);
		long open = openFiles();
		DeviceFinderInfo changed = finder.getOnlineDevices()[0].copy();
		changed.setIPAddress("127.0.0.2");
		finder.sendNewValues(changed);
		assertEquals(DeviceFinder.OK, next(DeviceFinder.UPDATE_RSP).getActionCommand());
		while(!"127.0.0.2".equals(finder.getOnlineDevices()[0].getIPAddress()))
			next(DeviceFinder.DEVICE_REFRESHED);
		assertEquals(open, openFiles());
	}

	private static long openFiles()
	{
		return ((UnixOperatingSystemMXBean)ManagementFactory.getOperatingSystemMXBean()).getOpenFileDescriptorCount();
	}

	/** Sends the server a reply as a device does. */
	private static void send(UDPServer server, byte[] reply) throws Exception
	{
		try(DatagramSocket s = new DatagramSocket())
		{
			s.send(new DatagramPacket(reply, reply.length, InetAddress.getLoopbackAddress(), server.getPortNum()));
		}
	}

	/** @return a new queue of the server, once it holds the reply sent then (empty if none came in 5 s) */
	private static DeviceFinderPacketQueue replyTo(UDPServer server, byte[] reply) throws Exception
	{
		DeviceFinderPacketQueue queue = server.getQueue();
		send(server, reply);
		for(int i = 0; i < 250 && queue.available() == 0; i++)
			Thread.sleep(20);
		return queue;
	}

	@Test
	void aLegacyDeviceFoundReplyKeepsTheDeviceDetails() throws Exception
	{
		UDPServer server = new UDPServer(0);
		new Thread(server).start();
		byte[] reply = {'E', 'O', 'S', 0, 0x0a, 0x3c, 0, 0, 2, 0, 1, 0x26, 0x4F, 7, 3, 1, 6, 127, 0, 0, 1, (byte)255, 0, 0, 0,
				127, 0, 0, 1, 5, 'N', 'K', '-', 'A', '1'};
		DeviceFinderPacketQueue queue = replyTo(server, reply);
		server.setStillRunning(false);
		GDPDeviceInfo info = queue.get().getInfo().getInfo();
		assertEquals(List.of(9807, 7, "3", 1, 6, "NK-A1"), List.of(info.getFamilyNum(), info.getDeviceTypeNum(), info.getDetails(),
				info.getMajorVersion(), info.getMinorVersion(), info.getName()));
	}

	@Test
	void repliesAreStillQueuedWhileOtherQueuesComeAndGo() throws Exception
	{
		UDPServer server = new UDPServer(0);
		for(int i = 0; i < 1000; i++)
			server.getQueue();
		new Thread(server).start();
		AtomicBoolean churn = new AtomicBoolean(true);
		Thread churner = new Thread(() -> {
			while(churn.get())
				server.removeQueue(server.getQueue());
		});
		churner.start();
		byte[] updated = {'E', 'O', 'S', 0, 0x0a, 0x3c, 0, 0, 1, 0, 3, 0};
		for(int i = 0; i < 200; i++)
		{
			send(server, updated);
			Thread.sleep(2);
		}
		churn.set(false);
		churner.join();
		DeviceFinderPacketQueue queue = replyTo(server, updated);
		server.setStillRunning(false);
		assertTrue(queue.available() > 0);
	}
}
