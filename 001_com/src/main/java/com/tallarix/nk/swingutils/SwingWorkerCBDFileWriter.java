package com.tallarix.nk.swingutils;

import com.tallarix.nk.model.INKDevice;
import com.tallarix.phoenix.gdpdatasupport.CBDFileWriter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.Observable;
import java.util.Observer;

import javax.swing.SwingWorker;

/**
 * Writes a NK Device config to a CBD type file, running the saving in another thread.
 *
 */
public class SwingWorkerCBDFileWriter extends SwingWorker<Boolean, Object> implements Observer {

	/** listener to alert when action has completed */
	private ActionListener callback;
	/** helper class to handle the saving */
	private CBDFileWriter fileSaver;
	/** the file being written to */
	private File file;
	/** exception if any occurs */
	private Exception exception;

	/**
	 * Constructor
	 * 
	 * @param device the device to save
	 * @param file the file to write the config to
	 * @param callback the object to alert when saving config has completed
	 */
	public SwingWorkerCBDFileWriter(INKDevice device, File file, ActionListener callback) {
		this.file = file;
		this.fileSaver = new CBDFileWriter(device);
		// Each progress notification from the writer reaches update below.
		fileSaver.addObserver(this);
		this.callback = callback;
	}

	/**
	 * Returns any exception that occurred
	 * @return
	 */
	public Exception getException() {
		return exception;
	}
	
	@Override
	public Boolean doInBackground() {
		try {
			// Exceptions are kept for getException and reported as false, so done still runs
			// normally.
			return fileSaver.writeToFile(file);
		} catch (IOException | RuntimeException e) {
			this.exception = e;
			return false;
		}
	}

	@Override
	protected void done() {
		// DeviceSaved is sent whenever the task was not cancelled, even if writing returned false
		// or failed. Callers must check get() or getException.
		if (isCancelled()) {
			ActionEvent evt = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "DeviceSaveCancelled");
			callback.actionPerformed(evt);
		} else {
			ActionEvent evt = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "DeviceSaved");
			callback.actionPerformed(evt);
		}
	}

	/**
	 * Returns the status
	 * @return
	 */
	public String getStatus() {

		return fileSaver.getStatus();
	}

	

	@Override
	public void update(Observable o, Object arg) {

		// setProgress accepts only 0 to 100, so the two fractions together must stay within 0 to
		// 2. For example, 1.0 loaded and 0.5 saved give 75.
		setProgress((int) ((fileSaver.getPercentPagesLoaded() + fileSaver.getPercentPagesSaved()) * 50.0));
	}
}
