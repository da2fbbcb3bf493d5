/*
 * Shows the installable units found in p2 repositories as a selectable table, and serves as the p2
 * backend's UI callback for conflict confirmation and completion reports. Data flows from a
 * constructor into init, which builds the layout: a placeholder label, an optional URL bar and the
 * selection buttons. The three-argument initTable then loads repositories on a SwingWorker thread,
 * and its done() hands two arrays, all units and preselected units, to the two-argument initTable.
 * That method drops units already installed at the same version and builds the IUTableModel. The
 * URL field, the file chooser and drag-and-drop all go through doGoToURL or doGoToFile into
 * initTable, and each new load cancels the previous one. The state shared between calls is
 * mainPanel, model and loaderWorker.
 */
package com.tallarix.rice.p2.ui2.ui;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.common.lnf.UIUtils;
import com.tallarix.rice.p2.ui2.backend.IUIProvider;
import com.tallarix.rice.p2.ui2.backend.P2Interaction;
import com.tallarix.rice.p2.ui2.backend.P2Interaction.IUQueryDetails;
import com.tallarix.rice.p2.ui2.ui.IUTableModel.SelectionOption;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

/**
 * Panel which loads installable units from p2 repositories and displays them to permit installation
 * to continue.
 */
public class InstallerPanel extends JPanel implements IUIProvider {

    private static final long serialVersionUID = 6381629314362522782L;

    /**
     * Only the ConnectionSettings constructor sets this, so it stays null otherwise; init checks
     * for null before reading settings.
     */
    private ConnectionSettings cs;

    private JTextField urlField;

    private JTable iuTable;

    /**
     * Null until the two-argument initTable builds a non-empty table, which is why the selection
     * buttons and getSelectedIUs check for null.
     */
    private IUTableModel model;

    /**
     * Reused across init calls, this panel holds whatever fills the center: the loading label, the
     * table, or a status message.
     */
    private JPanel mainPanel = new JPanel(new BorderLayout());

    private JFileChooser jfc = new JFileChooser();

    private P2Interaction p2;

    private JDialog dialog;

    /**
     * Holds the background load in progress so that the next initTable call can cancel it before
     * starting its own.
     */
    private SwingWorker<?, ?> loaderWorker = null;

    /**
     * Creates a new InstallerPanel
     * @param installableUnits IUs to display.
     * @param p2 The application's P2Interaction object.
     */
    public InstallerPanel(IInstallableUnit[] installableUnits, P2Interaction p2) {
        this.p2 = p2;
        // Registers this panel with the shared p2 object so that p2 can call back into
        // confirmReplacement and notifyInstallComplete.
        p2.setUiProvider(this);

        UIUtils.formatBottomJPanel(this);
        setPreferredSize(new Dimension(640, 480));

        // There is no URL bar and no repository load here; the given units are shown directly on
        // the calling thread by the next line.
        init(false, false);

        initTable(installableUnits, null);
    }

    /**
     * Creates a new InstallerPanel which loads the repository given in the connection settings.
     * @param cs {@link ConnectionSettings} object containing connection information.
     */
    public InstallerPanel(ConnectionSettings cs) {
        // The new P2Interaction receives this panel, so no separate setUiProvider call is made
        // here, unlike the other constructor.
        this.p2 = new P2Interaction(this);
        this.cs = cs;

        UIUtils.formatBottomJPanel(this);
        setPreferredSize(new Dimension(640, 480));

        // Builds the URL bar and starts a background load of the configured repository plus every
        // repository p2 already knows.
        init(true, true);
    }

    /**
     * @return The p2 interaction object used by this installer panel.
     */
    public P2Interaction getP2() {
        return p2;
    }

    /**
     * Sets the dialog used by this panel. The dialog can be hidden when restarting the program.
     * @param dialog
     */
    public void setDialog(JDialog dialog) {
        this.dialog = dialog;
    }

    /**
     * Initializes the visible portion of the dialog before populating the installation table.
     * @param loadDefault If true, will run the load including the source URI provided in the connection settings during construction; will also populate the catch-all portion of the table.
     * @param includeBrowse If true, adds the URL field and the browse button.
     */
    public void init(boolean loadDefault, boolean includeBrowse) {
        // Both containers are cleared so that init can run again without duplicating components.
        removeAll();
        mainPanel.removeAll();
        setLayout(new BorderLayout());
        add(mainPanel, BorderLayout.CENTER);

        JLabel label = new JLabel("Loading...", SwingConstants.CENTER);
        // A drop target on the placeholder lets files be dropped before any table exists.
        label.setDropTarget(new DropTarget(label, DnDConstants.ACTION_COPY, new DropTargetAdapter() {
            @Override
            public void drop(DropTargetDropEvent dtde) {
                doDrop(dtde);
            }
        }));
        mainPanel.add(label, BorderLayout.CENTER);

        if (includeBrowse) {
            JButton goButton = new JButton(" Go ");
            JButton browseButton = new JButton("Browse...");

            goButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // The field is read at click time; an empty field reloads all known
                    // repositories, as handled in doGoToURL.
                    doGoToURL(urlField.getText());
                }
            });

            browseButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Passing null makes doGoToFile open the file chooser.
                    doGoToFile(null);
                }
            });

            urlField = new JTextField();

            JPanel urlPanel = new JPanel(new GridBagLayout());
            urlPanel.add(new JLabel("URL: "), new GridBagConstraints(0, 0, 1, 1, 0d, 0d, GridBagConstraints.CENTER,
                    GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
            urlPanel.add(urlField, new GridBagConstraints(1, 0, 1, 1, 1d, 0d, GridBagConstraints.CENTER,
                    GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
            urlPanel.add(goButton, new GridBagConstraints(2, 0, 1, 1, 0d, 0d, GridBagConstraints.CENTER,
                    GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
            urlPanel.add(browseButton, new GridBagConstraints(3, 0, 1, 1, 0d, 0d, GridBagConstraints.CENTER,
                    GridBagConstraints.BOTH, new Insets(0, 10, 0, 0), 0, 0));

            UIUtils.formatInsetJPanel(urlPanel);

            add(urlPanel, BorderLayout.NORTH);
        }

        // With a nonzero row count, GridLayout ignores the column count, so the four buttons added
        // below end up in one row of four equal cells.
        JPanel selectPanel = new JPanel(new GridLayout(1, 2));
        JButton button;

        button = new JButton("Select None");
        button.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Clicking before any table is built does nothing, because the model is still
                // null.
                if (model != null) {
                    model.setSelectionOption(SelectionOption.None);
                }
            }
        });
        selectPanel.add(button);

        button = new JButton("Select Updates");
        button.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (model != null) {
                    model.setSelectionOption(SelectionOption.Updates);
                }
            }
        });
        selectPanel.add(button);

        button = new JButton("Select New");
        button.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (model != null) {
                    model.setSelectionOption(SelectionOption.New);
                }
            }
        });
        selectPanel.add(button);

        button = new JButton("Select All");
        button.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (model != null) {
                    model.setSelectionOption(SelectionOption.All);
                }
            }
        });
        selectPanel.add(button);

        add(selectPanel, BorderLayout.SOUTH);

        if (loadDefault) {
            URI[] repoURIs = null;
            try {
                // If the setting is absent or fails to parse as a URI, repoURIs stays null and
                // only the repositories p2 already knows are loaded.
                if (cs != null && cs.hasSetting("repo-url")) {
                    repoURIs = new URI[] { new URI(cs.getSetting("repo-url")) };
                }
            } catch (URISyntaxException e1) {
                // do nothing
            }
            // The same array is passed as both sources and selection, so units from the configured
            // repository start out checked.
            initTable(repoURIs, repoURIs, true);
        }
    }

    /**
     * Crawls the specified repositories for installable units.
     * @param uris URIs to add to the current list.
     * @param selectedURIs URIs whose installable units should be selected by default.
     * @param includeAllDiscoveredRepos True if this method should also load all repositories the p2 agent is aware of.
     */
    public void initTable(final URI[] uris, final URI[] selectedURIs, final boolean includeAllDiscoveredRepos) {
        // cancel(true) interrupts the older worker, and that worker's done() returns early when
        // cancelled, so stale results never replace newer ones.
        if (loaderWorker != null && !loaderWorker.isDone()) {
            loaderWorker.cancel(true);
        }
        loaderWorker = new SwingWorker<IInstallableUnit[][], Object>() {
            @Override
            protected IInstallableUnit[][] doInBackground() throws Exception {
                // The agent is reset on the worker thread before any repository is loaded.
                p2.resetAgent();
                Collection<IInstallableUnit> selectedUnits = new HashSet<IInstallableUnit>();
                Map<URI, Collection<IInstallableUnit>> uriMap = new HashMap<URI, Collection<IInstallableUnit>>();

                // load selected repositories first so they're added
                if (selectedURIs != null) {
                    // Selected repositories are loaded first and cached in uriMap, so the later
                    // loop over uris reuses their units instead of loading them again.
                    for (URI uri : selectedURIs) {
                        // Cancellation is checked between repositories, so a cancel takes effect
                        // between loads rather than during one.
                        if (isCancelled()) {
                            return null;
                        }
                        // Here the returned collection is used, while the later calls pass
                        // allUnits as the second argument and ignore the return value.
                        Collection<IInstallableUnit> foundUnits = p2.loadRepository(uri, null, null);
                        if (foundUnits != null) {
                            selectedUnits.addAll(foundUnits);
                            uriMap.put(uri, foundUnits);
                        }
                    }
                }

                if (isCancelled()) {
                    return null;
                }

                Collection<IInstallableUnit> allUnits = new HashSet<IInstallableUnit>();

                // then just find all repositories currently known by the p2 framework
                if (includeAllDiscoveredRepos) {
                    if (isCancelled()) {
                        return null;
                    }
                    // A null URI is passed with allUnits as the collection to fill, for the case
                    // where all discovered repositories are wanted.
                    p2.loadRepository(null, allUnits, null);
                }
                if (isCancelled()) {
                    return null;
                }
                if (uris != null) {
                    for (URI uri : uris) {
                        if (isCancelled()) {
                            return null;
                        }
                        // Example: with uris and selectedURIs both {A}, A was loaded in the first
                        // loop and its cached units are simply added here. If A's load returned
                        // null, A is missing from uriMap and gets loaded again at this point.
                        if (!uriMap.containsKey(uri)) {
                            p2.loadRepository(uri, allUnits, null);
                        } else {
                            allUnits.addAll(uriMap.get(uri));
                        }
                    }
                }

                // now gather the results
                IInstallableUnit[][] ret = new IInstallableUnit[2][];
                // Index 0 holds all units and index 1 the preselected ones; done() passes them to
                // the two-argument initTable in that order.
                if (selectedUnits != null) {
                    ret[1] = selectedUnits.toArray(new IInstallableUnit[selectedUnits.size()]);
                }
                if (allUnits != null) {
                    ret[0] = allUnits.toArray(new IInstallableUnit[allUnits.size()]);
                }

                return ret;
            }

            @Override
            protected void done() {
                // A cancelled worker leaves the display to the worker that replaced it.
                if (isCancelled()) {
                    return;
                }
                try {
                    // get() does not block here, because done() runs only after doInBackground has
                    // finished.
                    IInstallableUnit[][] col = get();
                    if (col != null) {
                        initTable(col[0], col[1]);
                    } else {
                        mainPanel.removeAll();
                        mainPanel.add(new JLabel("Unable to load repositories"), BorderLayout.CENTER);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    // An exception thrown while loading leads to a failure message, and validate()
                    // re-lays out the swapped component.
                    e.printStackTrace();
                    mainPanel.removeAll();
                    mainPanel.add(new JLabel("Unable to load repositories"), BorderLayout.CENTER);
                    validate();
                }
            }
        };
        loaderWorker.execute();
    }

    /**
     * Initializes the table.
     * @param ius All IUs to display.
     * @param selectedUnits IUs which should be selected by default.
     */
    protected void initTable(IInstallableUnit[] ius, IInstallableUnit[] selectedUnits) {
        Map<String, IInstallableUnit> currentMap = new HashMap<String, IInstallableUnit>();

        try {
            // Installed features are indexed by id. If the query fails, the error is printed and
            // the map stays empty, so every unit is then treated as not installed.
            Collection<IInstallableUnit> currentInstall = p2.getCurrentInstallation(IUQueryDetails.Features);
            if (currentInstall != null) {
                for (IInstallableUnit cu : currentInstall) {
                    currentMap.put(cu.getId(), cu);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        Collection<IUWrapper> wrapC = new LinkedList<IUWrapper>();

        // ius must be non-null with non-null elements, since both are dereferenced here without
        // checks.
        for (int i = 0; i < ius.length; i++) {
            IInstallableUnit current = currentMap.get(ius[i].getId());
            // A unit is listed only if it is not installed or its version differs. Example: with
            // feature X 1.0 installed, X 1.0 from a repository is skipped, while X 2.0 or X 0.9 is
            // listed with the installed X 1.0 attached as its current unit.
            if (current == null || current.getVersion().compareTo(ius[i].getVersion()) != 0) {
                // Each wrapper records the blacklist check and starts unchecked; selectInstallIUs
                // below decides which ones become checked.
                IUWrapper wrap = new IUWrapper(ius[i], p2.checkBlackList(ius[i]));
                wrap.setInstallIU(false);
                wrap.setCurrentUnit(current);
                wrapC.add(wrap);
            }
        }

        // The message says "No Updates/Changes Found" when units were offered but all are
        // installed at the same version, and "No Features Found" when no units were offered.
        if (wrapC.isEmpty()) {
            mainPanel.removeAll();
            JLabel label = new JLabel((ius != null && ius.length > 0) ? "No Updates/Changes Found" : "No Features Found",
                    SwingConstants.CENTER);
            label.setDropTarget(new DropTarget(label, DnDConstants.ACTION_COPY, new DropTargetAdapter() {
                @Override
                public void drop(DropTargetDropEvent dtde) {
                    doDrop(dtde);
                }
            }));
            mainPanel.add(label, BorderLayout.CENTER);
        } else {
            mainPanel.removeAll();
            iuTable = new JTable();
            // Drop targets on both the table and its scroll pane let files be dropped anywhere
            // over the list area.
            iuTable.setDropTarget(new DropTarget(iuTable, DnDConstants.ACTION_COPY, new DropTargetAdapter() {
                @Override
                public void drop(DropTargetDropEvent dtde) {
                    doDrop(dtde);
                }
            }));
            JScrollPane jsp = new JScrollPane(iuTable);
            jsp.setDropTarget(new DropTarget(jsp, DnDConstants.ACTION_COPY, new DropTargetAdapter() {
                @Override
                public void drop(DropTargetDropEvent dtde) {
                    doDrop(dtde);
                }
            }));
            UIUtils.formatInsetJPanel(jsp);
            mainPanel.add(jsp, BorderLayout.CENTER);

            IUWrapper[] wraps = wrapC.toArray(new IUWrapper[wrapC.size()]);
            // Sorting uses IUWrapper's natural ordering, so IUWrapper must be Comparable or this
            // call throws ClassCastException.
            Arrays.sort(wraps);
            model = new IUTableModel(wraps);
            // The default selection is applied before the model is attached to the table, and
            // renderers are installed after setModel.
            model.selectInstallIUs(selectedUnits);
            iuTable.setModel(model);
            model.installRenderers(iuTable);
        }

        // validate() is needed because the children of mainPanel were replaced after the panel was
        // laid out.
        this.validate();
    }

    /**
     * Handles a request to show installable units from the file system.
     * @param files Files or directories the user selected.
     */
    protected void doGoToFile(File[] files) {
        // A null argument opens a multi-select chooser that accepts files and directories; if the
        // chooser is cancelled, files stays null and the next check returns.
        if (files == null) {
            jfc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
            jfc.setMultiSelectionEnabled(true);
            if (jfc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                files = jfc.getSelectedFiles();
            }
        }

        if (files == null || files.length == 0) {
            return;
        }

        // A LinkedHashSet drops duplicate URIs while keeping the order of selection.
        Collection<URI> col = new LinkedHashSet<URI>();
        for (File file : files) {
            URI uri = file.toURI();
            try {
                // Plain files are read as archives through a jar URI. Example: /tmp/site.zip
                // becomes file:/tmp/site.zip and then jar:file:/tmp/site.zip!/, while directories
                // keep their file: URI.
                if (!file.isDirectory()) {
                    uri = new URI("jar:" + uri.toString() + "!/");
                }
                col.add(uri);
            } catch (URISyntaxException e) {
                // do nothing
            }
        }
        URI[] uris = col.toArray(new URI[col.size()]);

        // Every chosen location is preselected, and already known repositories are not added to
        // the list.
        initTable(uris, uris, false);
    }

    /**
     * Handles a request to show installable units from the specified URI.
     * @param url
     */
    protected void doGoToURL(String url) {
        // An empty or null URL reloads every repository p2 knows, with nothing preselected.
        if (url == null || url.length() == 0) {
            initTable(null, null, true);
            return;
        }
        URI uri = null;
        try {
            if (url != null && url.length() > 0) {
                // A URL that fails to parse is ignored without a message, so the current table
                // stays as it is.
                uri = new URI(url);
                initTable(new URI[] { uri }, new URI[] { uri }, false);
            }
        } catch (URISyntaxException e) {
            // don't do anything
        }
    }

    /**
     * Handles a dropped file.
     * @param dtde
     */
    protected void doDrop(DropTargetDropEvent dtde) {
        // The drop is accepted before its flavors are checked; drops with no file-list flavor then
        // do nothing.
        dtde.acceptDrop(DnDConstants.ACTION_COPY);
        DataFlavor df = null;
        for (DataFlavor flav : dtde.getCurrentDataFlavorsAsList()) {
            if (flav.isFlavorJavaFileListType()) {
                df = flav;
                break;
            }
        }

        if (df != null) {
            try {
                Object data = dtde.getTransferable().getTransferData(df);
                if (data instanceof List<?>) {
                    // Non-File entries are skipped and duplicates removed; an empty result makes
                    // doGoToFile return at once.
                    Collection<File> col = new LinkedHashSet<File>();
                    for (Object fileObj : (List<?>) data) {
                        if (fileObj instanceof File) {
                            col.add((File) fileObj);
                        }
                    }
                    doGoToFile(col.toArray(new File[col.size()]));
                }
            } catch (UnsupportedFlavorException e1) {
                e1.printStackTrace();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * @return The installable units currently selected by the user.
     */
    public IUWrapper[] getSelectedIUs() {
        // Returns null, not an empty array, before a table has been built.
        if (model != null) {
            return model.getSelectedIUs();
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean confirmReplacement(final IUWrapper[][] wraps) {
        // Starting at false means an interrupted or failed dialog counts as declining.
        final AtomicReference<Boolean> result = new AtomicReference<Boolean>(false);
        try {
            // invokeAndWait blocks the calling thread until the user answers, so this method must
            // not be called on the event dispatch thread, where invokeAndWait throws an Error.
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    // Each inner array is a table row, and with one column only its first element
                    // is shown, drawn by IUCellRenderer.
                    JTable table = new JTable(wraps, new String[] { "" });
                    table.getColumnModel().getColumn(0).setCellRenderer(new IUCellRenderer());
                    JScrollPane jsp = new JScrollPane(table, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
                    jsp.setMaximumSize(new Dimension(400, 300));
                    jsp.setPreferredSize(new Dimension(400, 300));
                    UIUtils.formatInsetJPanel(jsp);

                    JPanel panel = new JPanel(new BorderLayout());
                    panel.add(jsp, BorderLayout.CENTER);

                    JLabel label = new JLabel(
                            "<html>The following features are incompatible with the changes you are about to make and will removed.<br/>Would you like to continue?</html>");
                    label.setForeground(panel.getForeground());
                    panel.add(label, BorderLayout.NORTH);

                    // Any answer other than Yes, including closing the dialog, returns false.
                    if (JOptionPane.showConfirmDialog(InstallerPanel.this, panel, "Conflicts Found",
                            JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
                        result.set(false);
                    } else {
                        result.set(true);
                    }
                }
            });
        } catch (InterruptedException e) {
            return false;
        } catch (InvocationTargetException e) {
            return false;
        }
        return result.get();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void notifyInstallComplete(final boolean promptForRestart, final IStatus status) {
        // The dialog is posted to the event dispatch thread, and this method returns without
        // waiting for the user.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // Messages from a multi-status's children are appended one per line, then the
                // newlines become <br/> in the HTML label.
                String statusMessage = status.getMessage();
                if (status.isMultiStatus()) {
                    for (IStatus child : status.getChildren()) {
                        statusMessage += "\n" + child.getMessage();
                    }
                }
                JLabel label = new JLabel("<html>" + statusMessage.replace("\n", "<br/>") + "</html>");
                label.setForeground(InstallerPanel.this.getForeground());

                if (promptForRestart) {
                    if (JOptionPane.showConfirmDialog(InstallerPanel.this, label, "Restart DashBoard", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                        if (dialog != null) {
                            dialog.setVisible(false);
                        }
                        // The Swing dialog is hidden first, then the workbench restart is handed
                        // to the SWT display thread through asyncExec.
                        Display.getDefault().asyncExec(new Runnable() {
                            public void run() {
                                PlatformUI.getWorkbench().restart();
                            }
                        });
                    } else {
                        // If the restart is declined, the known repository URIs are reloaded
                        // without preselection or discovery, so the list reflects the new
                        // installation.
                        initTable(p2.getRepositoryURIs(), null, false);
                    }
                } else {
                    // Information is the default, so severities other than WARNING and ERROR, such
                    // as CANCEL, also show as information.
                    int msgType = JOptionPane.INFORMATION_MESSAGE;
                    if (status.getSeverity() == IStatus.INFO || status.getSeverity() == IStatus.OK) {
                        msgType = JOptionPane.INFORMATION_MESSAGE;
                    } else if (status.getSeverity() == IStatus.WARNING) {
                        msgType = JOptionPane.WARNING_MESSAGE;
                    } else if (status.getSeverity() == IStatus.ERROR) {
                        msgType = JOptionPane.ERROR_MESSAGE;
                    }

                    JOptionPane.showMessageDialog(InstallerPanel.this, label, "Installation Details",
                            msgType);
                }
            }
        });
    }
}
