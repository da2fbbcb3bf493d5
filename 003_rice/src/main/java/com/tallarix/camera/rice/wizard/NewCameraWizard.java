/*
 * Collects a camera's name, address, port and slot on one page and adds it to the product tree
 * when the user presses Finish. init stores the workbench selection, and addPages passes it to the
 * page. canFinish and performFinish both read the page's fields. On Finish the wizard checks that
 * the address resolves and asks the user to confirm if it does not. It then builds persistent
 * connection settings and attaches the shared camera frame tree object to the product tree root.
 */
package com.tallarix.camera.rice.wizard;

import com.tallarix.camera.rice.tree.CameraFrameFactory;
import com.tallarix.common.connection.ConnectionSettings;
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
 * Wizard that creates a new ACID camera connection and adds it to the product tree.
 */
public class NewCameraWizard extends Wizard implements INewWizard
{
    private NewCameraWizardPage page;
    private ISelection selection;
    public static final String ID = "com.tallarix.camera.rice.wizard.NewCameraWizard";

    /**
     * Constructor for NewCameraWizard.
     */
    public NewCameraWizard()
    {
        super();
        setNeedsProgressMonitor(true);
    }

    /**
     * Adding the page to the wizard.
     */

    @Override
    public void addPages()
    {
        page = new NewCameraWizardPage(selection);
        addPage(page);
    }

    /**
     * This method is called when 'Finish' button is pressed in the wizard. It builds the
     * connection settings and adds the camera to the product tree.
     */
    @Override
    public boolean performFinish()
    {
        // First, confirm we can connect to the frame
        boolean connectable = false;
        try
        {
            // A non-numeric port makes parseInt throw, and a port outside 0–65535 makes the
            // constructor throw. Either exception is swallowed and connectable stays false. Only
            // host name resolution is checked here; no socket is opened.
            InetSocketAddress sock = new InetSocketAddress(page.getValIP(),
                    Integer.parseInt(page.getValPort()));
            connectable = !sock.isUnresolved();
        }
        catch (Exception e)
        {}

        // The question is asked only when the address did not resolve. Answering No returns false,
        // so the wizard stays open for editing.
        if (!connectable && !MessageDialog.openQuestion(getShell(), "Warning", "Cannot resolve a connection to "
                + page.getValIP() + " on port " + page.getValPort() + ".\nAre you sure you want to add this frame?"))
            return false;

        ConnectionSettings cs = new ConnectionSettings("MANUAL");
        cs.setPersistentSetting("equipmentType", "ross-camera");
        cs.setPersistentSetting("connectionType", "TCP");
        cs.setPersistentSetting("access", "full");
        cs.setPersistentSetting("node-name", page.getValName());
        cs.setPersistentSetting("address", page.getValIP());
        // The slot comes from the page as an int and is stored as text, like every other setting.
        cs.setPersistentSetting("slot", Integer.toString(page.getValSlot()));
        cs.setPersistentSetting("node-id", page.getValIP() + ":" + page.getValPort());
        cs.setPersistentSetting("port", page.getValPort());
        cs.setTemporarySetting("valid", String.valueOf(true));

        TreeObject to = CameraFrameFactory.getDefault().getTreeObject(cs);
        // The tree object returned is the shared frame object, now holding this camera, and it is
        // added as a child of the root.
        Activator.getDefault().getProductTreeManager().getProductTreeRoot().addChild(to);

        return true;
    }

    /**
     * Stores the workbench selection.
     * 
     * @see IWorkbenchWizard#init(IWorkbench, IStructuredSelection)
     */
    @Override
    public void init(IWorkbench workbench, IStructuredSelection selection)
    {
        this.selection = selection;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.wizard.Wizard#canFinish()
     */
    @Override
    public boolean canFinish()
    {
        // Trimming means fields holding only spaces still block Finish. The slot is not checked
        // here.
        boolean internalCanFinish = page.getValName().trim().length() > 0
                && page.getValIP().trim().length() > 0
                && page.getValPort().trim().length() > 0;
        return internalCanFinish && super.canFinish();
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.wizard.Wizard#createPageControls(org.eclipse.swt.widgets.Composite)
     */
    @Override
    public void createPageControls(Composite pageContainer)
    {
        super.createPageControls(pageContainer);
        setWindowTitle("New Ross Video ACID Camera Connection");
        // The shell size is set after the page controls exist, because getContainer is used here.
        getContainer().getShell().setSize(625, 450);
    }
}
