package com.tallarix.camera.rice.wizard;

import com.tallarix.camera.device.CameraDevice;
import com.tallarix.camera.rice.Activator;
import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.common.connection.manual.ManualAttributeLookup;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

/**
 * Wizard page for entering the name, address, slot and port of an ACID camera connection.
 */

public class NewCameraWizardPage extends WizardPage
{
    public static final String[] KNOWN_PORTS = new String[] { "10001" };

    private Text nameText;
    private Label nameLabel;
    private Text frameIPText;
    private Combo portText;
    private Label portLabel;
    private Spinner slotNumber;
    /**
     * Result of the last auto-detection: null when nothing was found or detection failed.
     */
    private ConnectionSettings settings;

    /**
     * Constructor for ACIDCamera when it's first added.
     * 
     * @param selection
     */
    public NewCameraWizardPage(ISelection selection)
    {
        super("wizardPage");
        setTitle("ACID Camera Connection");
        setDescription("This wizard allows you to create a connection to a Ross Video ACID Camera.");
        setImageDescriptor(Activator.imageDescriptorFromPlugin("com.tallarix.camera.rice", "icons/acidcam_wizard.png"));
    }
    
    /**
     * Camera being modified; null when a new connection is being created.
     */
    private CameraDevice cd;

    /**
     * Constructor for ACIDCamera when it's being modified.
     * 
     * @param cd
     *            - The camera whose settings are being changed
     */
    public NewCameraWizardPage(CameraDevice cd)
    {
        super("wizardPage");
        setTitle("Modify ACID Camera Connection Settings");
        setDescription("This wizard allows you to modify your ACID Camera connection.");

        this.cd = cd;
    }

    /**
     * @see IDialogPage#createControl(Composite)
     */
    public void createControl(Composite parent)
    {
        Composite container = new Composite(parent, SWT.NULL);
        GridLayout layout = new GridLayout();
        container.setLayout(layout);
        // Two columns hold a label and its control per row, so widgets must be created in
        // label/control pairs.
        layout.numColumns = 2;
        layout.verticalSpacing = 9;

        Label ipLabel = new Label(container, SWT.NULL);
        ipLabel.setText("&IP Address:");

        frameIPText = new Text(container, SWT.BORDER | SWT.SINGLE);
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.grabExcessHorizontalSpace = true;
        frameIPText.setLayoutData(gd);
        frameIPText.addModifyListener(new ModifyListener()
        {
            public void modifyText(ModifyEvent e)
            {
                dialogChanged();
            }
        });

        nameLabel = new Label(container, SWT.NULL);
        nameLabel.setText("&Display Name:");

        nameText = new Text(container, SWT.BORDER | SWT.SINGLE);
        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 1;
        nameText.setLayoutData(gd);
        nameText.addModifyListener(new ModifyListener()
        {
            public void modifyText(ModifyEvent e)
            {
                dialogChanged();
            }
        });
        
        Label slotLabel = new Label(container, SWT.NULL);
        slotLabel.setText("&Slot:");

        slotNumber = new Spinner(container, SWT.BORDER);
        // Slots run from 1 to 240, and 1 is the initial value.
        slotNumber.setSelection(1);
        slotNumber.setMinimum(1);
        slotNumber.setMaximum(240);
        gd = new GridData(SWT.LEFT);
        gd.horizontalSpan = 1;
        slotNumber.setLayoutData(gd);
        slotNumber.addModifyListener(new ModifyListener()
        {
            public void modifyText(ModifyEvent e)
            {
                dialogChanged();
            }
        });

        portLabel = new Label(container, SWT.NULL);
        portLabel.setText("&Port:");

        portText = new Combo(container, SWT.BORDER);
        portText.setItems(KNOWN_PORTS);
        gd = new GridData(SWT.LEFT);
        gd.horizontalSpan = 1;
        portText.setLayoutData(gd);
        portText.addModifyListener(new ModifyListener()
        {
            public void modifyText(ModifyEvent e)
            {
                dialogChanged();
            }
        });

        initialize();
        setControl(container);
    }

    /**
     * Updates the auto-detect state. When called off the UI thread, the call is
     * re-run asynchronously on the UI thread.
     * 
     * @param enableIfPossible
     * @param selectIfPossible
     */
    protected void updateAutoDetectButton(final boolean enableIfPossible, final boolean selectIfPossible)
    {
        // Widgets may only be touched on the UI thread; off it, the call is re-posted there and
        // this invocation returns.
        if (Display.getCurrent() == null)
        {
            Display.getDefault().asyncExec(new Runnable()
            {
                public void run()
                {
                    // The page may have been closed before the posted runnable runs, so a disposed
                    // control ends the call.
                    if (!getControl().isDisposed())
                        updateAutoDetectButton(enableIfPossible, selectIfPossible);
                }
            });

            return;
        }
    }
    
    /**
     * Runs the automatic detection of frame connections.
     */
    protected void doFetchConnectionSettings()
    {
        final String ipText = frameIPText.getText();

        final Future<ConnectionSettings> future = ManualAttributeLookup.getDefault().getConnectionSettings(
                ipText);

        // We have to make this dialog and make it run so the BusyIndicator doesn't hang forever
        IRunnableWithProgress op = new IRunnableWithProgress()
        {
            public void run(IProgressMonitor monitor)
            {
                monitor.beginTask("Detect frame attributes for " + ipText + "...", IProgressMonitor.UNKNOWN);
                // Polls instead of blocking on future.get(), because the Cancel button is only
                // seen through monitor.isCanceled(). The loop ends when the lookup finishes or the
                // user cancels.
                while (!future.isDone() && !monitor.isCanceled())
                    Thread.yield();
                // we came back because we were cancelled...?
                if (monitor.isCanceled())
                {
                    // Once cancelled, future.get() below throws CancellationException, which is
                    // swallowed. The field settings then keeps whatever value it had before.
                    future.cancel(true);
                    monitor.done();
                }
                try
                {
                    // Does not block here: the future is already done, or it was cancelled and
                    // throws.
                    settings = future.get();
                    // couldn't find the frame...?
                    if (settings == null)
                        showErrorDialog("No frames could be found at " + ipText + ".\n"
                                + "Please verify the frame's address and try again.", null);
                }
                // in case something is cancelled...
                catch (CancellationException e)
                {}
                catch (Exception e)
                {
                    settings = null;
                    // Unwraps the ExecutionException from future.get() so the dialog shows the
                    // lookup's own error message rather than the wrapper's.
                    if (e.getCause() != null && (e instanceof Exception))
                        e = (Exception)e.getCause();

                    showErrorDialog(
                            "Error detecting frame attributes.  Please verify that a the frame is online, located at " + ipText + ", and running software version 2.0 or higher.",
                            e);
                }
                updateAutoDetectButton(settings != null, settings != null);
                monitor.done();
            }
        };
        ProgressMonitorDialog pmd = new ProgressMonitorDialog(getShell());
        try
        {
            // fork=true runs op on a worker thread, so the error dialog and button updates must
            // hop back to the UI thread. cancelable=true enables the Cancel button that the
            // polling loop watches.
            pmd.run(true, true, op);
        }
        catch (InvocationTargetException e)
        {}
        catch (InterruptedException e)
        {}
    }

    /**
     * Shows an error dialog and message. Parent these to the window to ensure that the
     * windowing system blocks access to the parent window until the error dialog has been
     * dismissed.
     */
    protected void showErrorDialog(final String message, final Exception e)
    {
        // Make sure the dialog runs in the UI thread.
        if (Display.getCurrent() == null)
        {
            // Called from the detection worker thread, so the dialog is re-posted to the UI
            // thread. It is skipped if the page is gone by then.
            Display.getDefault().asyncExec(new Runnable()
            {
                public void run()
                {
                    if (!getControl().isDisposed())
                        showErrorDialog(message, e);
                }
            });
            return;
        }

        // With no exception this is only a warning. With both, the exception text is appended as
        // details. With only an exception its message is shown, and with neither a fixed fallback
        // text.
        if (e == null && message != null)
        {
            MessageDialog.openWarning(getShell(), "Warning", message);
        }
        else if (message != null && e != null && e.getMessage() != null)
        {
            MessageDialog.openError(getShell(), "Error", message + "\n\nError details:\n" + e.getMessage());
        }
        else if (e != null && e.getMessage() != null)
        {
            MessageDialog.openError(getShell(), "Error", e.getMessage());
        }
        else if (message != null)
        {
            MessageDialog.openError(getShell(), "Error", message);
        }
        else
        {
            MessageDialog.openError(getShell(), "Error", "No message provided");
        }
    }

    /**
     * Fills the page with defaults, or with the settings of the camera being modified.
     */

    private void initialize()
    {
        // cd is null only for the creation constructor, which is why a new connection gets
        // defaults.
        if (cd == null)
        {
            nameText.setText("ACID Camera");
            
            // The first known port is the default, so KNOWN_PORTS must not be empty.
            portText.setText(KNOWN_PORTS[0]); // Default

            // Clears any error; the page stays incomplete because the address is still empty.
            updateStatus(null);
        }
        else
        {
            initFromConnectionSettings(cd.getConnectionSettings());
        }
    }

    /**
     * Copies all data from the given connection settings onto the page.
     * 
     * @param settings
     *            - Connection settings
     */
    private void initFromConnectionSettings(final ConnectionSettings settings)
    {
        if (Display.getCurrent() == null)
        {
            // Re-posted to the UI thread when called from elsewhere, and dropped if the page is
            // disposed by then.
            Display.getDefault().asyncExec(new Runnable()
            {
                public void run()
                {
                    // make sure the page isn't disposed...
                    if (!getControl().isDisposed())
                        initFromConnectionSettings(settings);
                }
            });
            return;
        }
        
        nameText.setText(settings.getSetting("node-name"));
        frameIPText.setText(settings.getSetting("address"));
        portText.setText(settings.getSetting("port"));
        if (settings.hasSetting("slot"))
            slotNumber.setSelection(Integer.parseInt(settings.getSetting("slot")));
        
        // Re-validates once every field holds the loaded values.
        dialogChanged();
    }

    /**
     * Validates the port and the host name or IP address
     */

    private void dialogChanged()
    {
        // An empty port is not an error message, but updateStatus still keeps the page incomplete
        // until a port is entered.
        if (getValPort().length() != 0 && !getValPort().matches("\\d+"))
        {
            updateStatus("Invalid frame port number.");
            return;
        }
        if (getValIP().length() != 0)
        {
            if (!getValIP().matches("[A-Za-z0-9\\Q-\\E\\Q.\\E\\Q_\\E]*[A-Za-z0-9]+(\\Q:\\E[0-9]+)?") || getValIP().indexOf("..") >= 0)
            {
                if (getValIP().length() > 0)
                    updateStatus("Invalid host name or IP address.");
                else
                    updateStatus(null);

                return;
            }
        }

        updateStatus(null);
    }

    private void updateStatus(String message)
    {
        setErrorMessage(message);
        // The page is complete only with no error and a non-blank name, address and port.
        // Whitespace-only values count as blank.
        setPageComplete(message == null && getValName().trim().length() > 0
                && getValIP().trim().length() > 0 && getValPort().trim().length() > 0);
    }

    /**
     * Gets the frame display name
     * 
     * @return The display name
     */
    public String getValName()
    {
        return nameText.getText();
    }

    /**
     * Get the IP address for this frame
     * 
     * @return The frame IP address to connect to, as a String
     */
    public String getValIP()
    {
        return frameIPText.getText();
    }

    /**
     * Get the port for this frame
     * 
     * @return The frame port to connect to, as a String
     */
    public String getValPort()
    {
        return portText.getText();
    }
    
    /**
     * Get the slot number for this frame/device
     * @return the slot number where the camera will be installed
     */
    public int getValSlot()
    {
        return slotNumber.getSelection();
    }
    
    /**
     * Gets the automatically detected connection settings.
     * 
     * @return The connection settings found when this attempted to autodetect.
     */
    public ConnectionSettings getAutoDetectedSettings()
    {
        return settings;
    }

    /**
     * Sets the visibility of this wizard page. Focuses to the Frame I.P. field on display.
     * 
     * @param visible
     *            Whether or not this wizard page is visible
     */
    public void setVisible(boolean visible)
    {
        super.setVisible(visible);
        // Runs on every visibility change; selecting all lets a typed address replace the current
        // one.
        frameIPText.setFocus();
        frameIPText.selectAll();
    }
    

}
