package com.tallarix.tbusprotocols;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Debug messages of the TBus protocols and the device tools. Messages go to
 * the java.util.logging logger "com.tallarix.tbusprotocols" at level FINE
 * (they can be many, e.g. one per byte of a bad frame), messages with an
 * exception at level WARNING.
 */
public class DebugLog {

	private static final Logger LOG = Logger.getLogger("com.tallarix.tbusprotocols");

	private DebugLog() {
	}

	/**
	 * Logs a debug message.
	 * 
	 * @param message the message
	 */
	public static void addMessage(String message) {
		LOG.fine(message);
	}

	/**
	 * Logs a message with the exception that caused it.
	 * 
	 * @param message the message
	 * @param t the exception
	 */
	public static void addMessage(String message, Throwable t) {
		LOG.log(Level.WARNING, message, t);
	}
}
