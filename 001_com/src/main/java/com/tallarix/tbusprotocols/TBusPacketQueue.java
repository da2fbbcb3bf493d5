package com.tallarix.tbusprotocols;

/**
 * FIFO queue of received packets. A protocol puts every packet it receives
 * on each of its queues; readers poll with {@link #available()} and
 * {@link #get()}. The queue is bounded: when it is full, the oldest packet is
 * dropped, so a queue nobody reads any more can't grow without end.
 */
public class TBusPacketQueue {
	// queuing variables
	private TBus2Packet queue[]; // Queue
	private int size = 0; // Queue Size
	private int start = 0; // Start
	private int end = 0; // End
	private int num = 0; // # of Queue Objects

	/**
	 * Creates a queue of up to 256 packets.
	 */
	public TBusPacketQueue() {
		this.size = 256;
		this.queue = new TBus2Packet[size];
	}

	/**
	 * Adds a packet to the end of the queue, dropping the oldest one if the
	 * queue is full.
	 * 
	 * @param packet the packet
	 */
	public synchronized void add(TBus2Packet packet) {
		if (num >= size) {
			DebugLog.addMessage("============= TBusPacketQueue Overflow, oldest packet dropped =============");
			get();
		}
		queue[end] = packet;
		++end;
		if (end >= size) {
			end = 0;
		}
		++num;
	}

	/**
	 * @return the number of packets available in the queue
	 */
	public synchronized int available() {
		return num;
	}

	/**
	 * Pulls the next packet from the queue.
	 * 
	 * @return the oldest packet, or null if the queue is empty
	 */
	public synchronized TBus2Packet get() {
		if (num == 0) {
			return null;
		}
		TBus2Packet retVal = queue[start];
		queue[start] = null;
		++start;
		if (start >= size) {
			start = 0;
		}
		--num;
		return retVal;
	}
}
