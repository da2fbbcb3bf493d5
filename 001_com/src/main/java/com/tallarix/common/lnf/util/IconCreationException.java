package com.tallarix.common.lnf.util;

/**
 * Thrown when an icon cannot be created from an image.
 */
public class IconCreationException extends Exception {

	private static final long serialVersionUID = 1L;

	public IconCreationException(String message) {
		super(message);
	}

	public IconCreationException(Throwable cause) {
		super(cause);
	}
}
