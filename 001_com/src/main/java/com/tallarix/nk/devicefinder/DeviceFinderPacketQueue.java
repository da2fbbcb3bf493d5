package com.tallarix.nk.devicefinder;

import com.tallarix.tbusprotocols.DebugLog;

/**
 * This class is a FIFO queue used by the device finder.
 */
public class DeviceFinderPacketQueue {
	// queuing variables
	private DeviceFinderPacket queue[]; // Queue
	private int size = 0; // Queue Size
	private int start = 0; // Start
	private int end = 0; // End
	private int num = 0; // # of Queue Objects
	
	/** Set the Default Size of the Queue */
	public final static int DEFAULT_QUEUE_SIZE = 16;

	/**
	 * Default Queue Size
	 */
	public DeviceFinderPacketQueue( ) {
		this(DEFAULT_QUEUE_SIZE);
	}

	/**
	 * Constructor specifying a Queue Size.
	 * 
	 */
	public DeviceFinderPacketQueue( int queueSize ) {
		// This is a circular buffer: start is the next read slot, end the next write slot and num
		// the count. A size of 0 rejects every add.
		this.queue = new DeviceFinderPacket[queueSize];
		this.size = queueSize;
	}

	/**
	 * Function: add
	 * Description: Adds a Object to the end of the Queue
	 * 
	 * @param  Object
	 * 
	 * @return  void
	 */
	public synchronized void add(DeviceFinderPacket packet)
	{
		// Confirm that we are not overflowing the Queue
		if (num < size) 
		{
			/*--------*/
			/* Add to Queue */
			/*--------*/
			queue[end] = packet;
			++end;

			/*---------------*/
			/* Increment End Pointer */
			/*---------------*/
			if (end >= size) 
			{
				end = 0;
			}

			/*--------------------*/
			/* Increment Messages In Queue */
			/*--------------------*/
			++num;
		}
		else 
		{
			// When the queue is full, the new packet is dropped and only logged. The caller is not
			// told.
			DebugLog.addMessage("============= ERROR DeviceFinderPacketQueue Overflow=============");
		}
	}

	/**
	 * Function: available
	 * Description: Return the number of Messages Available in the Queue
	 * 
	 * @param  void
	 * 
	 * @return  int
	 */
	public synchronized int available() {
		return (num);
	}

	/**
	 * Function: get
	 * Description: Pull the next Message from the Queue.
	 * 
	 * @param  void
	 * 
	 * @return  Object (Message)
	 */
	public synchronized DeviceFinderPacket get() {
		DeviceFinderPacket retVal;

		// Confirm that we are not underflowing the Queue
		if (num > 0) {
			// Retrieve Client Data
			retVal = queue[start];

			++start;

			// Update Start Pointer
			if (start >= size) {
				start = 0;
			}

			// Decrement Messages

			--num;

			return (retVal);

		}
		else {
			DebugLog.addMessage("============= ERROR DeviceFinderPacketQueue Underflow=============");
			// An empty queue gives null, so callers check available() first.
			return null;
		}
	}
}
