package com.tallarix.nk.globallabels;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

/**
 * Holds the destination, source, resource type and resource class label tables, which share row
 * indices. They are saved as one comma separated line per non-empty row, and edits mark the data
 * dirty except while loading.
 */
public class GlobalLabelsDataFile implements GlobalLabelsData {

    private Set<ChangeListener> resListeners = new HashSet<ChangeListener>();
    private Set<ChangeListener> destListeners = new HashSet<ChangeListener>();
    private Set<ChangeListener> srcListeners = new HashSet<ChangeListener>();

    private LabelEditorTableModel srcModel, destModel;
    private LabelEditorTableModel resClassModel, resTypeModel;

    /**
     * <code>currentFile</code> indicates the current file that the data is from.
     */
    private File currentFile;

    /**
     * <code>isModified</code> indicates whether the data in the file is modified
     * or not.
     */
    private boolean isModified;

    /**
     * True only during readFile, so the resets and bulk cell writes neither mark the data dirty
     * nor fire a notification per cell.
     */
    private boolean loading = false;

    /**
     * <code>srcListener</code> marks the data dirty and notifies the source
     * listeners when the source table changes outside of loading.
     */
    private TableModelListener srcListener = new TableModelListener() {

        @Override
        public void tableChanged(TableModelEvent e) {
            if(loading == false) {
                setDirty(true);
                notifySourceListeners();
            }
        }
    };

    /**
     * <code>destListener</code> marks the data dirty and notifies the destination
     * listeners when the destination table changes outside of loading.
     */
    private TableModelListener destListener = new TableModelListener() {

        @Override
        public void tableChanged(TableModelEvent e) {
            if(loading == false) {
                setDirty(true);
                notifyDestListeners();
            }
        }
    };

    /**
     * <code>resListener</code> is a listener on the resource class and type table
     * models, any change to them indicates a change to the resource labels.
     */
    private TableModelListener resListener = new TableModelListener() {

        @Override
        public void tableChanged(TableModelEvent e) {
            if (loading == false) {
                setDirty(true);
                notifyResListeners();
            }
        }
    };

    /**
     * <code>notifySourceListeners</code> does just that.
     */
    protected void notifySourceListeners() {
        ChangeEvent ev = new ChangeEvent(this);
        Iterator<ChangeListener> iter = srcListeners.iterator();
        while (iter.hasNext()) {
            iter.next().stateChanged(ev);
        }
    }

    /**
     * <code>notifyResListeners</code> notifies the resource label listeners.
     */
    protected void notifyResListeners() {
        ChangeEvent ev = new ChangeEvent(this);
        Iterator<ChangeListener> iter = resListeners.iterator();
        while (iter.hasNext()) {
            iter.next().stateChanged(ev);
        }
    }

    /**
     * <code>notifyDestListeners</code> does just that.
     */
    protected void notifyDestListeners() {
        ChangeEvent ev = new ChangeEvent(this);
        Iterator<ChangeListener> iter = destListeners.iterator();
        while (iter.hasNext()) {
            iter.next().stateChanged(ev);
        }
    }

    public GlobalLabelsDataFile() {
        this.srcModel = new LabelEditorTableModel();
        this.destModel = new LabelEditorTableModel();
        // The resource models are built differently from source and destination, so their row
        // counts are checked separately in saveFile and in the getters.
        this.resClassModel = new LabelEditorTableModel(256, 1, 0);
        this.resTypeModel = new LabelEditorTableModel(256, 1, 0);

        this.srcModel.addTableModelListener(srcListener);
        this.destModel.addTableModelListener(destListener);
        this.resClassModel.addTableModelListener(resListener);
        // One listener serves both resource models, so a change to either notifies the same
        // resource label listeners.
        this.resTypeModel.addTableModelListener(resListener);
    }

    public String[] getDestLabels() {
        return destModel.getLabels();
    }

    public String[] getSourceLabels() {
        return srcModel.getLabels();
    }

    public String[] getResourceTypes() {
        return resTypeModel.getLabels();
    }

    public String[] getResourceClasses() {
        return resClassModel.getLabels();
    }

    public LabelEditorTableModel getSourceModel() {
        return srcModel;
    }

    public LabelEditorTableModel getDestModel() {
        return destModel;
    }

    public LabelEditorTableModel getResourceTypeModel() {
        return resTypeModel;
    }

    public LabelEditorTableModel getResourceClassModel() {
        return resClassModel;
    }

    public void addSourceChangeListener(ChangeListener l) {
        srcListeners.add(l);
    }

    public void removeSourceChangeListener(ChangeListener l) {
        srcListeners.remove(l);
    }

    public void addResourceLabelListener(ChangeListener l) {
        resListeners.add(l);
    }

    public void removeResourceLabelListener(ChangeListener l) {
        resListeners.remove(l);
    }

    public void addDestChangeListener(ChangeListener l) {
        destListeners.add(l);
    }

    public void removeDestChangeListener(ChangeListener l) {
        destListeners.remove(l);
    }

    /**
     * <code>readFile</code> loads the labels from a comma separated file, one
     * numbered row per line.
     *
     * @param newFile the file to read
     * @param setFileLocation whether the file becomes the current file
     * @throws FileNotFoundException
     * @throws IOException
     */
    public void readFile(File newFile, boolean setFileLocation) throws FileNotFoundException, IOException {

        // Set before the tables are reset, so reset events are ignored as well. The finally block
        // clears it even if parsing fails.
        this.loading = true;

        // we are loading new data .. we must be clean
        setDirty(false);

        if (setFileLocation) {
            // The current file is replaced before reading, so it changes even if the read then
            // throws.
            this.currentFile = newFile;
        }

        FileInputStream fis = null;
        BufferedReader in = null;
        String data;

        try {
            // The file is opened before any table is cleared, so a missing file throws and leaves
            // the existing labels untouched.
            fis = new FileInputStream(newFile);
            in = new BufferedReader(new InputStreamReader(fis));

            // clear out the current data model
            destModel.reset();
            srcModel.reset();
            resTypeModel.reset();
            resClassModel.reset();

            while ((data = in.readLine()) != null) {
                // Line format: number, two destination columns, two source columns, resource type,
                // resource class. split drops trailing empty fields, so "5,A,,,,," has length 2
                // and the missing fields become "".
                String[] stringArray = data.split(",");

                // Rows in the file are 1-based: "1,..." fills row 0. An empty or non-numeric first
                // field throws NumberFormatException, leaving the tables partly loaded.
                int row = Integer.parseInt(stringArray[0])-1;

                String text;

                if (stringArray.length > 1) { text = stringArray[1]; }
                else { text = ""; }

                destModel.setValueAt(text, row, 1);

                if (stringArray.length > 2) { text = stringArray[2]; }
                else { text = ""; }
                destModel.setValueAt(text, row, 2);

                if (stringArray.length > 3){ text = stringArray[3]; }
                else { text = ""; }
                srcModel.setValueAt(text, row, 1);

                if (stringArray.length > 4){ text = stringArray[4]; }
                else { text = ""; }
                srcModel.setValueAt(text, row, 2);

                if (stringArray.length > 5) { text = stringArray[5]; }
                else { text = ""; }
                resTypeModel.setValueAt(text, row, 1);

                if (stringArray.length > 6) { text = stringArray[6]; }
                else { text = ""; }
                resClassModel.setValueAt(text, row, 1);
            }
        } finally {
            // Closing the reader also closes the underlying file stream.
            this.loading = false;
            if (in != null) {
                in.close();
            }
        }

        // any labels in the text file will be replaced in the
        // device upon loading ... keep current.
        notifySourceListeners();
        notifyDestListeners();
        notifyResListeners();
    }

    /**
     * <code>saveFile</code> writes every non-empty row as a comma separated line.
     *
     * @param selFile the file to write, or null to use the current file
     * @param setFileLocation whether the file becomes the current file
     * @throws IOException
     */
    public boolean saveFile(File selFile, boolean setFileLocation) throws IOException {
        // selFile is replaced by the current file only when setFileLocation is true and selFile is
        // null.
        if (setFileLocation) {
            if (selFile == null) {
                selFile = this.currentFile;
            }
            else {
                this.currentFile = selFile;
            }
        }

        BufferedWriter out = null;

        try {
            // FileOutputStream truncates an existing file before the rows are written.
            out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(selFile)));

            String[] str = new String[6];
            int index;
            index = 0;
            // The destination table's row count drives the loop. Resource rows beyond their own
            // model's size are written as "".
            int rowCount = this.destModel.getRowCount();

            for (int i = 0; i < rowCount; i++) {
                str[0] = (String)destModel.getValueAt(i, 1);
                str[1] = (String)destModel.getValueAt(i, 2);
                str[2] = (String)srcModel.getValueAt(i, 1);
                str[3] = (String)srcModel.getValueAt(i, 2);

                // Also take into account if the resource type is set
                if (i < resTypeModel.getRowCount()) {
                    str[4] = (String)resTypeModel.getValueAt(i, 1);
                }
                else { str[4] = ""; }

                // Also take into account if the resource class is set
                if (i < resClassModel.getRowCount()) {
                    str[5] = (String)resClassModel.getValueAt(i, 1);
                }
                else { str[5] = ""; }

                // Rows whose six fields are all empty are not written. The index is i + 1,
                // matching the - 1 applied in readFile, so row 0 is written as "1,".
                if (str[0].length() != 0 || str[1].length() != 0 || str[2].length() != 0 || str[3].length() != 0
                        || str[4].length() != 0 || str[5].length() != 0) {
                    index = i + 1;
                    out.write(index + ",");
                    out.write(str[0] + ",");
                    out.write(str[1] + ",");
                    out.write(str[2] + ",");
                    out.write(str[3] + ",");
                    out.write(str[4] + ",");
                    out.write(str[5]);
                    out.newLine();
                }
            }


            // Reached only after every row has been written. A failed write leaves the data dirty.
            if (isDirty()) {
                setDirty(false);
            }

            // Failure is reported by an exception, never by a false return.
            return true;
        } finally {
            if (out != null) {
                // The finally block flushes and closes the writer whether or not writing
                // succeeded.
                out.flush();
                out.close();
            }
        }
    }

    /**
     * <code>isDirty</code> indicates whether the current table has valied, unsaved
     * labels.
     *
     * @return
     */
    public boolean isDirty() {
        return isModified;
    }

    public void setDirty(boolean dirty) {
        this.isModified = dirty;
    }

    public File getCurrentFile() {
        return currentFile;
    }

    public String getSrcLabel(int num) {

        // A num beyond the row count returns null. Only column 1 is returned.
        if(this.srcModel == null || num >= this.srcModel.getRowCount()) { return null; }

        Object obj = this.srcModel.getValueAt(num, 1);
        return obj == null ? null : obj.toString();
    }

    public String getDestLabel(int num) {

        if(this.destModel == null || num >= this.destModel.getRowCount()) { return null; }

        Object obj = this.destModel.getValueAt(num, 1);
        return obj == null ? null : obj.toString();
    }

    public String getResourceType(int num) {

        if(this.resTypeModel == null || num >= this.resTypeModel.getRowCount()) { return null; }

        Object obj = this.resTypeModel.getValueAt(num, 1);
        return obj == null ? null : obj.toString();
    }

    public String getResourceClass(int num) {

        if(this.resClassModel == null || num >= this.resClassModel.getRowCount()) { return null; }

        Object obj = this.resClassModel.getValueAt(num, 1);
        return obj == null ? null : obj.toString();
    }

    public void setSrcLabel(int value, String label) {
        // Null labels and out-of-range rows are ignored silently. An accepted write fires the
        // table listener, which marks the data dirty.
        if (value < 0 || label == null || this.srcModel == null || value >= srcModel.getRowCount()) { return; }
        this.srcModel.setValueAt(label, value, 1);
    }

    public void setDestLabel(int value, String label) {
        if (value < 0 || label == null || this.destModel == null || value >= destModel.getRowCount()) { return; }
        this.destModel.setValueAt(label, value, 1);
    }

}
