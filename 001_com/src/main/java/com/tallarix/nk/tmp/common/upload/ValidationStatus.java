/*
 * Holds one validation result: severity flags, a numeric code, an optional message and an optional
 * throwable, all fixed at construction. Severity is tested by bit masks, so a value can count as
 * several kinds at once.
 */
package com.tallarix.nk.tmp.common.upload;

public class ValidationStatus {
	public static final int SEVERITY_OK = 0;
	public static final int SEVERITY_INFO = 0x0100;
	public static final int SEVERITY_WARN = 0x0200;
	/**
	 * Equals 0x0201, which still has the warning bit set, so isWarning is true for it.
	 */
	public static final int SEVERITY_SEVERE_WARN = SEVERITY_WARN | 0x01;
	public static final int SEVERITY_ERROR = 0x0400;

	private int code;
	private int severity;
	private String message;
	private Throwable exception;

	public ValidationStatus(int severity, int code, String message, Throwable exception) {
		this.severity = severity;
		this.code = code;
		this.message = message;
		this.exception = exception;
	}

	/**
	 * Only the error bit makes a status invalid, so warnings and info still count as valid.
	 */
	public boolean isValid() {
		return !isError();
	}

	public boolean isWarning() {
		if ((severity & SEVERITY_WARN) != 0) {
			return true;
		}
		return false;
	}

	public boolean isInfo() {
		if ((severity & SEVERITY_INFO) != 0) {
			return true;
		}
		return false;
	}

	public boolean isError() {
		if ((severity & SEVERITY_ERROR) != 0) {
			return true;
		}
		return false;
	}

	public boolean hasMessage(){
		// An empty string counts the same as no message.
		if (message == null || message.isEmpty()){
			return false;
		}
		return true;
	}

	public int getCode() {
		return code;
	}

	public int getSeverity() {
		return severity;
	}

	public String getMessage() {
		return message;
	}

	public Throwable getException() {
		return exception;
	}

}
