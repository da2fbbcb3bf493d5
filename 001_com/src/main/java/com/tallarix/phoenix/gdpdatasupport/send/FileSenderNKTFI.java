/*
 * Sends a TFI file's bytes as firmware to one device and reports progress through an upload
 * dialog. setDialog must be called before run, because both run and the progress listener write to
 * the dialog. run passes the data and percentListener to the device's sendFirmware. The listener
 * turns each event id into status text and a percentage. Any IOException is kept rather than
 * thrown, so after run the caller reads the result through getException or getReturnString.
 */
package com.tallarix.phoenix.gdpdatasupport.send;

import com.melnenix.ipscomms.IPSOutputStream;
import com.tallarix.nk.model.INKDevice;
import com.tallarix.nk.tmp.common.upload.IFileSender;
import com.tallarix.nk.tmp.common.upload.IFileUploadDialog;
import com.tallarix.phoenix.gdpdatasupport.tfiloader.TFIFile;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

public class FileSenderNKTFI implements IFileSender {

	private INKDevice device;
	private TFIFile file;
	private IFileUploadDialog dialog;
	/**
	 * Stays null unless sendFirmware throws; getReturnString picks its OK or ERROR text from this.
	 */
	private IOException exception = null;

	public FileSenderNKTFI(TFIFile file, INKDevice device) {
		this.device = device;
		this.file = file;
	}

	public void run() {
		// Reset so getProgress reads 0 at the start of every run, not the last run's value.
		progressPercent = 0;
		dialog.updateStatus("Entering programming mode");
		try {
			device.sendFirmware(this.file.getData(), percentListener);
		} catch (IOException e) {
			// Stored instead of rethrown so run can still hide the dialog and the caller can
			// report the failure afterwards.
			exception = e;
		}

		// Reached on success and on failure alike, so the dialog is always closed when the
		// transfer ends.
		dialog.setVisible(false);
	}

	private int progressPercent = 0;
	private ActionListener percentListener = new ActionListener() {

		public void actionPerformed(ActionEvent e) {
			// event id: 0 = progress, 1 = reloading IPS devices, 2 = writing to flash, 3 = canceled
			switch (e.getID()) {
				case IPSOutputStream.ACTION_PERCENT:
					// The event's modifiers carry the percentage, capped at 100 (e.g. 130 becomes
					// 100); Math.min works in float here, so the result is cast back to int.
					progressPercent = (int) Math.min(e.getModifiers(), 100.0F);
					dialog.updateStatus("Sending file");
					dialog.updatePercent(progressPercent);
					break;

				case IPSOutputStream.ACTION_COMPLETE:
					dialog.updateStatus("Reloading device list from IPS");
					dialog.updatePercent(100);
					break;
				case IPSOutputStream.ACTION_DELAY:
					// For this event the modifiers hold the number of seconds to wait, shown as-is
					// in the status.
					int delayTime = e.getModifiers();
					dialog.updateStatus("Writing to flash, please wait " + delayTime + " seconds.");
					break;
				case IPSOutputStream.ACTION_CANCEL:
					dialog.updateStatus("Firmware upload canceled");
					break;
			}
		}

	};

	public String getDestination() {
		return device.getGDPDeviceInfo().getName();
	}

	public int getFileLength() {
		return file.getData().length;
	}

	public int getProgress() {
		return progressPercent;
	}

	public String getFileName() {
		return file.getFileName();
	}

	public void cancel() {
		// firmware upgrades can't be canceled
	}

	public void setDialog(IFileUploadDialog dialog) {
		this.dialog = dialog;
	}

	public IOException getException() {
		return exception;
	}

	/**
	 * Result text starts with "OK" or "ERROR" and appends the exception message on failure.
	 */
	public String getReturnString() {
		if (getException() != null) {
			return "ERROR Firmware upgrade failed: " + getException().getMessage();
		} else {
			return "OK Firmware upgrade complete.";
		}
	}

	public String getRebootOption() {
		return "NONE";
	}
}
