/*
 * Swing base panel that builds its content lazily. The first setVisible(true) starts a SwingWorker
 * that fetches the device page off the event thread. The worker's done() then runs addData on the
 * event thread, which asks the subclass's createPanel for the component and centers it in a
 * BorderLayout. The constructor calls the subclass's init, so subclass field initializers have not
 * yet run when init executes.
 */
package com.tallarix.phoenix.gdpdatasupport.editor;

import com.tallarix.nk.model.INKDevice;
import com.tallarix.phoenix.gdpdatasupport.GDPPageData;
import com.tallarix.tbusprotocols.DebugLog;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingWorker;

/**
 * GDPDataEditorPanels should extend this so they can be loaded in a background thread.
 */
public abstract class AbstractGDPDataPanel extends JPanel {
	
	private static final long serialVersionUID = 1L;
	private GDPPageData data;
	private GDPDataEditor topComp;
	private int pageNum;
	
	// THREADED LOADING
	class DataLoadWorker extends SwingWorker<GDPPageData, Object> {

		@Override
		public GDPPageData doInBackground() {
			// The returned page is never read through get(): done() fetches the page again itself.
			return device.getGDPDeviceData().getPage(pageNum, true);
		}

		@Override
		protected void done() {
			DebugLog.addMessage("AbstractGDPDataPanel.DataLoadWorker DONE.");
			// Re-reads the page with the flag false instead of using the worker's result. The
			// panel is filled only when that read is non-null.
			GDPPageData page = device.getGDPDeviceData().getPage(pageNum, false);
			if(page!=null) {
				addData();
			}
		}
	}
	
	/**
	 * Set only inside addData, so every setVisible(true) before the first addData starts another
	 * worker.
	 */
	private boolean dataAdded = false;
	
	private JComponent innerPanel =null;
	
	private INKDevice device;

	public AbstractGDPDataPanel(INKDevice device, int pageNum, GDPDataEditor topComp) {
		 this.device = device;
		 this.topComp = topComp;
		 this.pageNum = pageNum;
	     
		 init();
		 
	}
	
	protected abstract void init();
	
	protected abstract JComponent createPanel();
	
	/**
	 * Caches the first non-null page. A null result is fetched again on the next call.
	 */
	protected GDPPageData getData(){
		if(data==null) {
			data = device.getGDPDeviceData().getPage(pageNum, true);
		}
		return data;
	}
	
	protected GDPDataEditor getTopComp(){
		return topComp;
	}
	
	/**
	 * Rebuilds synchronously on the calling thread, bypassing the worker.
	 */
	public void updateGDPData() {
		removeAll();
		DebugLog.addMessage("AbstractGDPDataPanel.updateGDPData called");
		addData();
	}
	
	public void asyncAddData(){
		new DataLoadWorker().execute();
	}

	public void asyncReloadData(){
	}
	
	ActionListener reloadedListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			DebugLog.addMessage("AbstractGDPDataPanel.reloadedListener hit");
			addData();
		}
	};
	
	@Override
	public void setVisible(boolean aFlag) {
		if(aFlag==true){
			if(!dataAdded) {
				asyncAddData();
			}
		}
		super.setVisible(aFlag);
	}
	
	/**
	 * createPanel runs on every call, so each rebuild replaces the previous inner component with a
	 * new one.
	 */
	private void addData(){
		dataAdded=true;
		
		innerPanel = createPanel();
		
		removeAll();
		
		setLayout(new BorderLayout());
		add(innerPanel, BorderLayout.CENTER);
		
		revalidate();
	}
}
