package com.tallarix.gear.param;

/**
 * Thrown when parameter values cannot be encoded for a device or decoded from
 * it, e.g. a saved value of the wrong type for its parameter.
 */
public class ParameterEncodingException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * @param message what could not be encoded
	 */
	public ParameterEncodingException(String message) {
		super(message);
	}
}
