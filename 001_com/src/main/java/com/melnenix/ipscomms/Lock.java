package com.melnenix.ipscomms;

/**
 * Holds the connection state shared by an IPSConnection and its socket
 * runner: IPSConnection.CONNECT or IPSConnection.DISCONNECT.
 */
class Lock {

	private volatile int value = IPSConnection.DISCONNECT;

	Lock() {
	}

	/**
	 * @param value IPSConnection.CONNECT or IPSConnection.DISCONNECT
	 */
	void put(int value) {
		this.value = value;
	}
}
