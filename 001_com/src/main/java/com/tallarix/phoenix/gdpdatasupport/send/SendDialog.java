/*
 * Builds and runs a modal dialog that sends the configuration pages of one source device to one or
 * more destination devices chosen in an explorer panel. When Send is pressed, the option-pane
 * listener checks each chosen device's version, type and family against the source. For each
 * device it then builds a SelectedPage array, pasting the pages into that device's model first
 * when paste is selected. It starts one SendDataWorker per device, and the workers share the
 * dialog's progress bar, labels and monitor. The numWorkers count is raised to the number of
 * devices and lowered once for each device, and the dialog hides itself when it reaches zero.
 */
package com.tallarix.phoenix.gdpdatasupport.send;

import com.melnenix.ipscomms.IPSOutputStream;
import com.melnenix.modules.tbusprotocols.GDPDeviceInfo;
import com.tallarix.common.lnf.UIUtils;
import com.tallarix.nk.model.INKDevice;
import com.tallarix.phoenix.gdpdatasupport.GDPPageData;
import com.tallarix.tbusprotocols.DebugLog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.SwingWorker;

public class SendDialog {

    /**
     * Modal window built by createDialog; the listener and each worker's done() read and hide it,
     * so createDialog must run before any Send is handled.
     */
    private JDialog dialog;
    private JOptionPane optionPane;
    /**
     * Source device whose data, page names and device info are sent to the selected destinations.
     */
    private INKDevice device;
    private GDPDeviceExplorerView devicePanel;	// panel to display list of GDP Devices
    private JProgressBar progressBar;
    private JLabel statusLabel;
    private JLabel deviceLabel;
    /**
     * Stays null unless the source has more than one page, so the Send handler only reads it in
     * the multi-page branch.
     */
    private JCheckBox[] pageSelectors;	// checkboxes for selecting pages to send
    /**
     * Parent for the message and confirm boxes raised while handling Send.
     */
    private Frame frame;

    /**
     * Worker to send data in a non-GUI thread.
     * 
     */
    private class SendDataWorker extends SwingWorker<Integer, Integer> {

        /**
         * Pages sent to dev, already resolved from the source or read back from dev after a paste.
         */
        SelectedPage[] selectedPages;
        private INKDevice dev;

        /**
         * Constructor.
         * 
         * @param dev	device
         * @param selectedPages	pages to send
         */
        public SendDataWorker(INKDevice dev, SelectedPage[] selectedPages) {
            this.dev = dev;
            this.selectedPages = selectedPages;
        }

        /**
         * Listener to receive send progress info.
         */
        private ActionListener percentListener = new ActionListener(){

            @Override
            public void actionPerformed(ActionEvent e) {
                // Only percent events are handled; the percent arrives in the event's modifiers
                // field and the name of the page being written in the action command.
                if(e.getID() == IPSOutputStream.ACTION_PERCENT){
                    //we've been called back to say how far through writing we are
                    int value = e.getModifiers();
                    String page = e.getActionCommand();
                    // The "Sending:" prefix set here is stripped again by done() to name the
                    // failing page in its error message.
                    statusLabel.setText("Sending: "+page);
                    progressBar.setValue(value);

                    DebugLog.addMessage("SendDialog.percentListener:"+value+"%");
                }
            }};

            /**
             * Executes the SwingWorker's background task.
             * 
             * @return	not used
             */
            @Override
            protected Integer doInBackground() throws Exception {
                // Every worker holds the dialog's monitor for a whole sendConfig call, so sends to
                // several devices run one after another rather than in parallel.
                synchronized(SendDialog.this){
                    dev.sendConfig(selectedPages, percentListener);
                }
                // The result is not read; done() calls get() only to surface exceptions.
                return -1;
            }

            @Override
            protected void done() {
                // done() runs on the Swing event thread, so this decrement and the hide test below
                // are ordered with the Send handler's updates to the count.
                numWorkers--;
                progressBar.setValue(0);

                try {
                    get();//must call get to catch exceptions
                } catch (ExecutionException ee) {
                    Throwable cause = ee.getCause();
                    if(cause == null){
                        cause = ee;
                    }
                    // The page and device names are recovered by stripping the prefixes set by the
                    // percent listener and by the Send handler; for example " Sending to X"
                    // becomes "X".
                    JOptionPane.showMessageDialog(dialog,"Exception sending " + statusLabel.getText().replace("Sending:", "").trim()
                            + " to "+deviceLabel.getText().replace("Sending to", "").trim()+":\n"
                            +cause.getMessage(), "Unable to Send Configuration", JOptionPane.ERROR_MESSAGE);
                    statusLabel.setText("");
                    deviceLabel.setText("");
                    // After a failure the dialog stays open, even if this was the last worker, so
                    // the user can see the cleared labels and retry or cancel.
                    return;
                } catch (InterruptedException ignore){}
                // Only the last worker to finish hides the dialog, which releases the modal
                // setVisible call in createDialog.
                if (numWorkers==0)
                    dialog.setVisible(false);
            }
    }

    /**
     * Number of devices from the latest Send that still have a worker pending; it is set to the
     * device count up front and lowered once for each device that finishes, fails early or gets no
     * worker.
     */
    private int numWorkers = 0;

    /**
     * Constructor
     * 
     * @param device	GDP Data model for the file/device to send
     */
    public SendDialog(INKDevice device){
        this.device=device;
    }
    
    private static final String VERSION_ERROR_QUERY_TEXT = "This configuration is for a different firmware version to the selected device(s).\n"
            + "Pressing Send may result in incorrect configuration being sent to this device.\n\n"
            + "To safely send saved configurations to a different version device, please\n"
            + "use the drag-and-drop paste feature to copy the config to the selected device.\n\n"
            + "Do you wish to send this configuration anyway?";

    /**
     * Construct the dialog.
     */
    public void createDialog(Frame frame){
        // Does nothing if no source device was given; otherwise it builds the layout, centres the
        // dialog and blocks in the modal setVisible until the dialog is hidden.
        this.frame = frame;
        if(device != null){
            //set up main dialog
            devicePanel = new GDPDeviceExplorerView(device);
            JPanel optionPanel = new JPanel();
            optionPanel.setLayout(new BorderLayout());
            devicePanel.setBorder(BorderFactory.createTitledBorder("Select Devices"));
            optionPanel.add(devicePanel,BorderLayout.CENTER);
            UIUtils.formatInsetJPanel(optionPanel);

            JPanel sendPanel = new JPanel(new GridBagLayout());
            // A single space gives each label a text-line height before any status is shown, so
            // the layout does not jump when sending starts.
            statusLabel = new JLabel(" ");
            deviceLabel = new JLabel(" ");
            progressBar = new JProgressBar();
            // The progress bar spans both columns of row 0, and the device and page labels share
            // row 1 below it.
            sendPanel.add(progressBar,new GridBagConstraints(0,0,2,1,0.5,0,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0,10,0,10),0,0));
            sendPanel.add(deviceLabel,new GridBagConstraints(0,1,1,1,0.5,0,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0,0,0,0),0,0));           
            sendPanel.add(statusLabel,new GridBagConstraints(1,1,1,1,0.5,0,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0,0,0,0),0,0));

            optionPanel.add(sendPanel,BorderLayout.SOUTH);

            // The page list is built only for multi-page data; single-page data is always sent as
            // page 0 without any choice.
            if(device.getGDPDeviceData().getNumPages() > 1){
                JPanel pagesPanel = new JPanel();
                BoxLayout boxLayout = new BoxLayout(pagesPanel, BoxLayout.Y_AXIS);
                pagesPanel.setLayout(boxLayout);
                String[] pageNames = device.getGDPDeviceData().getPageNames();
                pageSelectors = new JCheckBox[pageNames.length];
                for(int i = 0; i < pageNames.length; i++){
                    // Each page starts ticked if it was modified, and pages that are not valid are
                    // disabled so they can't be chosen.
                    pageSelectors[i] = new JCheckBox(pageNames[i],device.getGDPDeviceData().isPageModified(i));
                    pageSelectors[i].setEnabled(device.getGDPDeviceData().pageValid(i));
                    pagesPanel.add(pageSelectors[i]);
                }
                pagesPanel.add(Box.createGlue());	// prevent over-stretching of page list components
                JScrollPane jsp = new JScrollPane(pagesPanel, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
                JCheckBox selAllCheckBox = new JCheckBox("Select Pages");
                selAllCheckBox.addItemListener(new ItemListener() {
                    @Override
                    public void itemStateChanged(ItemEvent ie) {
                        if (ie.getSource() instanceof JCheckBox) {
                            boolean sel = ((JCheckBox) ie.getSource()).isSelected();
                            // Disabled (invalid) pages keep their state, so toggling "Select
                            // Pages" never selects a page that failed pageValid.
                            for (JCheckBox chk : pageSelectors) {
                                if (chk.isEnabled()) {
                                    chk.setSelected(sel);
                                }
                            }
                        }
                    }
                });
                jsp.setColumnHeaderView(selAllCheckBox);

                Dimension panelPref = pagesPanel.getPreferredSize();
                // The scrollbar width and a 15-pixel margin are added here and again below; for
                // example a 100-wide list with a 90-wide header and a zero-width bar gives 115
                // here and 130 as the preferred width.
                panelPref.width = Math.max(panelPref.width + jsp.getVerticalScrollBar().getWidth() + 15, selAllCheckBox.getPreferredSize().width);

                // Height is capped at 280, so a 400-pixel page list shows in a 280-pixel viewport,
                // while a 150-pixel list keeps its full height.
                jsp.setPreferredSize(new Dimension(panelPref.width + jsp.getVerticalScrollBar().getWidth() + 15, Math.min(panelPref.height, 280)));

                // True only when the list is taller than the 280-pixel cap, that is, when the
                // viewport must scroll.
                if (panelPref.height > jsp.getPreferredSize().getHeight()) {
                    UIUtils.formatInsetJPanel(jsp); // we had a vertical scrollbar added, so add a border
                }
                optionPanel.add(jsp, BorderLayout.WEST);
            }

            optionPane = new JOptionPane(optionPanel,
                    JOptionPane.PLAIN_MESSAGE,
                    JOptionPane.YES_NO_OPTION, null,
                    new String[]{"Send","Cancel"},
                    "Send");

            dialog = new JDialog(frame,"Send Config to NK Device",true);

            dialog.setContentPane(optionPane);
            UIUtils.formatBottomJPanel(dialog.getContentPane());

            //Register an event handler that reacts to option pane state changes.
            optionPane.setValue(JOptionPane.UNINITIALIZED_VALUE);
            optionPane.addPropertyChangeListener(optionPaneListener);
            //Display the dialog.
            dialog.pack();
            // snap to center of screen or parent component:
            Component parentComp = dialog.getParent();
            // With a parent, the dialog is centred over it; for example a parent at (100,50) of
            // size 800x600 and a 400x300 dialog give (300,200).
            if(parentComp != null){
                // centre this new dialog over it's parent
                Rectangle parentRect = parentComp.getBounds();
                if(parentComp.isVisible()){
                    // make sure we use onscreen location if available
                    Point parentOnscreenCoords = parentComp.getLocationOnScreen();
                    parentRect = new Rectangle(parentOnscreenCoords.x, parentOnscreenCoords.y, parentRect.width, parentRect.height);
                }
                Rectangle dialogRect = dialog.getBounds();
                int x = parentRect.x + (parentRect.width - dialogRect.width)/2;
                int y = parentRect.y + (parentRect.height - dialogRect.height)/2;
                // On a touch UI the dialog instead fills the parent's height less 10, starting 5
                // pixels below its top, as in bounds (300,55,400,590) for the example above.
                if (UIUtils.isTouchUI()) {
                    dialog.setBounds(x, parentRect.y + 5, dialog.getBounds().width, parentRect.height - 10);
                }
                else {
                    dialog.setLocation(x,y);
                }
            }else{
                dialog.setLocationRelativeTo(dialog.getOwner());
            }
            // Blocks here, since the dialog is modal, until Cancel or the last finishing worker
            // hides it.
            dialog.setVisible(true);
        }
    }

    /**
     * Property change listener added to catch changes
     */
    private PropertyChangeListener optionPaneListener = new PropertyChangeListener(){
        @Override
        public void propertyChange(PropertyChangeEvent e) {
            String propertyName = e.getPropertyName();

            // Ignores events fired while the dialog is hidden, from other sources, or for
            // properties other than the chosen value.
            if (dialog.isVisible()
                    && (e.getSource() == optionPane)
                    && (propertyName.equals(JOptionPane.VALUE_PROPERTY))) {

                if("Cancel".equals(e.getNewValue()))
                {
                    dialog.setVisible(false);
                }
                else if("Send".equals(e.getNewValue()))
                {
                    // reset the JOptionPane's value.
                    // If you don't do this, then if the user
                    // presses the same button next time, no
                    // property change event will be fired.
                    optionPane.setValue(null);

                    DebugLog.addMessage("GDPEditorSend OK pressed");
                    // With no device selected, okToSend stays false and nothing is sent; the
                    // dialog stays open.
                    GDPDeviceExplorerView.NKDeviceWithIPS[] nkDevs = devicePanel.getSelectedDevices();
                    boolean okToSend = nkDevs.length > 0;

                    // check the selected dest devices are the same type and version:
                    boolean versionCheckError = false;
                    boolean compatError = false;
                    GDPDeviceInfo srcDeviceInfo = device.getGDPDeviceInfo();
                    GDPDeviceInfo destDeviceInfo;
                    // A device is type-checked only if it is pasted to or has the same major and
                    // minor version; a version mismatch without paste only raises the warning
                    // flag. For example, source 2.1 to a 2.1 device of another family is a compat
                    // error, and to a 2.0 device without paste it is a warning.
                    for (int i = 0; i < nkDevs.length; i++) {
                        destDeviceInfo = nkDevs[i].device.getGDPDeviceInfo();
                        if (nkDevs[i].pasteSelected || (srcDeviceInfo.getMajorVersion() == destDeviceInfo.getMajorVersion()
                                && srcDeviceInfo.getMinorVersion() == destDeviceInfo.getMinorVersion())) {
                            if (destDeviceInfo.getDeviceTypeNum() != srcDeviceInfo.getDeviceTypeNum() || destDeviceInfo.getFamilyNum() != srcDeviceInfo.getFamilyNum()) {
                                compatError = true;
                            }
                        }
                        else {
                            versionCheckError = true;
                        }
                    }
                    // A type or family mismatch wins over a version warning: it is reported and
                    // nothing is sent to any device.
                    if (compatError) {
                        JOptionPane.showMessageDialog(frame,
                                "Unable to send from " + srcDeviceInfo.getDeviceTypeName() + " to selected device(s).",
                                "Incompatible Device Types",
                                JOptionPane.ERROR_MESSAGE);
                        okToSend = false;
                    }
                    else if (versionCheckError
                            && JOptionPane.showConfirmDialog(frame,
                                    VERSION_ERROR_QUERY_TEXT,
                                    "Version Warning",
                                    JOptionPane.YES_NO_OPTION,
                                    JOptionPane.WARNING_MESSAGE)
                                    != JOptionPane.YES_OPTION) {
                        okToSend = false;
                    }

                    // OK, send the page data to each selected device:
                    if (okToSend) {
                        // Each device below either starts a worker or lowers the count, so it
                        // reaches zero once all started workers finish.
                        numWorkers = nkDevs.length;
                        for(int i = 0; i < nkDevs.length; i++){
                            DebugLog.addMessage("SEND DATA TO: "+nkDevs[i].device.getGDPDeviceInfo().getSerialNum());

                            // how many pages are we sending?
                            SelectedPage[] selectedPages = null;
                            // Single page: the data is pasted into the destination and read back,
                            // or taken straight from the source.
                            if (device.getGDPDeviceData().getNumPages() == 1) {
                                // send the data from the one-and-only page
                                if (nkDevs[i].pasteSelected) {
                                    deviceLabel.setText(" Pasting "+ device.getGDPDeviceData().getPageName(0) +" to "+device.getGDPDeviceInfo().getName());

                                    // The paste writes into the destination's own model; the page
                                    // is then read back from that device so the pasted form is
                                    // what gets sent.
                                    nkDevs[i].device.pasteFrom(device, new int[] {0});

                                    GDPPageData gpd = nkDevs[i].device.getGDPDeviceData().getPage(0, false);
                                    if (gpd == null){
                                        if (JOptionPane.showConfirmDialog(frame,
                                                "Unable to paste "+ device.getGDPDeviceData().getPageName(0)+".  Would you like to continue?",
                                                "Unable to Paste",
                                                JOptionPane.YES_NO_OPTION,
                                                JOptionPane.WARNING_MESSAGE)
                                                != JOptionPane.YES_OPTION) {
                                            okToSend = false;   // user has selected not to continue
                                            // Removes this device and the ones not yet reached;
                                            // for example with 3 devices and a stop at i=1, 3-2
                                            // leaves 1, matching the worker started for device 0.
                                            numWorkers -= nkDevs.length - i;
                                            return;
                                        }
                                    }
                                    else {
                                        SelectedPage sp = new SelectedPage(0, gpd, gpd.getPageName());
                                        // If the paste failed but the user chose to continue,
                                        // selectedPages stays null and this device falls through
                                        // to the count decrement.
                                        selectedPages = new SelectedPage[] {sp};
                                    }
                                }
                                else {
                                    GDPPageData gpd = device.getGDPDeviceData().getPage(0, false);
                                    if (gpd == null) {
                                        JOptionPane.showMessageDialog(frame, "Unable to load page data.", "Unable to Send", JOptionPane.ERROR_MESSAGE);
                                        okToSend = false;
                                        numWorkers -= nkDevs.length - i;
                                        return;
                                    }
                                    else {
                                        SelectedPage sp = new SelectedPage(0, gpd, gpd.getPageName());
                                        selectedPages = new SelectedPage[] {sp};
                                    }
                                }
                            }
                            else if (pageSelectors != null) {
                                // work out which pages are selected, if any
                                ArrayList<SelectedPage> selectedPageList = new ArrayList<>();
                                // Checkbox indexes match page indexes, since the boxes were built
                                // from the page names in order.
                                for (int pageToSend = 0; pageToSend < device.getGDPDeviceData().getNumPages(); pageToSend++) {
                                    if (pageSelectors[pageToSend].isSelected()) {
                                        if (nkDevs[i].pasteSelected) {
                                            deviceLabel.setText(" Pasting "+ device.getGDPDeviceData().getPageName(pageToSend) +" to "+device.getGDPDeviceInfo().getName());

                                            nkDevs[i].device.pasteFrom(device, new int[] {pageToSend});
                                            GDPPageData gpd = nkDevs[i].device.getGDPDeviceData().getPage(pageToSend, false);
                                            // A failed paste for one page asks whether to go on;
                                            // Yes just leaves that page out of this device's list.
                                            if (gpd != null) {
                                                SelectedPage selPage = new SelectedPage(pageToSend, gpd, device.getGDPDeviceData().getPageName(pageToSend));
                                                selectedPageList.add(selPage);
                                            }
                                            else if (JOptionPane.showConfirmDialog(frame,
                                                    "Unable to paste "+ device.getGDPDeviceData().getPageName(pageToSend)+".  Would you like to continue?",
                                                    "Unable to Paste",
                                                    JOptionPane.YES_NO_OPTION,
                                                    JOptionPane.WARNING_MESSAGE)
                                                    != JOptionPane.YES_OPTION) {
                                                okToSend = false;   // user has selected not to continue
                                                // Stops paging this device; since okToSend stays
                                                // false, every remaining device also starts no
                                                // worker and lowers the count at the else branch.
                                                break;
                                            }
                                        }
                                        else {
                                            GDPPageData gpd = device.getGDPDeviceData().getPage(pageToSend, false);
                                            // A source page that can't be loaded stops the whole
                                            // loop, after removing this and the remaining devices
                                            // from the count.
                                            if (gpd == null) {
                                                JOptionPane.showMessageDialog(frame, "Unable to load page data.", "Unable to Send", JOptionPane.ERROR_MESSAGE);
                                                numWorkers -= nkDevs.length - i;
                                                return;
                                            }
                                            SelectedPage selPage = new SelectedPage(pageToSend, gpd, device.getGDPDeviceData().getPageNames()[pageToSend]);
                                            selectedPageList.add(selPage);
                                        }
                                    }
                                }

                                // With no pages ticked (or all pastes skipped), selectedPages
                                // stays null and no worker starts for this device.
                                if (selectedPageList.size() > 0) {
                                    selectedPages = selectedPageList.toArray(new SelectedPage[0]);
                                }
                            }					

                            if (okToSend && selectedPages != null && selectedPages.length > 0) {
                                // The worker is started before the label update; progress and
                                // errors then arrive through the percent listener and done().
                                SendDataWorker worker = new SendDataWorker(nkDevs[i].device, selectedPages);
                                worker.execute();
                                deviceLabel.setText(" Sending to "+device.getGDPDeviceInfo().getName());
                            }
                            else {
                                // Keeps numWorkers equal to the number of workers actually
                                // running, so the last done() still hides the dialog.
                                numWorkers--;   // no worker for this device
                            }
                        }
                    }
                }
            }
        }
    };
}
