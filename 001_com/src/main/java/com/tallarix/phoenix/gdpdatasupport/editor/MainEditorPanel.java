/*
 * Builds the central content of the device editor. When the page count is anything other than 1,
 * it makes a tab per page: a home page first, then one subpage for each later index. A single page
 * is shown directly as the home page, with no tabs. The selected tab is restored from the editor's
 * current page name when the panel is built, and tab changes are written back to the editor
 * through a listener that destroyPanels removes. Per-page customisation calls reach the right
 * panel by indexing dataPanels with the page number.
 */
package com.tallarix.phoenix.gdpdatasupport.editor;

import com.tallarix.nk.model.INKDevice;
import com.tallarix.phoenix.gdpdatasupport.GDPDeviceData;
import com.tallarix.tbusprotocols.DebugLog;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class MainEditorPanel extends JPanel
{
	private static final long serialVersionUID = 1L;
	/**
	 * Indexed by page number, with index 0 always the home page.
	 */
	private GDPDataPanel2[] dataPanels;
	private String[] dataPanelNames;
	private JTabbedPane tabPane;
	private GDPDataEditor topComp;
	private INKDevice device;
	
	/**
	 * Private, so panels are made through the factory; createPanels runs here, so dataPanels is
	 * set before any public method can be called.
	 */
	private MainEditorPanel(INKDevice device, GDPDataEditor topComp)
	{
		this.device = device;
		this.topComp = topComp;
		
		this.setLayout(new BorderLayout());
		
		add(createPanels(), BorderLayout.CENTER);
		
	}
	
	/**
	 * Field initialisers run before the constructor body, so this listener already exists when
	 * createPanels registers it.
	 */
	private ChangeListener tabPaneChangeListener = new ChangeListener()
	{			
		@Override
		public void stateChanged(ChangeEvent e) 
		{
			topComp.setCurrentPageName(tabPane.getTitleAt(tabPane.getSelectedIndex()));
		}
	};

	public static MainEditorPanel mainEditorPanelFactory(INKDevice device, GDPDataEditor topComp)
	{
		return new MainEditorPanel(device, topComp);
	}
	
	/**
	 * Revalidates only when the name matches a stored page name; otherwise, or while no names are
	 * stored, it does nothing.
	 */
	public void openPage(String pageName)
	{
		if(dataPanelNames == null) return;
		
		for(int i = 0; i < dataPanelNames.length; i++)
		{
			if(pageName.equals(dataPanelNames[i]))
			{
				this.revalidate();
				return;
			}
		}	
	}
	
	/**
	 * After this, tab switches no longer update the editor's current page; in single-page mode
	 * there is no tab pane and this does nothing.
	 */
	public void destroyPanels()
	{
		if(tabPane != null)
			tabPane.removeChangeListener(tabPaneChangeListener);
	}
	
	public void addIgnoreElement(String elementName, int page)
	{
		// Page numbers at or beyond the panel count are ignored silently.
		if(page < dataPanels.length)
			dataPanels[page].addIgnoreElement(elementName);
	}
	
	public void addCustomElement(int page, int groupEnum, String elementName, JComponent comp)
	{
		if(page < dataPanels.length)
			dataPanels[page].addCustomElementEditor(comp, groupEnum, elementName, true);
	}
	
	private JPanel createPanels()
	{
		GDPDeviceData deviceData = device.getGDPDeviceData();
				
		// Any count other than 1 takes the tabbed layout.
		if(deviceData.getNumPages() != 1)
		{
			JPanel bottomPanel = new JPanel();
			bottomPanel.setOpaque(false);
			bottomPanel.setLayout(new BorderLayout());
			
			tabPane = new JTabbedPane();
			dataPanels = new GDPDataPanel2[deviceData.getNumPages()];
			dataPanels[0] = new GDPHomePage(device, topComp);
			
			tabPane.add(deviceData.getPageNames()[0], dataPanels[0]);
						
			for(int i = 1; i < deviceData.getNumPages(); i++)
			{
				GDPDataPanel2 panel = new GDPSubPage(device, i, topComp);
				dataPanels[i] = panel;
				tabPane.add(deviceData.getPageNames()[i], panel);
			}
			
			bottomPanel.add(tabPane);
			
			// Select the relevant tab
			if(topComp.getCurrentPageName() != null)
			{
				for(int i = 0; i < tabPane.getTabCount(); i++)
				{
					if(tabPane.getTitleAt(i).equals(topComp.getCurrentPageName()))
					{
						DebugLog.addMessage("GDPDataTopComponent page matches: "+topComp.getCurrentPageName());
						tabPane.setSelectedIndex(i);
						break;
					}
				}
			}
			
			// Registered only after restoring the selection, so that programmatic selection does
			// not write the page name back to the editor.
			tabPane.addChangeListener(tabPaneChangeListener);
			return bottomPanel;
		}
		else
		{
			// Single-page devices get the home page directly, without a tab pane or a listener.
			GDPDataPanel2 homePage = new GDPHomePage(device, topComp);
			dataPanels = new GDPDataPanel2[]{homePage};
			return homePage;
		}
	}
}
