package com.tallarix.camera.panasonic.rice.wizard;

import com.tallarix.camera.panasonic.rice.tree.CameraFrameFactory;
import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.gear.rice.tree.FrameWrapper;
import com.tallarix.rice.dashboardsuite.Activator;
import com.tallarix.rice.dashboardsuite.tree.TreeObject;

import java.net.InetSocketAddress;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;

/**
 * The wizard creates a new connection to a Ross Video Panasonic Camera
 *
 */
public class NewCameraWizard extends Wizard implements INewWizard {
    private NewCameraWizardPage page;
    private ISelection selection;
    private FrameWrapper frameWrapper;
    
    public static final String ID = "com.tallarix.camera.panasonic.rice.wizard.NewCameraWizard";
    
    public NewCameraWizard() {
        super();
        setNeedsProgressMonitor(true);
    }
    
    /**
     * Adding the page to the wizard.
     */
    public void addPages() {
        page = new NewCameraWizardPage(selection);
        addPage(page);
    }

    /**
     * This method is called when 'Finish' button is pressed in
     * the wizard. We will create a connection settings for the user to use to make a new connection...
     */
    public boolean performFinish() {
        /* check for a good connection check... */
        boolean connectable = false;
        try {
            InetSocketAddress sock = new InetSocketAddress(page.getValIP(), Integer.parseInt(page.getValPort()));
            connectable = !(sock.isUnresolved());
        } catch (Exception e) {
        }
        /* ...and if we cannot resolve the frame, ask the user whether to add it anyway, since the frame might be offline at the present time. */
        if (!connectable && !MessageDialog.openQuestion(getShell(), "Warning", "Cannot resolve a connection to " + page.getValIP() + " on port " + page.getValPort() + ".\n"
                + "Are you sure you want to add this frame?"))
            return false;
            
        ConnectionSettings cs = new ConnectionSettings("MANUAL");
        cs.setPersistentSetting("equipmentType", "panasonic-camera");
        cs.setPersistentSetting("connectionType", "TCP");
        cs.setPersistentSetting("access", "full");
        cs.setPersistentSetting("node-name", page.getValName());
        cs.setPersistentSetting("address", page.getValIP());
        cs.setPersistentSetting("slot", Integer.toString(page.getValSlot()));
        cs.setPersistentSetting("node-id", page.getValIP() + ":" + page.getValPort());
        cs.setPersistentSetting("port", page.getValPort());
        cs.setPersistentSetting("ishttpconn", Boolean.toString(page.getValHttpConn()));
        cs.setTemporarySetting("valid", String.valueOf(true));

        TreeObject to = CameraFrameFactory.getDefault().getTreeObject(cs);
        /* add to our product tree manager! */
        Activator.getDefault().getProductTreeManager().getProductTreeRoot().addChild(to);
        
        return true;
    }
    
    /**
     * We will accept the selection in the workbench to see if
     * we can initialize from it.
     * @see IWorkbenchWizard#init(IWorkbench, IStructuredSelection)
     */
    public void init(IWorkbench workbench, IStructuredSelection selection) {
        this.selection = selection;
    }
    
    public void init(IWorkbench workbench, FrameWrapper frameWrapper) {
        this.frameWrapper = frameWrapper;
    }
    
    @Override
    public boolean canFinish() {
        boolean internalCanFinish = page.getValName().trim().length() > 0 && page.getValIP().trim().length() > 0 && page.getValPort().trim().length() > 0;
        if (internalCanFinish && super.canFinish()) {
            /* all pages are good, make a decision... */
            return true;
        }
        return false;
    }
    
    @Override
    public void createPageControls(Composite pageContainer) {
        super.createPageControls(pageContainer);
        setWindowTitle("New Ross Video Panasonic Camera Connection");

        // now that the pages are created, resize to be a little wider for a more pleasing aesthetic...
        getContainer().getShell().setSize(625, 450);
    }
}
