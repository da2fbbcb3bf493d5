package com.tallarix.nk.tmp.common.upload;

import java.io.IOException;

public interface IFileSender
	extends Runnable
{

	/**
	 * This is the string that's expected at the start of the return.  Indicates
	 * message should not be displayed.
	 */
	public static final String STATUS_PREFIX_SILENT = "SILENT";
	
	/**
	 * This is the string that's expected at the start of the return value indicating
	 * the upload completed successfully
	 */
	public static final String STATUS_PREFIX_OK = "OK";
	
	/**
	 * This is the string that's expected at the start of the return value indicating
	 * the upload failed.
	 */
	public static final String STATUS_PREFIX_ERROR = "ERROR";
	
	/**
	 * This is the string that's expected at the start of the return value indicating
	 * a warning.
	 */
	public static final String STATUS_PREFIX_WARN = "WARN";
	
	/**
	 * This is used by the device to indicate the device should NOT reboot.
	 */
	public static final String REBOOT_OPTION_NONE = "NONE";
	
	/**
	 * This is used by the device to indicate the user should be prompted to reboot.
	 */
	public static final String REBOOT_OPTION_PROMPT = "PROMPT";
	
	/**
	 * This is used by the device to indicate the device should reboot no questions asked.
	 */
	public static final String REBOOT_OPTION_AUTO = "AUTO";
	
	/**
	 * Get the destination string.
	 * 
	 * @return destination string.
	 */
	public String getDestination();

	/**
	 * Get max file size to transfer.
	 */
	public int getFileLength();

	/**
	 * Get current progress in number of bytes.
	 */
	public int getProgress();

	/**
	 * Get the file name.
	 */
	public String getFileName();

	/**
	 * Tell the sender about the dialog that will be doing updating.
	 * @param dialog the dialog with the updating to do.
	 */
	public void setDialog(IFileUploadDialog dialog);
	
	/**
	 * @return the exception that occurred during sending or null if none occurred.
	 */
	public IOException getException();
	
	/**
	 * Get the return value indicating success or failure.  The first word should
	 * be one of the STATUS_PREFIX_* fields.
	 */
	public String getReturnString();
	
	/**
	 * Gets the reboot option.  Will be one of REBOOT_OPTION_*
	 */
	public String getRebootOption();
	
	/**
	 * Cancel this upload.
	 */
	public void cancel();

}
