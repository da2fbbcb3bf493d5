/*
 * Builds a Swing panel whose header holds a logo, a grid of toggle buttons with one per settings
 * entry in the default NKVCPModel, and a settings button. Once a button is pressed, a
 * SwitchboardPanel is shown below the header. The constructor lays out the header, fills the
 * button grid and registers proxyListener for "IPSList" changes on the IPSCommsRegistry singleton;
 * each change rebuilds the grid on the event dispatch thread. NKSystem objects are cached by
 * serial number in nkSystems, so after a rebuild the selection can be restored by object identity.
 * close() unregisters the listener and closes the switchboard.
 */
package com.tallarix.nk.vcp;

import com.melnenix.ipscomms.IPSCommsRegistry;
import com.tallarix.common.lnf.UIUtils;
import com.tallarix.nk.vcp.options.NKVCPModel;
import com.tallarix.nk.vcp.options.NKVCPOptionsPanel;
import com.tallarix.nk.vcp.options.NKVCPSettingsForConfig;
import com.talia.modules.nkseries.vcp.NKVCPSettingsSingle;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class NkVct extends JPanel {

    private final String versionString = "1.05 beta";
    private NKSystem currentNKSystem = null;
    /**
     * Kept for the life of the panel; only addSystem puts entries in and nothing in this class
     * removes them, so a system stays cached after its settings leave the model.
     */
    private NKSystems nkSystems = new NKSystems();
    private JFileChooser fc;
    private ButtonGroup ipsGroup;
    /**
     * Null until the first IPS button is pressed, and set back to null when a rebuild finds no
     * button for the current system.
     */
    private SwitchboardPanel switchboard;



    private void createMainPanel() {


    }

    public NkVct() {
        initComponents();
        currentNKSystem = null;

        // Created after initComponents and before getPrefs, because the grid rebuild reads and
        // empties this group.
        ipsGroup = new ButtonGroup();

        getPrefs();
        // Registered last, so a registry event cannot start a rebuild before the group and panels
        // exist.
        IPSCommsRegistry.getInstance().addPropertyChangeListener("IPSList", proxyListener);

        validate();
    }

    /**
     * Removes the listener from the shared registry so it stops calling into this panel, and
     * closes the switchboard if one was created.
     */
    public void close() {
        IPSCommsRegistry.getInstance().removePropertyChangeListener("IPSList", proxyListener);

        if (switchboard != null) {
            switchboard.close();
        }

    }

    /**
     * Builds the title bar, IPS selector and configuration button.
     */
    private void initComponents() {
        jPanelSize = new JPanel();
        buttonBarJPanel = new JPanel();
        jPanelTitle = new JPanel();
        jLabelLogo = new JLabel();
        jPanelIpsSelector = new JPanel();



        UIUtils.formatInsetJPanel(jPanelIpsSelector);

            setLayout(new java.awt.BorderLayout());

            jPanelSize.setLayout(new java.awt.BorderLayout());

        jPanelSize.setPreferredSize(new java.awt.Dimension(600, 300));

        buttonBarJPanel.setLayout(new BorderLayout());
        buttonBarJPanel.setOpaque(false);

        jPanelTitle.setLayout(new GridBagLayout());
        jPanelTitle.setOpaque(false);

        // The image is looked up relative to this class's package on the classpath.
        jLabelLogo.setIcon(new ImageIcon(getClass().getResource("images/switchboard_logo.png")));
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.insets = new Insets(0, 0, 0, 8);
        jPanelTitle.add(jLabelLogo, gridBagConstraints);

        buttonBarJPanel.add(jPanelTitle, BorderLayout.WEST);

        jPanelIpsSelector.setLayout(new java.awt.GridBagLayout());
        jPanelIpsSelector.setOpaque(false);
        buttonBarJPanel.add(jPanelIpsSelector, BorderLayout.CENTER);


        JPanel configButtonContainer = new JPanel(new BorderLayout());

        JButton configButton = new JButton(new ImageIcon(getClass().getResource("images/settings-48.png")));
        configButton.setToolTipText("Configure Switchboard");
        configButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                openSwitchboardConfiguration();
            }
        });

        UIUtils.formatInsetJPanel(jPanelTitle);
        UIUtils.formatInsetJPanel(configButtonContainer);
        configButtonContainer.add(configButton, BorderLayout.CENTER);
        buttonBarJPanel.add(configButtonContainer, BorderLayout.EAST);
        jPanelSize.add(buttonBarJPanel, BorderLayout.NORTH);
        add(jPanelSize, BorderLayout.CENTER);

        UIUtils.formatBottomJPanel(this);

        setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
    }

        /**
         * Shows a modal OK/Cancel dialog around an options panel bound to the default model;
         * setVisible blocks until the dialog closes. OK commits the panel's edits. Cancel, or
         * closing the window, calls cancel() on the model instead.
         */
        protected void openSwitchboardConfiguration()  {
            NKVCPOptionsPanel optionPanel = new NKVCPOptionsPanel(NKVCPModel.getDefault());
            final JOptionPane jop = new JOptionPane(optionPanel,JOptionPane.PLAIN_MESSAGE,JOptionPane.OK_CANCEL_OPTION);
            final JDialog dialog = jop.createDialog(JOptionPane.getFrameForComponent(NkVct.this),"Configure IPS");
            dialog.setVisible(true);
            dialog.dispose();
            // getValue returns an Object, and null when the window is closed, so the boxed
            // OK_OPTION is compared with equals rather than by casting.
            if (Integer.valueOf(JOptionPane.OK_OPTION).equals(jop.getValue())) {
                //OK
                optionPanel.commit();
            } else {
                NKVCPModel.getDefault().cancel();
            }

        }
    private void exitForm(WindowEvent evt) {
    }

    /**
     * Called from the constructor and from proxyListener. createIPSSelector may defer its work to
     * the event dispatch thread, and it revalidates the selector panel itself when it runs.
     */
    private synchronized void getPrefs() {
        // Could have been called from a change to the IPSComms model
        createIPSSelector();

        revalidate();

    }

    /**
     * Rebuilds the IPS button grid from scratch on the event dispatch thread, posting itself there
     * when called from any other thread.
     */
    private void createIPSSelector() {
        if (SwingUtilities.isEventDispatchThread()) {
            // Remove the existing IPS buttons
            Enumeration buttons = ipsGroup.getElements();
            while (buttons.hasMoreElements()) {
                IPSToggleButton button = (IPSToggleButton) buttons.nextElement();
                button.removeActionListener(ipsButtonActionListener);
                ipsGroup.remove(button);
            }
            jPanelIpsSelector.removeAll();

            boolean systemFound = false;
            NKVCPModel model = NKVCPModel.getDefault();
            int numIPS = model.getNumSettings();
            // Column count capped at 7. For example, 5 entries give 5 columns. 8 entries give 8 %
            // 7 == 1, so 6 columns and rows of 6 and 2. 14 entries give 7 columns and two full
            // rows. 15 entries give 6 columns and rows of 6, 6 and 3.
            int ipsPerRow = numIPS;
            int maxPerRow = 7;
            if (ipsPerRow>maxPerRow) {
                if ((ipsPerRow % maxPerRow) == 1) {
                    // avoid leaving a single button alone on the last row
                    ipsPerRow = maxPerRow-1;
                } else {
                    ipsPerRow = maxPerRow;
                }
            }

            // Zero rows lets GridLayout add rows as needed. Math.max keeps at least one column
            // when the model is empty, since GridLayout rejects zero rows together with zero
            // columns.
            jPanelIpsSelector.setLayout(new GridLayout(0, Math.max(1, ipsPerRow), 0, 0));
            for (int x = 0; x < numIPS; x++) {
                NKVCPSettingsForConfig copy = model.getSettings(x);
                // An entry with no config copy or no source settings gets no button.
                if (copy != null) {
                    NKVCPSettingsSingle settings = copy.getSource();
                    if (settings != null) {

                        // Looking systems up by serial number reuses the same NKSystem object
                        // across rebuilds, which lets the == check below find the selected system
                        // again.
                        NKSystem newNKSystem = nkSystems.getSystem(settings.getSerialNum());
                        if (newNKSystem == null) {
                            newNKSystem = new NKSystem(settings);
                            nkSystems.addSystem(newNKSystem);
                        }

                        IPSToggleButton button = new IPSToggleButton(newNKSystem);
                        if (newNKSystem == currentNKSystem) {
                            systemFound = true;
                            button.setSelected(true);
                        }
                        jPanelIpsSelector.add(button);
                        ipsGroup.add(button);
                        button.addActionListener(ipsButtonActionListener);
                    }
                }
            }
            // If the current system has no button any more, the switchboard is taken out of the
            // layout and closed. The next button press then builds a fresh one.
            if (systemFound == false) {
                if (switchboard != null) {
                    if (jPanelSize != null) {
                        jPanelSize.remove(switchboard);
                        switchboard.close();
                        switchboard = null;
                        jPanelSize.revalidate();
                        jPanelSize.repaint();
                        currentNKSystem = null;
                    }
                }
            }

            jPanelIpsSelector.revalidate();
            jPanelIpsSelector.repaint();
        } else {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    createIPSSelector();
                }
            });
        }
    }

    /**
     * Ordered list of known systems, kept unique by serial number and searched linearly.
     */
    private class NKSystems {

        private ArrayList systems = new ArrayList();


        /**
         * Returns false, leaving the list unchanged, when a stored system's serial number equals
         * the new one's; otherwise appends and returns true.
         */
        public boolean addSystem(NKSystem system) {
            // don't add if a system with the same serial number already exists

            for (int i = 0; i < systems.size(); i++) {
                NKSystem stored = (NKSystem) systems.get(i);
                if (system.getSettings().getSerialNum().equals(stored.getSettings().getSerialNum())) {
                    return false; // Already got it
                }
            }
            systems.add(system);
            return true;
        }

        /**
         * Returns null when num is at or past the end of the list.
         */
        public NKSystem getSystem(int num) {
            if (num >= systems.size()) {
                return null;
            }
            return (NKSystem) systems.get(num);
        }

        /**
         * Returns the first stored system whose serial number equals serialNum, or null when none
         * matches.
         */
        public NKSystem getSystem(String serialNum) {
            for (int i = 0; i < systems.size(); i++) {
                NKSystem stored = (NKSystem) systems.get(i);
                if (stored.getSettings().getSerialNum().equals(serialNum)) {
                    // Already got it
                    return stored;
                }
            }
            // Not found
            return null;
        }

        public int size() {
            return systems.size();
        }

        /**
         * Copies the systems into a typed array in insertion order.
         */
        public NKSystem[] getArray() {
            return (NKSystem[]) systems.toArray(new NKSystem[0]);
        }
    }

    /**
     * Placed in the CENTER of jPanelSize, below the header bar in NORTH.
     */
    private void addSwitchboard() {
        switchboard = new SwitchboardPanel(currentNKSystem);
        jPanelSize.add(switchboard, BorderLayout.CENTER);
    }

    /**
     * Shared by every IPS button. It makes the pressed button's system current, creates the
     * switchboard on first use, points the switchboard at that system, and then asks the system
     * for fresh status.
     */
    private ActionListener ipsButtonActionListener = new ActionListener() {

        public void actionPerformed(ActionEvent event) {

            IPSToggleButton button = (IPSToggleButton) event.getSource();
            currentNKSystem = button.getNksystem();

            if (switchboard == null) {
                addSwitchboard();
            }

            switchboard.setNKSystem(currentNKSystem);


            validate();

            // get status for all - request
            currentNKSystem.clearStatusCache();

            currentNKSystem.multiStatusRequest(-1L);
        }
    };
    /**
     * Registry events may arrive on any thread. The handler re-posts itself with the same event to
     * the event dispatch thread and returns, so getPrefs only runs on that thread.
     */
    private PropertyChangeListener proxyListener = new PropertyChangeListener() {

        public void propertyChange(final PropertyChangeEvent evt) {
            if (!SwingUtilities.isEventDispatchThread()) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        propertyChange(evt);
                    }
                });
                return;
            }

            getPrefs();
        }
    };
    /**
     * Assigned in initComponents; jPanelSize also hosts the switchboard once one is created.
     */
    private JLabel jLabelLogo;
    private JPanel buttonBarJPanel;
    private JPanel jPanelIpsSelector;
    private JPanel jPanelSize;
    private JPanel jPanelTitle;

}
