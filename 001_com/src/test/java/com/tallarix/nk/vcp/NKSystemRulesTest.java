/*
 * Exercises NKSystem against RecordingIps, which is registered in the IPS registry once for the
 * whole class under its serial number. Before each test a fresh system bound to that serial is
 * activated, set to panel address 0x20 with empty outputs, and whatever it sent during setup is
 * cleared. Outgoing requests are found among the recorded packets by function code. Answers are
 * played straight into the listener the system registered, so they are parsed on the test thread
 * and the results can be read at once through getStatus, getProtectStatus and isProtectedByMe. The
 * virtual flag changes which function codes a system sends and accepts.
 */
package com.tallarix.nk.vcp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnenix.ipscomms.IPSCommsRegistry;
import com.melnenix.ipscomms.IPSConnection;
import com.melnenix.ipscomms.api.IPSComms;
import com.melnenix.ipscomms.api.TBusPacketListener;
import com.tallarix.nk.globallabels.GlobalLabelsDataFile;
import com.tallarix.nk.globallabels.GlobalLabelsProvider;
import com.tallarix.nk.vcp.options.NKVCPLabelSettings;
import com.tallarix.tbusprotocols.TBus2Packet;
import com.tallarix.tbusprotocols.nk2.NKPacket;
import com.talia.modules.nkseries.vcp.NKVCPSettingsSingle;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The rules the switchboard rests on: the NK2 requests an NKSystem sends, how NKVCPPacketProcessor parses
 * the router's answers into the status cache, and the protect state. The IPS is a recording double.
 */
class NKSystemRulesTest {

	/** An IPS in the registry that records what is sent and hands in what the test plays. */
	static class RecordingIps implements IPSComms {
		/**
		 * Filled by sendPacket and searched by first, both under the object's lock; the tests also
		 * clear it directly.
		 */
		final List<NKPacket> sent = new ArrayList<NKPacket>();
		/**
		 * Only the last listener added is kept, and removing any listener clears it, so a system
		 * has to be registered before play is called.
		 */
		TBusPacketListener listener;
		private final IPSConnection connection = new IPSConnection();

		public synchronized void sendPacket(TBus2Packet packet) { sent.add((NKPacket) packet); }
		public void addTBusPacketListener(TBusPacketListener l) { listener = l; }
		public void addTBusPacketListener(TBusPacketListener l, int type) { listener = l; }
		public void removeTBusPacketListener(TBusPacketListener l) { listener = null; }
		public IPSConnection getConnection() { return connection; }
		public String getName() { return "Test IPS"; }
		public String getTypeName() { return "IPS"; }
		public String getSerialNumber() { return "RULES00001"; }
		public void setIPAddress(InetAddress ipAddress) { }
		public InetAddress getIPAddress() { return InetAddress.getLoopbackAddress(); }
		public void setPort(int port) { }
		public int getPort() { return 0; }
		public void close() { }

		void play(int function, int... bytes) {
			byte[] data = new byte[bytes.length];
			for (int i = 0; i < bytes.length; i++)
				data[i] = (byte) bytes[i];
			// Played packets have source 0 and destination 1; each int is cut to a byte, so 0xFF
			// arrives as -1.
			listener.packetReceived(this, new NKPacket(0, 1, function, data));
		}

		/**
		 * Returns the earliest recorded packet with that function code, or null if there is none.
		 */
		synchronized NKPacket first(int function) {
			for (NKPacket p : sent)
				if (p.getFunction() == function)
					return p;
			return null;
		}
	}

	/**
	 * Static, because it stays registered for all tests; sent is cleared before each one.
	 */
	static RecordingIps ips = new RecordingIps();
	NKSystem system;
	NKVCPSettingsSingle settings;

	@BeforeAll
	static void register() {
		((GlobalLabelsDataFile) GlobalLabelsProvider.instance().getGlobalLabelsData()).getSourceModel().reset();
		IPSCommsRegistry.getInstance().registerIPS(ips);
	}

	@AfterAll
	static void unregister() {
		IPSCommsRegistry.getInstance().removeIPS(ips);
	}

	@BeforeEach
	void activate() {
		// The settings name the IPS by its serial number, which is how the system finds ips in the
		// registry.
		system = new NKSystem(new NKVCPSettingsSingle(ips.getSerialNumber()));
		system.activate();
		settings = system.getSettings();
		settings.setVirtualEnabled(false);
		settings.setNkAddress(0x20);
		settings.setOutputs(new NKVCPLabelSettings.Outputs());
		// Cleared after setup, so first sees only the packets the test itself causes.
		ips.sent.clear();
	}

	@AfterEach
	void deactivate() {
		system.deactivate();
	}

	/**
	 * Data bytes are masked to 0..255 so they can be compared with plain int arrays.
	 */
	private static int[] bytes(NKPacket p) {
		int[] b = new int[p.getData().length];
		for (int i = 0; i < b.length; i++)
			b[i] = p.getData()[i] & 0xFF;
		return b;
	}

	@Test
	void normalRequestsComeFromThePanelAddress() {
		// -1L has all 32 mask bits set, which the request carries as FF FF FF FF.
		system.multiStatusRequest(-1L);
		system.switchRequest(5, 3, 0x5, (byte) 1);
		system.protectRequest(5, 0x1, true);

		NKPacket status = ips.first(0x02);
		assertEquals(0x20, status.getSource());
		assertEquals(0, status.getDest());
		// Two 16-bit values, high byte first (0 as 0,0 and 71 as 0,71), then the 4-byte level
		// mask.
		assertArrayEquals(new int[] { 0, 0, 0, 71, 0xFF, 0xFF, 0xFF, 0xFF }, bytes(status), "outputs 0..71, all levels");
		NKPacket take = ips.first(0x04);
		assertEquals(0x20, take.getSource());
		// Both first arguments are sent as 16-bit values (5 as 0,5 and 3 as 0,3), then the mask
		// 0x5 as 4 bytes, then the final byte argument.
		assertArrayEquals(new int[] { 0, 5, 0, 3, 0, 0, 0, 5, 1 }, bytes(take));
		NKPacket protect = ips.first(0x06);
		assertEquals(0x20, protect.getSource());
		// The 16-bit output 5, the 4-byte mask 0x1, then 1 for true.
		assertArrayEquals(new int[] { 0, 5, 0, 0, 0, 1, 1 }, bytes(protect));
	}

	@Test
	void virtualRequestsNameThePanelAsTheirPort() {
		settings.setVirtualEnabled(true);
		settings.getOutputs().getValues()[0] = 300;
		// The mask 0x3 is sent as 0,0,0,3, and the end of the range comes from the highest output
		// value: 300 = 0x012C, sent as 1, 44.
		system.multiStatusRequest(0x3);
		system.switchRequest(2, 9, 0x2, (byte) 0);

		NKPacket status = ips.first(0x12);
		assertEquals(0x20, status.getSource());
		assertArrayEquals(new int[] { 0, 0, 1, 44, 0, 0, 0, 3 }, bytes(status), "up to the highest output value, 300");
		NKPacket take = ips.first(0x14);
		assertEquals(0x20, take.getSource());
		assertEquals(0, take.getDest());
		assertArrayEquals(new int[] { 0, 2, 0, 9, 0, 0, 0, 2, 0 }, bytes(take));
		// In virtual mode the take goes out only as 0x14, never as 0x04.
		assertEquals(null, ips.first(0x04));
	}

	@Test
	void multiStatusFillsEachLevelOfItsMask() {
		// outputs 0..1; level 0: inputs 4, 5; level 2: inputs 7 (protected by 0x30), 8
		ips.play(0x03, 0, 0, 0, 1, 2, 0, 0, 0, 1, 0, 4, 0xFF, 0, 5, 0xFF, 0, 0, 0, 4, 0, 7, 0x30, 0, 8, 0xFF);
		assertEquals(4, system.getStatus(0, 0));
		assertEquals(5, system.getStatus(1, 0));
		assertEquals(7, system.getStatus(0, 2));
		assertEquals(8, system.getStatus(1, 2));
		// -1 marks an unknown crosspoint, and getInputString returns "" for it.
		assertEquals(-1, system.getStatus(0, 1), "a level not in the answer stays unknown");
		assertEquals(0x30, system.getProtectStatus(0, 2));
		assertEquals("In 5", system.getInputString(system.getStatus(0, 0)));
		assertEquals("", system.getInputString(system.getStatus(0, 1)));
	}

	@Test
	void answersOfTheOtherModeAndShortOrFailedAnswersChangeNothing() {
		// 0x13 is the virtual-mode answer and is ignored while virtual mode is off.
		ips.play(0x13, 0, 0, 0, 0, 1, 0, 0, 0, 1, 0, 4, 0xFF);
		// The answer covers outputs 0..1 but holds one entry, so output 0 is expected to take
		// input 6 while output 1 stays unknown.
		ips.play(0x03, 0, 0, 0, 1, 1, 0, 0, 0, 1, 0, 6, 0xFF);	// one output short
		ips.play(0x05, 0x20, 0, 1, 0, 9, 0, 0, 0, 1, 1);	// error flag set
		ips.play(0x01, 0, 2, 0, 9, 0, 0, 0);	// shorter than 9
		ips.play(0x01, 0x07, 0xD0, 0, 9, 0, 0, 0, 1, 0xFF);	// output 2000
		assertEquals(6, system.getStatus(0, 0));
		assertEquals(-1, system.getStatus(1, 0));
		// The refused answers leave outputs 1 and 2 unknown.
		assertEquals(-1, system.getStatus(2, 0));

		settings.setVirtualEnabled(true);
		// With virtual mode on, 0x11 is accepted and the 0x01 broadcast ignored, so output 3 keeps
		// input 9 rather than 8.
		ips.play(0x11, 0, 3, 0, 9, 0, 0, 0, 1, 0xFF);
		ips.play(0x01, 0, 3, 0, 8, 0, 0, 0, 1, 0xFF);
		assertEquals(9, system.getStatus(3, 0));
	}

	@Test
	void switchAnswerAndStatusBroadcastSetTheCrosspoint() {
		List<NKStatusChangeEvent> events = new ArrayList<NKStatusChangeEvent>();
		system.addStatusChangeListener(events::add);
		// Switch answer from the panel's own address: output 4, input 9, mask 3 for levels 0 and
		// 1, and a clear error byte.
		ips.play(0x05, 0x20, 0, 4, 0, 9, 0, 0, 0, 3, 0);
		// Status broadcast: output 6, input 2, mask 1, protect 0x30.
		ips.play(0x01, 0, 6, 0, 2, 0, 0, 0, 1, 0x30);
		assertEquals(9, system.getStatus(4, 0));
		assertEquals(9, system.getStatus(4, 1));
		assertEquals(2, system.getStatus(6, 0));
		assertEquals(0x30, system.getProtectStatus(6, 0), "only the status broadcast carries the protect");
		assertEquals(255, system.getProtectStatus(4, 0));
		// One event per change; the first reports both switched levels, 0x3.
		assertEquals(2, events.size());
		assertEquals(0x3, events.get(0).getChangedLevels());

		// Replaying the same broadcast changes no value.
		ips.play(0x01, 0, 6, 0, 2, 0, 0, 0, 1, 0x30);
		assertEquals(2, events.size(), "no event when nothing changed");
	}

	@Test
	void protectAnswerNamesTheHolderPerLevel() {
		// The first byte names the holder: 0x20, the panel's own address, takes level 0 (mask
		// 0x1); then 0x30 takes level 1 (mask 0x2).
		ips.play(0x07, 0x20, 0, 5, 0, 0, 0, 0x1);
		ips.play(0x07, 0x30, 0, 5, 0, 0, 0, 0x2);
		assertTrue(system.isProtectedByMe(5, 0x1));
		assertFalse(system.isProtectedByMe(5, 0x2));
		assertEquals(0x30, system.getProtectStatus(5, 1));
		// A mask of -1 is expected to be true when any level is held by this panel.
		assertTrue(system.isProtectedByMe(5, -1));

		// Holder 0xFF on mask 0x1 frees level 0; level 1 is still held by 0x30, so no level is
		// left to this panel.
		ips.play(0x09, 0xFF, 0, 5, 0, 0, 0, 0x1);
		assertFalse(system.isProtectedByMe(5, -1));
		assertEquals(255, system.getProtectStatus(5, 0));
		// An output outside the cache reads as 0xFF.
		assertEquals(0xFF, system.getProtectStatus(-1, 0));
	}

	@Test
	void aSystemWhoseIpsIsGoneSendsNothingAndDeactivates() {
		// This serial is not in the registry, so the system finds no IPS and sends nothing.
		NKSystem gone = new NKSystem(new NKVCPSettingsSingle("GONE000001"));
		gone.activate();
		gone.switchRequest(5, 3, 0x1, (byte) 0);
		gone.protectRequest(5, 0x1, true);
		gone.deactivate();
		assertTrue(ips.sent.isEmpty());
	}
}
