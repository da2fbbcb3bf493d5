/*
 * Builds an SWT form for a camera's IP address, display name, slot, port and HTTP flag, then fills
 * it either with defaults or from an existing device's connection settings. Every text, combo and
 * spinner edit runs dialogChanged, which hands a message or null to updateStatus; updateStatus
 * sets the page error and whether the page is complete. The wizard reads the entered values
 * through the getVal getters. A background lookup of connection settings for the typed address
 * runs under a progress dialog. The helpers it uses re-post themselves to the display thread when
 * they are called from another thread.
 */
package com.tallarix.camera.panasonic.rice.wizard;

import com.tallarix.camera.panasonic.device.PanasonicCameraDevice;
import com.tallarix.camera.panasonic.rice.Activator;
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
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

/**
 * Wizard page for entering the connection settings of a Panasonic camera.
 */

public class NewCameraWizardPage extends WizardPage {
    /**
     * Supplies the port combo's choices, and initialize uses the first entry as the default port
     * for a new camera.
     */
    public static final String[] KNOWN_PORTS = new String[] { "10001" };
    
    private Text nameText;
    private Label nameLabel;
    private Text frameIPText;
    private Combo portText;
    private Label portLabel;
    private Spinner slotNumber;
    private Button useHttp;
    /**
     * Written by the lookup runnable in doFetchConnectionSettings from a worker thread; it is set
     * to null when the lookup fails with an error.
     */
    private ConnectionSettings settings;
    /**
     * Set only by the modify constructor; initialize checks it to choose between defaults and this
     * device's stored settings.
     */
    private PanasonicCameraDevice cd;
    
    /**
     * Constructor for NewCameraWizardPage.
     * @param selection
     */
    public NewCameraWizardPage(ISelection selection) {
        super("wizardPage");
        setTitle("Panasonic Camera Connection");
        setDescription("This wizard allows you to create a connection to a Panasonic Camera.");
        setImageDescriptor(Activator.imageDescriptorFromPlugin("com.tallarix.camera.panasonic.rice", "icons/panasonic_wizard.png"));
    }
    
    /**
     * Constructor for NewCameraWizardPage.
     * @param cd the camera device whose connection is modified
     */
    public NewCameraWizardPage(PanasonicCameraDevice cd) {
        super("wizardPage");
        setTitle("Modify Panasonic Camera Connection Settings");
        setDescription("This wizard allows you to modify your Panasonic Camera connection.");
        this.cd = cd;
    }
    
    /**
     * @see IDialogPage#createControl(Composite)
     */
    public void createControl(Composite parent) {
        Composite container = new Composite(parent, SWT.NULL);
        GridLayout layout = new GridLayout();
        container.setLayout(layout);
        // Two columns make each label share a row with the control created right after it, so
        // controls must keep being added in label/field pairs.
        layout.numColumns = 2;
        layout.verticalSpacing = 9;
        Label ipLabel = new Label(container, SWT.NULL);
        ipLabel.setText("&IP Address:");

        frameIPText = new Text(container, SWT.BORDER | SWT.SINGLE);
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.grabExcessHorizontalSpace = true;
        frameIPText.setLayoutData(gd);
        // Because every field gets a listener like this one, validation reruns on each keystroke
        // and also when initialize sets text in code.
        frameIPText.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                dialogChanged();
            }
        });

        nameLabel = new Label(container, SWT.NULL);
        nameLabel.setText("&Display Name:");

        nameText = new Text(container, SWT.BORDER | SWT.SINGLE);
        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 1;
        nameText.setLayoutData(gd);
        nameText.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                dialogChanged();
            }
        });
        Label slotLabel = new Label(container, SWT.NULL);
        slotLabel.setText("&Slot:");
        /* allow up to 240 slots */
        slotNumber = new Spinner(container, SWT.BORDER);
        // The selection is set before the bounds, which are then narrowed to 1..240, so getValSlot
        // always returns a value in that range.
        slotNumber.setSelection(1);
        slotNumber.setMinimum(1);
        slotNumber.setMaximum(240);
        gd = new GridData(SWT.LEFT);
        gd.horizontalSpan = 1;
        slotNumber.setLayoutData(gd);
        slotNumber.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                dialogChanged();
            }
        });
        portLabel = new Label(container, SWT.NULL);
        portLabel.setText("&Port:");

        portText = new Combo(container,  SWT.BORDER);
        portText.setItems(KNOWN_PORTS);
        gd = new GridData(SWT.LEFT);
        gd.horizontalSpan = 1;
        portText.setLayoutData(gd);
        portText.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                dialogChanged();
            }
        });

        // This empty label fills the left column so that the HTTP checkbox lines up under the
        // fields rather than the labels.
        Label dummylabel = new Label(container, SWT.NULL);
        dummylabel.setText("");
        useHttp = new Button(container,SWT.CHECK);
        useHttp.setText("HTTP connection");
        gd = new GridData(SWT.LEFT);
        gd.horizontalSpan = 1;
        useHttp.setLayoutData(gd);        
        
        // Must run after every control exists, because it writes into the fields and the
        // validation it triggers reads all of them; setControl then hands the finished container
        // to the wizard.
        initialize();
        setControl(container);

    }

    protected void updateAutoDetectButton(final boolean enableIfPossible, final boolean selectIfPossible) {
        // SWT widgets may only be touched on the display thread, so a call from another thread is
        // queued to that thread and returns at once; the queued call is skipped if the page has
        // been disposed meanwhile.
        if (Display.getCurrent() == null) {
            Display.getDefault().asyncExec(new Runnable() {
                @Override
                public void run() {
                    if (getControl().isDisposed())
                        return;
                    updateAutoDetectButton(enableIfPossible, selectIfPossible);
                }
            });
            return;
        }

    }

    
    protected void doFetchConnectionSettings() {
        // The address is read here on the UI thread because the runnable below runs in a forked
        // thread and must not read widgets.
        final String ipText = frameIPText.getText();
        final Future<ConnectionSettings> future = ManualAttributeLookup.getDefault().getConnectionSettings(ipText);
        final IRunnableWithProgress op = new IRunnableWithProgress() {
            public void run(IProgressMonitor monitor) {
                monitor.beginTask("Detect frame attributes for " + ipText + "...", IProgressMonitor.UNKNOWN);

                // Wait for the get to complete or to be canceled.
                while (!future.isDone() && !monitor.isCanceled()) {
                    // Polls the future, yielding the CPU between checks, until the lookup
                    // completes or the user presses Cancel in the progress dialog.
                    Thread.yield();
                }

                // If the operation was cancelled, cancel the get.
                if (monitor.isCanceled()) {
                    // Cancelling the future makes the following get throw CancellationException,
                    // which is caught silently, so no dialog appears after a user cancel.
                    future.cancel(true);
                    monitor.done();
                }

                // If we're here, we either canceled or finished with the get
                // operation. Either get the result or handle the results of
                // a canceled get.
                try {
                    settings = future.get();
                    if (settings == null) {
                        // A completed lookup that returns null means nothing answered at that
                        // address, so the user gets a warning rather than an error.
                        showErrorDialog("No frames could be found at " + ipText + ".\nPlease verify the frame's address and try again.", null);
                    }
                } catch(CancellationException ce) {
                    // do nothing
                } catch (Exception e) {
                    settings = null;
                    // A failure inside the lookup reaches here wrapped, for example as an
                    // ExecutionException, so the cause is unwrapped to show the underlying message
                    // in the dialog.
                    if (e.getCause() != null && e instanceof Exception) {
                        e = (Exception) e.getCause();
                    }
                    showErrorDialog("Error detecting frame attributes.  Please verify that a the frame is online, located at " + ipText + ", "
                            + "and running software version 2.0 or higher.", e);
                }

                // Runs on the worker thread, so updateAutoDetectButton queues itself onto the
                // display thread.
                updateAutoDetectButton(settings != null, settings != null);
                monitor.done();
            }
        };

        //execute the task
        try {
            // fork=true runs the lookup off the UI thread and cancelable=true enables the Cancel
            // button; exceptions raised by the dialog itself are swallowed.
            new ProgressMonitorDialog(getShell()).run(true, true, op);
        } catch (InvocationTargetException e) {
            // ignored
        } catch (InterruptedException e) {
            // ignored
        }
    }

    /**
     * Can be called from the lookup's worker thread, so it re-posts to the display thread in the
     * same way as updateAutoDetectButton.
     */
    protected void showErrorDialog(final String str, final Exception e) {
        if (Display.getCurrent() == null) {
            Display.getDefault().asyncExec(new Runnable() {
                @Override
                public void run() {
                    if (getControl().isDisposed())
                        return;
                    showErrorDialog(str, e);
                }
            });
            return;
        }

        // The dialog is chosen from what was given: a message alone gives a warning; a message
        // plus an exception with its own message gives an error showing both; otherwise whichever
        // text exists is shown, or a placeholder if there is none. For example, the no-frames
        // message with a null exception opens a warning.
        if (e == null && str != null) {
            MessageDialog.openWarning(getShell(), "Warning", str);
        } else if (str != null && e != null && e.getMessage() != null) {
            MessageDialog.openError(getShell(), "Error", str + "\n\nError details:\n" + e.getMessage());
        } else if (e != null && e.getMessage() != null)
            MessageDialog.openError(getShell(), "Error", e.getMessage());
        else if (str != null) 
            MessageDialog.openError(getShell(), "Error", str);
        else
            MessageDialog.openError(getShell(), "Error", "No message provided");

    }
    
    /**
     * Fills the fields with defaults, or from the device's connection
     * settings when modifying an existing camera.
     */
    
    private void initialize() {
        // For a new camera only the name and port are prefilled; the IP stays blank, so
        // updateStatus leaves the page incomplete until an address is typed.
        if (cd == null) {
            nameText.setText("Panasonic Camera");
            portText.setText(KNOWN_PORTS[0]);
            updateStatus(null);
        } else {
            initFromConnectionSettings(cd.getConnectionSettings());
        }
    }

    /**
     * Reads node-name, address and port unconditionally; slot and ishttpconn are applied only when
     * present, and a non-numeric slot makes parseInt throw NumberFormatException.
     */
    private void initFromConnectionSettings(final ConnectionSettings settings) {
        if (Display.getCurrent() == null) {
            Display.getDefault().asyncExec(new Runnable() {
                @Override
                public void run() {
                    if (getControl().isDisposed())
                        return;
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
        if (settings.hasSetting("ishttpconn"))
            useHttp.setSelection(Boolean.parseBoolean(settings.getSetting("ishttpconn")));
        // Validates once all the loaded values are in place, so the page state reflects the
        // complete set of settings.
        dialogChanged();
    }

    /**
     * Validates the port and address fields.
     */
    
    private void dialogChanged() {
        // An empty port passes this check and is caught later by the completeness test; "10001"
        // passes, while "10a01" gives the port error.
        if (this.getValPort().length() != 0 && !this.getValPort().matches("\\d+")) {
            updateStatus("Invalid frame port number.");
            return;
        }

        if (getValIP().length() == 0 || (getValIP().matches("[A-Za-z0-9\\Q-\\E\\Q.\\E\\Q_\\E]*[A-Za-z0-9]+(\\Q:\\E[0-9]+)?")
                && getValIP().indexOf("..") < 0)) {
            updateStatus(null);
            return;
        } 
        
        if (getValIP().length() > 0) {
            updateStatus("Invalid host name or IP address.");
        } else {
            updateStatus(null);
        }
    }

    private void updateStatus(String message) {
        setErrorMessage(message);

        // The page is complete only when there is no error and the name, IP and port are non-blank
        // after trimming; the slot needs no check because the spinner bounds it.
        setPageComplete(message == null && nameText.getText().trim().length() > 0 && this.getValIP().trim().length() > 0 && this.getValPort().trim().length() > 0);
    }
    

    public String getValName() {
        return nameText.getText();
    }
    
    public String getValIP() {
        return frameIPText.getText();
    }
    
    public String getValPort() {
        return portText.getText();
    }
    
    public int getValSlot() {
        return slotNumber.getSelection();
    }
    
    public boolean getValHttpConn() {
        return useHttp.getSelection();
    }

    /**
     * Each time the page is shown or hidden, the IP field gets focus with its text selected, so
     * typing replaces the current address.
     */
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        frameIPText.setFocus();
        frameIPText.selectAll();
    }

}
