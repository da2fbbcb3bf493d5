package com.tallarix.nk.tmp.common.upload;

public interface StatusListener
{
	/**
	 * Handles response to status events.  Specifically, allows an object to use
	 * this interface as a callback.
	 */
    public void updateStatus(String text);
	
}
