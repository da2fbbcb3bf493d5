/*
 * Top-level device editor. createPanels hands the device and loadAllPagesActionListener to a
 * SwingWorkerNKPageLoader. addDataToPanel builds the header from page 0, a MainEditorPanel and a
 * button bar around a BorderLayout. updatePanels clears everything, tears down the old editor
 * panel and starts a new load.
 */
package com.tallarix.phoenix.gdpdatasupport.editor;

import com.tallarix.common.lnf.UIUtils;
import com.tallarix.nk.model.INKDevice;
import com.tallarix.nk.swingutils.SwingWorkerNKPageLoader;
import com.tallarix.phoenix.gdpdatasupport.GDPPageData;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class GDPDataTopComponent extends GDPDataEditor {

	private static final long serialVersionUID = 1L;

	private JPanel topPanel;
	private MainEditorPanel bottomPanel;

	public GDPDataTopComponent(INKDevice device) {
		super( device );
	}
	
	@Override
	protected void customInitComponents() {
		this.setLayout( new BorderLayout() );
	}
	
	@Override
	public void updatePanels() {
		removeAll();
		destroyRebuildableUIComponents();
		createPanels();
	}

	protected void init() {
	}

	protected void createPanels() {

		SwingWorkerNKPageLoader task	=	new SwingWorkerNKPageLoader( device, null, loadAllPagesActionListener );
		task.execute();
	}
	
	/**
	 * Requires addDataToPanel to have run; bottomPanel is null before that and after destruction.
	 */
	public void openPage(String pageName){
		bottomPanel.openPage(pageName);
	}

	public void destroyPanels() {
		super.destroyPanels();
	}
	
	protected void addDataToPanel() {
		removeAll();
		destroyRebuildableUIComponents();
		
		// A null device gets only an error label.
		if(device != null) {
			GDPPageData data = device.getGDPDeviceData().getPage( 0, true );
			
			topPanel = new GDPHeaderPanel(data, device.getGDPDeviceInfo(), this);

			bottomPanel = MainEditorPanel.mainEditorPanelFactory( device, this ); 

			UIUtils.formatBottomJPanel(this);
			
			UIUtils.formatInsetJPanel(topPanel);
			UIUtils.formatInsetJPanel(bottomPanel);

			JPanel buttonBarPanel = createButtonBar();
			this.add( buttonBarPanel, BorderLayout.SOUTH );
			this.add( topPanel, BorderLayout.NORTH );
			this.add( bottomPanel, BorderLayout.CENTER );
		} else {
			this.add( new JLabel( "Loading Error" ) );
		}

		validate();
	}

	/**
	 * Tears down the main editor's panels and drops the reference, so the next addDataToPanel
	 * creates a fresh one.
	 */
	protected void destroyRebuildableUIComponents() {
		super.destroyRebuildableUIComponents();
		if ( bottomPanel != null ) {
			bottomPanel.destroyPanels();
			bottomPanel = null;
		}
	}
}
