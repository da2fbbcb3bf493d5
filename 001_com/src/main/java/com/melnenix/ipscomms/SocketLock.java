package com.melnenix.ipscomms;

/**
 * Keeps the heart beat of an IPSConnection off the socket: while the value is
 * non-zero (an IPSOutputStream transfer runs) no "HI" is written.
 */
class SocketLock {

	private volatile int value = 0;

	SocketLock() {
	}

	/**
	 * @return 0 if the socket is free
	 */
	int getValue() {
		return value;
	}

	/**
	 * @param value non-zero to lock the socket, 0 to free it
	 */
	void setValue(int value) {
		this.value = value;
	}
}
