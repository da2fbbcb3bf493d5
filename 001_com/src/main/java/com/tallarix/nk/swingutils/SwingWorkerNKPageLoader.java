package com.tallarix.nk.swingutils;

import com.tallarix.nk.model.INKDevice;
import com.tallarix.phoenix.gdpdatasupport.GDPPageData;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingWorker;

/**
 * Utility class for loading Pages in a SwingWorker thread. 
 * Usage Example:<br/>&nbsp;<br/>
 * <code>
 SpinningDialog waitScreen = new SpinningDialog(this, "Loading pages...", true);<br/>
 waitScreen.setTimeout(3000);<br/>
 waitScreen.setVisible(false);<br/>
 SwingWorkerNKPageLoader pageLoadWorker = SwingWorkerNKPageLoader.loadPages(device, new int[] {0, 1}, new ActionListener() {<br/>
 &nbsp;&nbsp;&nbsp;&nbsp;public void actionPerformed(ActionEvent arg0) {<br/>
 &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;if (arg0.getActionCommand().equals(SwingWorkerNKPageLoader.PAGE_LOAD_DONE)) {<br/>
 &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&lt;SUCCESS MESSAGE&gt;<br/>
 &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;} else {<br/>
 &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&lt;FAILURE MESSAGE&gt;<br/>
 &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;}<br/>
 &nbsp;&nbsp;}<br/>
 });<br/>
 waitScreen.setVisible(true);
 </code>
 *
 */
public class SwingWorkerNKPageLoader extends SwingWorker<Boolean, Object> {
	
	/** 
	 * The callback action string for a 'done' result.
	 */
	public static final String PAGE_LOAD_DONE = "PagesLoaded";

	/** 
	 * The callback action string for a 'cancelled' result.
	 */
	public static final String PAGE_LOAD_CANCEL = "PageLoadCancelled";

	/** 
	 * The callback action string for a 'fail' result.
	 */
	public static final String PAGE_LOAD_FAIL = "PageLoadFail";
	
	/**
	 * The pages to load.
	 */
	private int[] pages;
	
	/**
	 * The device from which the pages are running.
	 */
	private INKDevice device;

	/**
	 * The callback to contact with results.
	 */
	private ActionListener callback;
	
	/**
	 * Create, configure and run the loader.
	 * 
	 * @param device the device from which to load the pages.
	 * @param pages the id for each page to load. Pass null to load all pages.
	 * @param callback the action to perform upon result. <code>e.getActionCommand().equals(SwingWorkerNKPageLoader.PAGE_LOAD_DONE)</code> 
	 * returns true on success. 
	 * @return a reference to the instance that was created and executed.
	 */
	public static SwingWorkerNKPageLoader loadPages(INKDevice device, int[] pages, ActionListener callback) {
		// execute() runs doInBackground() on a worker thread. done() later runs on the event
		// dispatch thread and fires the callback once.
		SwingWorkerNKPageLoader loader = new SwingWorkerNKPageLoader(device, pages, callback);
		loader.execute();
		return loader;
	}
	
	/**
	 * Prepare the loader with information it needs to load. Must call execute() to begin loading.
	 * 
	 * @param device the device from which to load the pages.
	 * @param pages the id for each page to load. Pass null to load all pages.
	 * @param callback the action to perform upon result. <code>e.getActionCommand().equals(SwingWorkerNKPageLoader.PAGE_LOAD_DONE)</code> 
	 * returns true on success. 
	 */
	public SwingWorkerNKPageLoader(INKDevice device, int[] pages, ActionListener callback) {
		super();
		this.device = device;
		this.pages = pages;
		this.callback = callback;
	}

	/**
	 * Performs the load and returns a result. If load fails, 
	 * either prematurely return false or return true and the failure will be caught in done().
	 */
	@Override
	public Boolean doInBackground() {
		try {
			// GDP page data can't be retrieved if in boot mode
			if (device.getGDPDeviceInfo().isBootMode()) {
				return false;
			}
			setProgress(0);
			
			// Load the pages from the device, bail if any one can't be retrieved
			if (pages == null) {
				// getNumPages() is read again on every pass, so a count that changes while loading
				// changes how far the loop goes.
				for (int i = 0; i < device.getGDPDeviceData().getNumPages(); i++) {
					GDPPageData page = device.getGDPDeviceData().getPage(i, true);
					if (page == null) {
						return false;
					} else {
						setProgress(i);
					}
				}
			} else {
				for (int pageNumber : pages) {
					GDPPageData page = device.getGDPDeviceData().getPage(pageNumber, true);
					if (page == null) {
						return false;
					} else {
						setProgress(pageNumber);
					}
				}
			}
			return true;
		} catch (Exception ex) {
			// A thrown exception ends the load, but done() still runs and decides the result by
			// checking the pages.
			ex.printStackTrace();
			return false;
		}
	}
	
	/**
	 * @return the page numbers that should be loaded.
	 */
	public int[] getPages() {
		return pages;
	}
	
	/**
	 * Every path ends in exactly one ActionEvent whose source is this loader. Cancel is checked
	 * first, then boot mode, then whether every page is present.
	 */
	@Override
	protected void done() {
		
		String command;
		if (isCancelled()) {
			command = PAGE_LOAD_CANCEL;
			ActionEvent evt = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, command);
			callback.actionPerformed(evt);
			
		} else if (device.getGDPDeviceInfo().isBootMode()) {
			command = PAGE_LOAD_FAIL;
			ActionEvent evt = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, command);
			callback.actionPerformed(evt);
			
		} else {
			// The activity must have been successful unless any of the pages 
			//  were not loaded for some reason
			boolean loadSuccessful = true;
			
			// A null array means pages 0 to getNumPages()-1. An empty array leaves loadSuccessful
			// true and reports PAGE_LOAD_DONE without checking anything.
			if (pages == null) {
				for (int i = 0; i < device.getGDPDeviceData().getNumPages(); i++) {
					if (device.getGDPDeviceData().getPage(i, false) == null) {
						loadSuccessful = false;
						break;
					}
				}
			} else {

				for (int pageNumber : pages) {
					if (device.getGDPDeviceData().getPage(pageNumber, false) == null) {
						loadSuccessful = false;
						break;
					}
				}
			}
			
			if (loadSuccessful) {
				command = PAGE_LOAD_DONE;
				ActionEvent evt = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, command);
				callback.actionPerformed(evt);
			} else {
				command = SwingWorkerNKPageLoader.PAGE_LOAD_FAIL;
				ActionEvent evt = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, command);
				callback.actionPerformed(evt);
			}
		}
	}
}
