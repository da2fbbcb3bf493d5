package com.tallarix.gear.rice.demo.wizard;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.gear.datasafe.FileCollectionGearFrame;
import com.tallarix.gear.datasafe.TestGearFrame;
import com.tallarix.gear.device.GearFrame;
import com.tallarix.gear.rice.tree.FrameWrapper;
import com.tallarix.rice.dashboardsuite.Activator;
import com.tallarix.rice.dashboardsuite.tree.TreeObject;

import java.io.File;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;

/**
 * Wizard that adds a demo openGear frame, a saved device configuration
 * or a tree view configuration to the product tree, depending on the
 * extension of the chosen file.
 */

public class NewDemoFrame extends Wizard implements INewWizard {
	private NewDemoFramePage page;
	private ISelection selection;
	
	private FrameWrapper frameWrapper;

	/**
	 * Constructor for NewDemoFrame.
	 */
	public NewDemoFrame() {
		super();
		setNeedsProgressMonitor(true);
	}
	
	/**
	 * Adding the page to the wizard.
	 */

	public void addPages() {
		page = new NewDemoFramePage(selection);
		addPage(page);
	}

	/**
	 * This method is called when 'Finish' button is pressed in
	 * the wizard. Builds the connection settings for the chosen
	 * file type and adds the product to the tree.
	 */
	public boolean performFinish() {
		ConnectionSettings cs = new ConnectionSettings("MANUAL");
		cs.setPersistentSetting("equipmentType", "opengear");
		cs.setPersistentSetting("access", "full");
		cs.setTemporarySetting("valid", String.valueOf(true));
		
		String fileName = page.getValFile();
		
		if (fileName != null && fileName.toLowerCase().endsWith(".tvc")) {
			cs.setPersistentSetting("rememberConnection", String.valueOf(true));
			cs.setPersistentSetting("node-name", page.getValName());
			cs.setPersistentSetting("connectionType", "TREEVIEW");
			cs.setPersistentSetting("node-id", page.getValFile());
			cs.setPersistentSetting("file", page.getValFile());
			
			try {
				return Activator.getDefault().getProductTreeManager().addProduct(cs);
			} catch (Exception e) {
				MessageDialog.openError(getShell(), "Warning", "Unable to load tree view file " + page.getValFile() + ".\n" + e.getLocalizedMessage());
				e.printStackTrace();
				return false;
			}
			
		} else if (fileName != null && fileName.toLowerCase().endsWith(".ogd")) {
			cs.setPersistentSetting("rememberConnection", String.valueOf(true));
			cs.setPersistentSetting("node-name", " Device Configuration Files");
			cs.setPersistentSetting("connectionType", "FILECOLLECTION");
			cs.setPersistentSetting("node-id", "opengear.devicefiles.misc");
			TreeObject to = Activator.getDefault().getProductTreeManager().addProduct(cs,true);
			if(to instanceof FrameWrapper) {
				GearFrame frame = ((FrameWrapper)to).getFrame();
				if(frame instanceof FileCollectionGearFrame) {
					try {
						 ((FileCollectionGearFrame)frame).addDevice(-1,new File(fileName));
						 return true;
					} catch (TestGearFrame.TestFrameInitException e) {
						MessageDialog.openError(getShell(), "Error", "Unable to load device file " + page.getValFile() + ".\n" + e.getLocalizedMessage());
						return false;
					}
				}				
			}
			MessageDialog.openError(getShell(), "Warning", "Unable to load device file " + page.getValFile() + ".\nNo valid destination frame is available.");
			return false;
			
		} else if (fileName != null && fileName.toLowerCase().endsWith(".frame")) {	
			cs.setPersistentSetting("rememberConnection", page.getValRemember());
			cs.setPersistentSetting("node-name", page.getValName());
			cs.setPersistentSetting("connectionType", "TEST");
			cs.setPersistentSetting("file", page.getValFile());
						
			if(frameWrapper == null) {
				return Activator.getDefault().getProductTreeManager().addProduct(cs);
			}
			return true;
		}
		
		else return false;
	}

	/**
	 * We will accept the selection in the workbench to see if
	 * we can initialize from it.
	 * @see IWorkbenchWizard#init(IWorkbench, IStructuredSelection)
	 */
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		this.selection = selection;
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.wizard.Wizard#createPageControls(org.eclipse.swt.widgets.Composite)
	 */
	public void createPageControls(Composite pageContainer) {
		super.createPageControls(pageContainer);
		
		setWindowTitle("New openGear Frame Demo");
		getContainer().getShell().setSize(625,450);
    
    }
}
