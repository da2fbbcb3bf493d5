/*
 * Presents one page of a device's data, fetched over GDP, as an InputStream. The first read or
 * available call runs a GDPDataGetter on the calling thread: it sends a request, takes replies
 * from the connection's GDP queue, stores each payload by sequence number in packetData and asks
 * for the next one until a reply with sequence 0 arrives. compileData then joins the payloads,
 * dropping the leading page byte for pages other than 0, and a ByteArrayInputStream over the
 * result serves every later read. close hands the GDP queue back to the connection.
 */
package com.melnenix.ipscomms;

import com.tallarix.tbusprotocols.DebugLog;
import com.tallarix.tbusprotocols.TBus2Packet;
import com.tallarix.tbusprotocols.TBusPacketQueue;
import com.tallarix.tbusprotocols.gdp.GDPPacket;
import com.tallarix.tbusprotocols.gdp.GDPProtocol;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

class IPSInputStream extends InputStream
{
	protected IPSConnection ips;
	protected String serialNum;
	private TBusPacketQueue gdpQ;
	private boolean isIPS;
	private int page = 0;
	/**
	 * Indexed by sequence number, so sequences of 8192 or more are rejected; slot 0 holds the last
	 * packet of the transfer.
	 */
	private byte[][] packetData = new byte[8192][];

	private ByteArrayInputStream byteIS;

	public IPSInputStream(String serialNum, IPSConnection ips, int page, boolean isIPS) {
		this.ips = ips;
		this.serialNum = serialNum;
		this.gdpQ = ips.getGDPQueue();
		this.isIPS = isIPS;
		this.page = page;
	}

	private void sendPacket(GDPPacket packet)
	{
		ips.sendPacket(packet);
	}

	public int read() throws IOException {
		return getInputStream().read();
	}

	public int read(byte[] b, int off, int len) throws IOException {
		return getInputStream().read(b, off, len);
	}

	public int read(byte[] b) throws IOException {
		return getInputStream().read(b);
	}

	public void close()
	throws IOException
	{
		ips.releaseQueueObject(gdpQ);
		super.close();
	}

	public int available() throws IOException {
		return getInputStream().available();
	}

	private InputStream getInputStream() throws IOException {
		if (byteIS == null) {
			// A fresh array means a retry after a failed fetch (byteIS stays null after an
			// exception) does not mix in payloads from the earlier attempt.
			packetData = new byte[packetData.length][];
			GDPDataGetter getter = new GDPDataGetter(serialNum);

			DebugLog.addMessage("########### Getter started. ##############");
			// run is called directly, not on a new thread, so the read blocks until the transfer
			// finishes or the getter gives up.
			getter.run();

			if (!getter.isSuccess()) {
				throw new IOException("Timeout reading data for page "+page+" from "+serialNum);
			}

			DebugLog.addMessage("#############  Getter Finished ################");
			byte[] result = compileData();
			if (result == null) {
				throw new IOException("Unable to compile byte data from input stream");
			}
			byteIS = new ByteArrayInputStream(result);
		}
		return byteIS;
	}

	private class GDPDataGetter implements Runnable {

		private String serialNum;
		private boolean firstPacketReceived = false, finished = false, isIPS = false;
		private int expectedSeq = -1;
		private int respCommand = GDPProtocol.GET_DATA_RSP;
		private GDPPacket sendPacket;
		private boolean success=false;

		// returns
		private final static int SENT_NEXT = 0;
		private final static int FINISHED = 1;
		private final static int DUPLICATE = 2;
		private final static int NOT_GDP_PACKET = 3;
		private final static int NOT_RESPONSE = 4;
		private final static int NULL_PAYLOAD = 5;

		public GDPDataGetter(String serialNum) {
			this.serialNum = serialNum;
			DebugLog.addMessage("GDPDataGetter.currentPage: "+page);
		}

		/**
		 * expectedSeq is only used to log gaps; the request carries seq, the sequence just stored
		 * (0 for the first request), and a non-zero page also switches respCommand so only page
		 * responses are accepted.
		 */
		private GDPPacket nextPacket(int page, int seq) {
			if (expectedSeq == -1) {
				expectedSeq = seq;
			}
			else {
				if (seq != expectedSeq+1) DebugLog.addMessage("Out Of Order Packet.");
				expectedSeq = seq;
			}
			if (page == 0) {
				return new GDPPacket(serialNum.getBytes(), IPSConnection.javaAppSerialString().getBytes(),
						GDPProtocol.GET_DATA_REQ, 0, 0, seq, new byte[0]);
			}
			else {
				respCommand = GDPProtocol.GET_DATA_PAGE_RSP;
				return new GDPPacket(serialNum.getBytes(), IPSConnection.javaAppSerialString().getBytes(),
						GDPProtocol.GET_DATA_PAGE_REQ, 0, 0, seq, new byte[] {(byte)page});
			}
		}

		private byte[] getPacketData(GDPPacket packet) {
			if (packet.getFunct() == GDPProtocol.GET_DATA_PAGE_RSP ||
					packet.getFunct() == GDPProtocol.GET_DATA_RSP) {
				return packet.getData();
			}
			else {
				DebugLog.addMessage("getPacketData, returning null");
				return null;
			}
		}

		private boolean isResponsePacket(GDPPacket packet) {
			// command responses only need the right source; other responses must also be addressed to this app
			if (packet.getFunct() == respCommand && (new String(packet.getSource()).equals(serialNum))
					&&
					(respCommand == GDPProtocol.GET_DATA_RSP || IPSConnection.
							javaAppSerialString().equals(new String(packet.getDest()))
					)
			) {
				DebugLog.addMessage("Is Valid Response Packet.");
				return true;
			}
			return false;
		}

		public int processPacket(TBus2Packet tbuspacket) {
			if (!(tbuspacket instanceof GDPPacket)) {
				return NOT_GDP_PACKET;
			}
			GDPPacket packet = (GDPPacket)tbuspacket;
			if (!isResponsePacket(packet)) {
				return NOT_RESPONSE;
			}
			byte[] payload = getPacketData(packet);
			if (payload == null) {
				return NULL_PAYLOAD;
			}
			int seq = packet.getSeq();
			// Rejecting the sequence here keeps it from indexing outside packetData.
			if (seq < 0 || seq >= packetData.length) {
				DebugLog.addMessage("sequence out of range: "+seq);
				return NOT_RESPONSE;
			}

			// a first file response for another page is ignored after a short random delay
			if (packet.getFunct() == GDPProtocol.GET_DATA_PAGE_RSP && payload.length > 0
					&& seq == 1 && payload[0] != page) {
					try { Thread.sleep((int)(500*Math.random())); }
					catch (InterruptedException ie) {}
					return NOT_RESPONSE;
			}
			// The first payload for a sequence is kept; a repeat returns DUPLICATE, sends nothing
			// and does not extend the deadline in run.
			if (packetData[seq] == null) {
				DebugLog.addMessage("seq: "+seq);
				packetData[seq] = payload;
				// sequence 0 marks the last packet
				if (seq == 0) {
					finished = true;
					return FINISHED;
				}
				else {
					// Each stored non-final payload triggers the next request, and run then resets
					// the timeout count and deadline.
					sendPacket = nextPacket(page, seq);
					sendPacket(sendPacket);
					return SENT_NEXT;
				}
			}
			else {
				DebugLog.addMessage("duplicate: "+seq);
				return DUPLICATE;
			}
		}

		public boolean isSuccess() {
			return success;
		}

		public void run() {
			int timeoutErrorCount = 0;

			sendPacket = nextPacket(page, 0);
			sendPacket(sendPacket);
			try {
				long needNextRespBy;
				long startTime = System.currentTimeMillis();
				needNextRespBy = System.currentTimeMillis() + 1000 * (timeoutErrorCount+1);

				while (!finished) {
					// Packets are only taken while the deadline has not passed; results other than
					// SENT_NEXT and FINISHED leave the deadline unchanged.
					while(gdpQ.available() > 0 && needNextRespBy >= System.currentTimeMillis()) {
						switch (processPacket(gdpQ.get())) {
							case (SENT_NEXT) :
									timeoutErrorCount = 0;
									needNextRespBy = System.currentTimeMillis() + 1000 * (timeoutErrorCount+1);
									break;
							case (FINISHED) :
								timeoutErrorCount = 0;
								success = true;
								break;
						}
					}
					Thread.sleep(1);
					// With no replies at all, the deadlines run 1 s, then 5 s five times, then 6,
					// 7, 8, 9 and 10 s, and the eleventh timeout gives up, about 66 s after the
					// first request.
					if (needNextRespBy < System.currentTimeMillis() && !finished) {
						DebugLog.addMessage("Timeout Error in thread");
						needNextRespBy = System.currentTimeMillis() +
								Math.max(5000, 1000 * (timeoutErrorCount+1));
						timeoutErrorCount++;
						if (timeoutErrorCount > 10) {
							DebugLog.addMessage("10 TIMEOUTS -- GETTER IS GIVING UP: " +
								page+" "+serialNum+" after "+(System.currentTimeMillis()-startTime)+"ms");
							finished = true;
						}
						else {
							DebugLog.addMessage(timeoutErrorCount + " TIMEOUT(S) -- GETTER IS RETRYING: " +
								page+" "+serialNum+" after "+(System.currentTimeMillis()-startTime)+"ms");
							// Resends the last request sent, so the device is asked again for the
							// same step.
							sendPacket(sendPacket);
						}
					}
				}
			}
			catch (InterruptedException ie) {
				DebugLog.addMessage("GDPDataGetter wait interrupted");
			}

			DebugLog.addMessage("Removed action listener");

		}
	}

	private byte[] compileData() throws IOException {
		byte[] result;

		// if there didn't need to be a second packet
		if (packetData[1] == null) {
			result = packetData[0];

		}
		else {
			// figure out the total length of data needed for all packets
			int totalNumPackets = 0, totalLength = 0;
			// Counts filled slots from 0 up to the first empty one, so a payload after a gap is
			// left out; e.g. slots 0, 1 and 2 filled gives three packets.
			for (; totalNumPackets < packetData.length && packetData[totalNumPackets] != null;
					totalNumPackets++) {
				totalLength += packetData[totalNumPackets].length;
			}

			result = new byte[totalLength];
			// fill array; the last packet (sequence 0) goes at the end
			int resultPos = 0, i;
			byte[] packet;
			// Payloads 1 upward go first in sequence order, and the sequence-0 payload is appended
			// last, e.g. 1, 2, then 0.
			for (i = 1; i < totalNumPackets; i++) {
					packet = packetData[i];
					System.arraycopy(packet, 0, result, resultPos, packet.length);
					resultPos += packet.length;
			}
			packet = packetData[0];
			if (packet != null) System.arraycopy(packet, 0, result, resultPos, packet.length);
		}

		// page data starts with the page number, which is stripped off
		if (page == 0 || result == null || result.length == 0) {
		
			if (result == null || result.length == 0) {
				DebugLog.addMessage("ERROR - NULL DATA RETURNED");
			}
			return result;
		}
		else {
			// For example, 10 joined bytes for page 3 give 9 bytes of page data.
			byte[] pageData = new byte[result.length-1];
			DebugLog.addMessage("START ARRAY COPY");
			System.arraycopy(result, 1, pageData, 0, result.length-1);	// skip first byte
			DebugLog.addMessage("END ARRAY COPY");
			return pageData;
		}

	}

}
