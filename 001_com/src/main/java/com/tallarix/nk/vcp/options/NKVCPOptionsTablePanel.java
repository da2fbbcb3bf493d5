/*
 * Shows one table row per settings entry held by an NKVCPModel. The user can edit each row's flags
 * and counts in place, and four icon button columns let them edit labels, load or save a `.nks`
 * settings file, or copy a row's labels into the global labels. The inner IPSTableModel reads and
 * writes every cell straight through nkvcpModel.getSettings(row), so the table keeps no copy of
 * its own. The button actions work on the table's currently selected row rather than on a row
 * argument, and the load and save dialogs share the saveFolder field.
 */
package com.tallarix.nk.vcp.options;

import com.melnenix.ipscomms.IPSCommsRegistry;
import com.tallarix.common.lnf.UIUtils;
import com.tallarix.nk.globallabels.GlobalLabelsData;
import com.tallarix.nk.globallabels.GlobalLabelsProvider;
import com.tallarix.nk.swingutils.table.SelectingJTable;
import com.tallarix.phoenix.gdpdatasupport.ExampleFileFilter;
import com.tallarix.phoenix.gdpdatasupport.SavedObjectXML;
import com.tallarix.swingbean.table.AbstractButtonColumn;
import com.talia.modules.nkseries.vcp.NKVCPSettingsSingle;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableModel;

/**
 * A table component to configure each IPS specific settings. 
 */
public class NKVCPOptionsTablePanel extends JPanel
{
    /**
     * The SelectingJTable built in initComponents. The constructor, the button columns and every
     * action read it, so it must exist before any of them run.
     */
    private JTable   table;
    /**
     * Holds the IPSTableModel instance. The actions reach the same object again by casting
     * table.getModel().
     */
    private TableModel model;
    private NKVCPModel nkvcpModel;
    /**
     * Last folder approved in a load or save dialog; it is null until the first approval. While it
     * is null, new File(null, name) gives a bare relative name, and the chooser keeps its default
     * directory.
     */
    private File saveFolder;
    
	/**
	 * initComponents must run first because each ButtonColumn takes the table. The ButtonColumn
	 * objects are not kept in fields. setTableDisplay runs last, once the table and its columns
	 * exist.
	 */
	public NKVCPOptionsTablePanel(NKVCPModel model)
	{
	    super();
	    this.nkvcpModel = model;
	    initComponents();
	    
        new ButtonColumn(table, IPSTableModel.C_LBL,  "",
                         new ImageIcon(NKVCPOptionsTablePanel.class.getResource("images/lbls.gif")));
        new ButtonColumn(table, IPSTableModel.C_LOAD, "",
                         new ImageIcon(NKVCPOptionsTablePanel.class.getResource("images/openFile.png")));
        new ButtonColumn(table, IPSTableModel.C_SAVE, "",
                         new ImageIcon(NKVCPOptionsTablePanel.class.getResource("images/save.png")));
        new ButtonColumn(table, IPSTableModel.C_PUSH, "",
                         new ImageIcon(NKVCPOptionsTablePanel.class.getResource("images/push.png")));
        
        setTableDisplay();
	}
	
	/**
	 * Builds the model and table and puts the table in a scroll pane. The table header is added
	 * separately at the top of the panel.
	 */
	private void initComponents()
	{
	    setLayout(new BorderLayout());
        model = new IPSTableModel();
        table = new SelectingJTable(model);
        JScrollPane jsp = new JScrollPane(table);
        // Width follows the table's own preferred width, but the height is fixed at 280 pixels, so
        // longer lists scroll.
        jsp.setPreferredSize(new Dimension(table.getPreferredSize().width, 280));
        add(jsp, BorderLayout.CENTER);
        add(table.getTableHeader(), BorderLayout.NORTH);
        
        UIUtils.formatInsetJPanel(jsp);
	}
	
	/**
	 * Stops any cell edit in progress so the typed value goes through setValueAt into the row's
	 * settings. The boolean returned by stopCellEditing is ignored.
	 */
	protected void commit()
	{
	    TableCellEditor editor = table.getCellEditor();
	    if (editor != null)
	        editor.stopCellEditing();
	}
	
	/**
	 * Opens the label editor for the selected row's settings. Unlike the other actions, it does
	 * not check for a selection first. The dialog from JOptionPane.createDialog is modal, so
	 * setVisible blocks until it closes; then it is disposed and the table is repainted to show
	 * any edits.
	 */
	protected void doEditLabels()
	{
	    NKVCPSettingsForConfig settings = nkvcpModel.getSettings(table.getSelectedRow());
	    JOptionPane jop = new JOptionPane(new EditLabelsContainerPanel(settings),
	                                      JOptionPane.PLAIN_MESSAGE);
	    JDialog d = jop.createDialog(JOptionPane.getFrameForComponent(this),
	                                 "Edit Labels: " + table.getValueAt(table.getSelectedRow(), IPSTableModel.C_SERIAL));
	    d.setVisible(true);
	    d.dispose();
	    
	    table.validate();
	    table.repaint();
	}

	/**
	 * Copies the selected row's custom labels into the shared global labels after three checks: a
	 * row is selected, it holds custom settings, and the user confirms the overwrite.
	 */
	protected void pushToGlobalLabels()
	{
	    if (table.getSelectedRow() < 0)
	    {
	        JOptionPane.showMessageDialog(
	                JOptionPane.getFrameForComponent(this),
	                "Please select an IPS first.",
	                "Notice",
	                JOptionPane.WARNING_MESSAGE);
	        return;
	    }
	    NKVCPSettingsForConfig settings = nkvcpModel.getSettings(table.getSelectedRow());
	    // Rows that are not marked custom have no labels of their own to copy, so they are refused
	    // with a notice.
	    if (!settings.isCustomSettings())
	    {
	        JOptionPane.showMessageDialog(
	                JOptionPane.getFrameForComponent(this),
	                "No customized labels to copy.",
	                "Notice",
	                JOptionPane.WARNING_MESSAGE);
	        return;
	    }
	    
	    int chosenOption = JOptionPane.showConfirmDialog(JOptionPane.getFrameForComponent(this),
	            "This will overwrite your current set of Global Labels with the labels saved in this switchboard configuration file.\n" +
        		"Would you like to continue?", "Overwrite Global Labels",
	            JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
	    if (chosenOption != JOptionPane.YES_OPTION)
	        return;
	    
        // If the provider or its data is missing, the method returns silently, even though the
        // user has already confirmed.
        GlobalLabelsProvider provider = GlobalLabelsProvider.instance();
        if (provider == null)
            return;
        GlobalLabelsData data = provider.getGlobalLabelsData();
        if (data == null)
            return;
        
        int numElements, i;
        String label;
        NKVCPLabelSettings labelSettings;
        // Each label entry maps a list index to a global number from getValueForIndex. For
        // example, input index 0 with value 5 and label "CAM1" becomes data.setSrcLabel(5,
        // "CAM1"). An entry with value -1 or a null label is skipped, so the global label already
        // at that number stays unchanged.
        labelSettings = settings.getInputs();
        if (labelSettings != null)
        {
            numElements = labelSettings.getSize();
            for (i = 0; i < numElements; i++)
            {
                int value = labelSettings.getValueForIndex(i);
                if (value >= 0)
                {
                    label = labelSettings.getLabelForIndex(i);
                    if (label == null) continue;
                    data.setSrcLabel(value, label);
                }
            }
        }
        // Outputs go through the same rule but are written with setDestLabel instead of
        // setSrcLabel.
        labelSettings = settings.getOutputs();
        if (labelSettings != null)
        {
            numElements = labelSettings.getSize();
            for (i = 0; i < numElements; i++)
            {
                int value = labelSettings.getValueForIndex(i);
                if (value >= 0)
                {
                    label = labelSettings.getLabelForIndex(i);
                    if (label == null) continue;
                    data.setDestLabel(value, label);
                }
            }
        }
	}
	
    /**
     * Lets the user pick a `.nks` file and decodes it into the selected row's settings, then marks
     * the row as custom. A selection is required because the serial number names the default file
     * and the loaded data goes into that row.
     */
    protected void doLoadFile()
    {
        if (table.getSelectedRow() < 0)
        {
            JOptionPane.showMessageDialog(
                    JOptionPane.getFrameForComponent(this),
                    "Please select an IPS first.",
                    "Notice",
                    JOptionPane.WARNING_MESSAGE);
            return;
        }
        NKVCPSettingsForConfig settings = nkvcpModel.getSettings(table.getSelectedRow());

        JFileChooser fc = new JFileChooser();
        ExampleFileFilter filter = new ExampleFileFilter();
        filter.addExtension("nks");
        filter.setDescription("NK Switchboard Layout Files");
        fc.setFileFilter(filter);

        if(saveFolder != null)
            fc.setCurrentDirectory(saveFolder);
        // Proposes "<serial>.nks" in the last folder. For example, serial "A12" gives "A12.nks".
        fc.setSelectedFile(new File(saveFolder,
                           table.getValueAt(table.getSelectedRow(), IPSTableModel.C_SERIAL)+".nks"));
        fc.setDialogTitle("Load: " + table.getValueAt(table.getSelectedRow(), IPSTableModel.C_SERIAL));
        int returnVal = fc.showOpenDialog(this);

        if (returnVal == JFileChooser.APPROVE_OPTION)
        {
            File file = fc.getSelectedFile();
            // Remembering the parent folder makes the next load or save dialog open in the same
            // place.
            saveFolder = file.getParentFile();
            file = fc.getSelectedFile();
            
            try
            {
                // The stream is passed through SavedObjectXML.checked together with
                // NKVCPSettingsSingle and NKVCPLabelSettings before XMLDecoder reads it. The first
                // object read is cast to NKVCPSettingsSingle.
                XMLDecoder settingsDecoder = new XMLDecoder(SavedObjectXML.checked(new FileInputStream(file), NKVCPSettingsSingle.class, NKVCPLabelSettings.class));
                NKVCPSettingsSingle loadedSettings = (NKVCPSettingsSingle)settingsDecoder.readObject();
                settingsDecoder.close();
                settings = nkvcpModel.getSettings(table.getSelectedRow());
                // Copies the loaded values into the row's existing settings object instead of
                // replacing it, so the model keeps the same instance. The row is then flagged
                // custom, and its table row is redrawn.
                settings.copyNoCommit(loadedSettings);
                settings.setCustomSettings(true);
                
                ((IPSTableModel)table.getModel()).fireTableRowsUpdated(table.getSelectedRow(), table.getSelectedRow());
            }
            catch (IOException ex)
            {
                // Only IOException is caught here; any other exception from decoding or the cast
                // leaves this method.
                ex.printStackTrace();
            }
        }
    }

    /**
     * Rebuilds the selected row's settings from the connected device. It is reached when the
     * Custom checkbox is cleared in setValueAt. A row that is already custom needs the user's
     * confirmation first.
     */
    protected void doRefresh()
    {
        if (table.getSelectedRow() < 0)
        {
            JOptionPane.showMessageDialog(
                    JOptionPane.getFrameForComponent(this),
                    "Please select an IPS first.",
                    "Notice",
                    JOptionPane.WARNING_MESSAGE);
            return;
        }

        // When reached from setValueAt during a Custom edit, stopping the editor can call
        // setValueAt again. The model's inSetValue flag turns that nested call away.
        TableCellEditor editor = table.getCellEditor();
        if (editor != null)
            editor.stopCellEditing();
        
        NKVCPSettingsForConfig setting = nkvcpModel.getSettings(table.getSelectedRow());
        
        if (setting.isCustomSettings())
        {
            int chosenOption = JOptionPane.showConfirmDialog(JOptionPane.getFrameForComponent(this),
                "This will overwrite your previous configuration for this IPS.\n" +
                "Would you like to continue?", "Overwrite",
                JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
            // If the user declines, the settings stay as they were, so the Custom cell still reads
            // true when the row is redrawn.
            if (JOptionPane.YES_OPTION != chosenOption)
                return;
        }

        // Looks up the device in IPSCommsRegistry by the row's serial number and hands it to
        // clearCachedSettings. A null result is treated as failure and shown as a warning. The row
        // is redrawn either way.
        if (nkvcpModel.clearCachedSettings(IPSCommsRegistry.getInstance()
                .findIPS(nkvcpModel.getSettings(table.getSelectedRow()).getSerialNum())) == null)
        {
           JOptionPane.showMessageDialog(JOptionPane.getFrameForComponent(this),
                   "Unable to automatically generate NK Switchboard configuration.\n" +
                           "Please verify that your devices are connected\n" +
                           "and that you are running the most recent version of DashBoard.",
                           "No Valid Devices Found",JOptionPane.WARNING_MESSAGE);
        }
        ((IPSTableModel)table.getModel()).fireTableRowsUpdated(table.getSelectedRow(), table.getSelectedRow());
    }

    /**
     * Writes the selected row's settings to a `.nks` file. A pending cell edit is stopped first so
     * its value reaches the settings before they are encoded.
     */
    protected void doSaveFile()
    {
        if (table.getSelectedRow() < 0)
        {
            JOptionPane.showMessageDialog(
                    JOptionPane.getFrameForComponent(this),
                    "Please select an IPS first.",
                    "Notice",
                    JOptionPane.WARNING_MESSAGE);
            return;
        }

        TableCellEditor editor = table.getCellEditor();
        if (editor != null)
            editor.stopCellEditing();
        
        JFileChooser fc = new JFileChooser();
        ExampleFileFilter filter = new ExampleFileFilter();
        filter.addExtension("nks");
        filter.setDescription("NK Switchboard Layout Files");
        fc.setFileFilter(filter);

        if(saveFolder != null)
            fc.setCurrentDirectory(saveFolder);
        fc.setDialogTitle("Save: " + table.getValueAt(table.getSelectedRow(), IPSTableModel.C_SERIAL));
        
        String newPath;
        fc.setSelectedFile(new File(saveFolder,
            table.getValueAt(table.getSelectedRow(), IPSTableModel.C_SERIAL)+".nks"));
        File file;
        // Repeats the save dialog until the user cancels, which returns without writing. It ends
        // with a name that does not exist yet or one whose overwrite the user confirmed. Answering
        // No to the overwrite reopens the dialog.
        while (true)
        {
            // Display the file chooser. This method blocks until the user has chosen the Ok or
            // Cancel button.
            int chosenOption = fc.showSaveDialog(this);
    
            if (JFileChooser.APPROVE_OPTION != chosenOption)
                return;
            // The user chose Ok. Store the folder location.
            file = fc.getSelectedFile();
            // The folder is remembered as soon as the dialog is approved, even if the user then
            // declines the overwrite.
            saveFolder = file.getParentFile();
            newPath  = fc.getSelectedFile().getPath();
    
            // Protect the user from accidentally erasing a previous file.
            if (!newPath.endsWith(".nks"))
                newPath += ".nks";
            file = new File(newPath);
            if (!file.exists())
                break;
            int rslt = JOptionPane.showConfirmDialog(
                this,
                "Overwrite " + file.getName() + "?",
                "Replace File",
                JOptionPane.YES_NO_OPTION);
    
            if (JOptionPane.YES_OPTION == rslt)
                break;
        }
        NKVCPSettingsForConfig settings  = nkvcpModel.getSettings(table.getSelectedRow());
        // The settings are committed before their source object is taken for encoding.
        settings.commit();
        NKVCPSettingsSingle singleSettings = settings.getSource();
        try
        {
            // XMLEncoder writes the settings as XML that doLoadFile reads back with XMLDecoder.
            // Only FileNotFoundException is caught.
            XMLEncoder enc = new XMLEncoder(new FileOutputStream(file));
            enc.writeObject(singleSettings);
            enc.close();
        }
        catch (FileNotFoundException ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Header renderer that builds a new panel holding a label for each call. The Name and Serial
     * headers are left aligned, the rest are centred, and the FlowLayout has zero gaps so the text
     * sits flush.
     */
    private class HeaderTableCellRenderer extends DefaultTableCellRenderer
    {
        public Component getTableCellRendererComponent(JTable table,
                                                       Object value,
                                                       boolean isSelected,
                                                       boolean hasFocus,
                                                       int row,
                                                       int column)
        {
            JPanel cell = new JPanel();
            // The value is the column's header text, which comes from getColumnName.
            JLabel label = new JLabel(value.toString());
            int alignment;
            if (column == IPSTableModel.C_NAME || column == IPSTableModel.C_SERIAL)
                alignment = FlowLayout.LEFT;
            else
                alignment = FlowLayout.CENTER;
            cell.setLayout(new FlowLayout(alignment, 0, 0));
            cell.add(label);
            return cell;
        }
    }

    /**
     * Set in setTableDisplay for the Serial column only. Its colours are applied after the
     * superclass call, so they replace the selection colours the superclass picked. The serial
     * cell therefore keeps button background and black text whether or not the row is selected.
     */
    private class CustomTableCellRenderer extends DefaultTableCellRenderer
    {
        public Component getTableCellRendererComponent(JTable table,
                                                       Object value,
                                                       boolean isSelected,
                                                       boolean hasFocus,
                                                       int row,
                                                       int column)
        {
            Component cell = super.getTableCellRendererComponent(table,
                                                         value,
                                                         isSelected,
                                                         hasFocus,
                                                         row,
                                                         column);
            cell.setBackground(UIManager.getColor("Button.background"));
            cell.setForeground(Color.BLACK);
            return cell;
        }
    }

    /**
     * One instance per button column. A click is routed by the column this instance was built for,
     * not by the row or column arguments.
     */
    private class ButtonColumn extends AbstractButtonColumn
    {
        private static final long serialVersionUID = 7329836736737650077L;

        public ButtonColumn(JTable table,
                            int col,
                            String colName,
                            Icon icon)
        {
            super(table, col, colName, icon);
        }

        /**
         * The row argument is not passed on; each action reads table.getSelectedRow() itself.
         */
        public void buttonPressed(JTable table, int row, int col)
        {
            switch (getColumn())
            {
            case IPSTableModel.C_LBL:
                doEditLabels();
                break;
            case IPSTableModel.C_SAVE:
                doSaveFile();
                break;
            case IPSTableModel.C_LOAD:
                doLoadFile();
                break;
            case IPSTableModel.C_PUSH:
                pushToGlobalLabels();
                break;
            default:
                break;
            }
        }
    }

    /**
     * Empty marker type that getColumnClass reports for the four button columns. getValueAt
     * returns null for those columns, so no cell value ever has this type.
     */
    private class LabelButton
    {
    }

    /**
     * Sets the row height to a checkbox's preferred height so the Boolean cells fit. It also
     * installs a header renderer on every column and gives each column a preferred width.
     */
    private void setTableDisplay()
    {
        table.setRowHeight(new JCheckBox().getPreferredSize().height);
        // Align column headers
        for (int i = 0; i < table.getColumnModel().getColumnCount(); i++)
        {
            table.getColumnModel().getColumn(i).setHeaderRenderer(
                                new HeaderTableCellRenderer());
        }
        table.getColumnModel().getColumn(IPSTableModel.C_SERIAL).setPreferredWidth(70);
        table.getColumnModel().getColumn(IPSTableModel.C_NAME).setPreferredWidth(100);
        table.getColumnModel().getColumn(IPSTableModel.C_OUT).setPreferredWidth(60);
        table.getColumnModel().getColumn(IPSTableModel.C_IN).setPreferredWidth(60);
        table.getColumnModel().getColumn(IPSTableModel.C_LEV).setPreferredWidth(50);
        table.getColumnModel().getColumn(IPSTableModel.C_ADDR).setPreferredWidth(50);
        table.getColumnModel().getColumn(IPSTableModel.C_MC).setPreferredWidth(40);
        table.getColumnModel().getColumn(IPSTableModel.C_PROT).setPreferredWidth(40);
        table.getColumnModel().getColumn(IPSTableModel.C_VIRT).setPreferredWidth(40);
        table.getColumnModel().getColumn(IPSTableModel.C_CUSTOM).setPreferredWidth(40);
        table.getColumnModel().getColumn(IPSTableModel.C_SAVE).setPreferredWidth(30);
        table.getColumnModel().getColumn(IPSTableModel.C_LOAD).setPreferredWidth(30);
        table.getColumnModel().getColumn(IPSTableModel.C_LBL).setPreferredWidth(30);
        table.getColumnModel().getColumn(IPSTableModel.C_PUSH).setPreferredWidth(30);

        table.getColumnModel().getColumn(IPSTableModel.C_SERIAL).setCellRenderer(
                new CustomTableCellRenderer());
    }

    /**
     * Exposes the NKVCPModel settings as 14 columns. The C_ constants are the column indexes 0 to
     * 13, and N_COL must equal their count because it sizes columnNames and so sets
     * getColumnCount.
     */
    private class IPSTableModel extends AbstractTableModel
    {
        public static final int N_COL = 14;
        public static final int C_CUSTOM = 0;
        public static final int C_SERIAL = 1;
        public static final int C_NAME   = 2;
        public static final int C_OUT    = 3;
        public static final int C_IN     = 4;
        public static final int C_LEV    = 5;
        public static final int C_ADDR   = 6;
        public static final int C_PROT   = 7;
        public static final int C_MC     = 8;
        public static final int C_VIRT   = 9;
        public static final int C_LBL    = 10;
        public static final int C_LOAD   = 11;
        public static final int C_SAVE   = 12;
        public static final int C_PUSH   = 13;
        
        private String columnNames[] = null;

        public IPSTableModel()
        {
            columnNames = new String[N_COL];
            columnNames[C_CUSTOM] = "Custom";
            columnNames[C_SERIAL] = "Serial";
            columnNames[C_NAME]   = "Name";
            columnNames[C_OUT]    = "#Outs";
            columnNames[C_IN]     = "#Ins";
            columnNames[C_LEV]    = "#Levs";
            columnNames[C_ADDR]   = "Addr";
            columnNames[C_PROT]   = "Prot";
            columnNames[C_MC]     = "M/C";
            columnNames[C_VIRT]   = "Virt";
            columnNames[C_LBL]    = "Labels";
            columnNames[C_LOAD]   = "Load";
            columnNames[C_SAVE]   = "Save";
            columnNames[C_PUSH]   = "Push";
        }

        /**
         * Reads the count live from nkvcpModel. A change in the number of settings shows only
         * after a table event is fired.
         */
        public int getRowCount()
        {
            return nkvcpModel.getNumSettings();
        }

        public int getColumnCount()
        {
            return columnNames.length;
        }

        /**
         * Each call fetches the row's settings afresh. The four button columns fall to the default
         * case and return null.
         */
        public Object getValueAt(int rowIndex, int columnIndex)
        {
            NKVCPSettingsForConfig setting = nkvcpModel.getSettings(rowIndex);
            switch (columnIndex)
            {
            case IPSTableModel.C_CUSTOM:
                return setting.isCustomSettings();
            case IPSTableModel.C_SERIAL:
                return setting.getSerialNum();
            case IPSTableModel.C_NAME:
                return setting.getName();
            case IPSTableModel.C_OUT:
                return setting.getNumOuts();
            case IPSTableModel.C_IN:
                return setting.getNumIns();
            case IPSTableModel.C_LEV:
                return setting.getNumLevels();
            case IPSTableModel.C_ADDR:
                return setting.getNkAddress();
            case IPSTableModel.C_PROT:
                return setting.getProtectEnabled();
            case IPSTableModel.C_MC:
                return setting.getMcEnabled();
            case IPSTableModel.C_VIRT:
                return setting.getVirtualEnabled();
            default:
                return null;
            }
        }
        
        /**
         * Guards against a nested setValueAt call while one is still running, such as the one
         * doRefresh can cause by stopping the cell editor.
         */
        private boolean inSetValue = false;
        /**
         * Checking Custom sets the flag directly, but clearing it calls doRefresh, which may
         * prompt the user and rebuild the row. The other casts assume the editor returns the type
         * given by getColumnClass, Integer for the counts and address and Boolean for the flags.
         * The flag is reset only after the row update is fired.
         */
        public void setValueAt(Object aValue, int rowIndex, int columnIndex)
        {
            if (inSetValue)
                return;
            inSetValue = true;
            NKVCPSettingsForConfig setting = nkvcpModel.getSettings(rowIndex);
            switch (columnIndex)
            {
            case IPSTableModel.C_CUSTOM:
                if (Boolean.TRUE.equals(aValue))
                {
                    setting.setCustomSettings(true);
                }
                else
                {
                    doRefresh();
                }
                break;
            case IPSTableModel.C_SERIAL:
                setting.setSerialNum((String)aValue);
                break;
            case IPSTableModel.C_NAME:
                setting.setName((String)aValue);
                break;
            case IPSTableModel.C_OUT:
                setting.setNumOuts((Integer)aValue);
                break;
            case IPSTableModel.C_IN:
                setting.setNumIns((Integer)aValue);
                break;
            case IPSTableModel.C_LEV:
                setting.setNumLevels((Integer)aValue);
                break;
            case IPSTableModel.C_ADDR:
                setting.setNkAddress((Integer)aValue);
                break;
            case IPSTableModel.C_PROT:
                setting.setProtectEnabled((Boolean)aValue);
                break;
            case IPSTableModel.C_MC:
                setting.setMcEnabled((Boolean)aValue);
                break;
            case IPSTableModel.C_VIRT:
                setting.setVirtualEnabled((Boolean)aValue);
                break;
            default:
                break;
            }
            fireTableRowsUpdated(table.getSelectedRow(), table.getSelectedRow());
            inSetValue = false;
        }

        /**
         * An index past the end of the names array gets an empty string instead of an exception.
         */
        public String getColumnName(int columnIndex)
        {
            if (columnIndex < columnNames.length)
                return columnNames[columnIndex];
            else
                return "";
        }

        /**
         * The Boolean columns get checkbox rendering and editing, and Integer columns get numeric
         * handling. The button columns report LabelButton.
         */
        public Class<?> getColumnClass(int columnIndex)
        {
            switch (columnIndex)
            {
                case IPSTableModel.C_SERIAL:
                case IPSTableModel.C_NAME:
                    return String.class;
                case IPSTableModel.C_OUT:
                case IPSTableModel.C_IN:
                case IPSTableModel.C_LEV:
                case IPSTableModel.C_ADDR:
                    return Integer.class;
                case IPSTableModel.C_PROT:
                case IPSTableModel.C_MC:
                case IPSTableModel.C_VIRT:
                case IPSTableModel.C_CUSTOM:
                    return Boolean.class;
                case IPSTableModel.C_LOAD:
                case IPSTableModel.C_SAVE:
                case IPSTableModel.C_LBL:
                case IPSTableModel.C_PUSH:
                    return LabelButton.class;
                default:
                    return Object.class;
            }
        }

        /**
         * Only Serial and Name are read-only. Every other column is editable, including the four
         * button columns.
         */
        public boolean isCellEditable(int rowIndex, int columnIndex)
        {
            nkvcpModel.getSettings(rowIndex);
            if (columnIndex == IPSTableModel.C_SERIAL ||
                columnIndex == IPSTableModel.C_NAME)
                return false;
            return true;
        }
    }

}
