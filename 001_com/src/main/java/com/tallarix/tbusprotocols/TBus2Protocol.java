package com.tallarix.tbusprotocols;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A TBus-II protocol (GDP, NK2): recognises its frames by their magic
 * characters, reads and checks them, and puts each received packet on every
 * queue taken with {@link #getQueue()}.
 */
public abstract class TBus2Protocol {

	/**
	 * A packet parsed out of an array, and the number of bytes it used.
	 */
	public static class PacketReturnValue {
		/** The packet, null if the bytes were not a valid packet */
		public TBus2Packet packet;

		/** The number of bytes used, 1 to skip a bad byte */
		public int length;

		public PacketReturnValue() {
		}
	}

	/**
	 * The frame CRC, for the subclasses
	 */
	protected CRC crc = new CRC();

	private final List<TBusPacketQueue> queues = new ArrayList<TBusPacketQueue>();

	public TBus2Protocol() {
	}

	/**
	 * @param header the first three bytes of a frame
	 * @return true if they are this protocol's magic characters
	 */
	public abstract boolean isForMe(byte[] header);

	/**
	 * Reads the rest of one frame whose magic characters were read already,
	 * checks its CRC and queues its packet.
	 * 
	 * @param in the stream, positioned after the magic characters
	 * @return true if the stream can be read further
	 * @throws IOException if reading fails
	 */
	public abstract boolean process(BufferedInputStream in) throws IOException;

	/**
	 * Parses one frame out of an array.
	 * 
	 * @param data the bytes
	 * @param pos where the frame starts
	 * @return the packet and the number of bytes it used
	 */
	public abstract PacketReturnValue parseArray(byte[] data, int pos);

	/**
	 * Puts a received packet on every queue.
	 * 
	 * @param packet the packet
	 */
	protected void putOnQueue(TBus2Packet packet) {
		TBusPacketQueue[] qs;
		synchronized (queues) {
			qs = queues.toArray(new TBusPacketQueue[queues.size()]);
		}
		for (int i = 0; i < qs.length; i++) {
			qs[i].add(packet);
		}
	}

	/**
	 * @return a new queue that receives every packet from now on, until it is
	 *         given to {@link #removeQueue(TBusPacketQueue)}
	 */
	public TBusPacketQueue getQueue() {
		TBusPacketQueue q = new TBusPacketQueue();
		synchronized (queues) {
			queues.add(q);
		}
		return q;
	}

	/**
	 * Stops putting packets on a queue.
	 * 
	 * @param q the queue, ignored if not one of this protocol's
	 */
	public void removeQueue(TBusPacketQueue q) {
		synchronized (queues) {
			queues.remove(q);
		}
	}
}
