package com.tallarix.nk.tmp.common.upload;

import java.io.IOException;

public interface IFileUploadDialog
{
	
	/**
	 * Indicates progress bar should display indeterminate with text indicating 'please wait'
	 * Uses setindeterminate
	 */
	public static final int PROGRESS_INDETERMINATE = -1;
	
	/**
	 * Send a file to the device.
	 * 
	 * @param sender The object that initiates a file transfer to a device in Java.
	 * 
	 * @throws java.io.IOException on file transfer failure.
	 * 
	 * @see IFileSender
	 */
	public String sendFile(IFileSender sender) throws IOException;
	
	/**
	 * Returns true if canceled.
	 */
	public boolean isCancelled();

	/**
	 * Updates the text display showing what is upload and to where.
	 * 
	 * @param text The text to display.
	 */
	public void updateStatus(final String text);
	
	/**
	 * Updates the progress being shown to the user.
	 * 
	 * @param bytesSent The number of bytes sent so far.
	 */
	public void updateProgress(final int bytesSent);
	
	/**
	 * Updates the progress being shown to the user in percentage format
	 * 
	 * @param percent The percentage of total upload sent so far
	 */
	public void updatePercent(final int percent);
	

	/**
	 * Enable or disable the cancel option.  
	 * 
	 * @param enable If true the cancel button is enabled, else disabled.
	 */
	public void setCancelEnabled(final boolean enable);
	
	/**
	 * Cancel the upload.
	 */
	public void cancel();

	/**
	 * Used to determine if the dialog is currently visible to the user.
	 * 
	 * @return true if the dialog is visible.
	 */
	public boolean isVisible();
	
	/**
	 * Make the dialog visible or invisible.
	 */
	public void setVisible( boolean visible );
	
	/**
	 * Obtains the current status text.
	 * 
	 * @return The status text.
	 */
	public String getStatus();

}
