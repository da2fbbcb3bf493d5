/*
 * Builds a grid of Swing components that shows a GDPTable: a heading row of gradient panels, then
 * one row per table row, made of a row number panel followed by each element's default component.
 * The constructors call init to take the table from the inherited data field, then call
 * myInitComponents to fill the grid. When the table is a GDPResizeableTable, a spinner above the
 * grid sets its row count, and each change goes through spinnerModelChanged, which writes the
 * count back and calls myInitComponents again. That rebuild is incremental: componentArray,
 * rowNumPanels, numRows and oldNumRows carry state between calls, so only rows past the previous
 * count are added and rows past the new count are removed.
 */
package com.tallarix.phoenix.gdpdatasupport.gdpdefaultcomponents;

import com.tallarix.phoenix.gdpdatasupport.editor.BluePanel;
import com.tallarix.phoenix.gdpdatasupport.editor.GDPDataEditor;
import com.tallarix.phoenix.gdpdatasupport.gdpdataelements.GDPResizeableTable;
import com.tallarix.phoenix.gdpdatasupport.gdpdataelements.GDPTable;
import com.tallarix.tbusprotocols.DebugLog;

import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 *
 *  This panel accepts a GDPTable and outputs a tabular representation of the table data
 *
 */
public class ResizableGridTable extends GDPDefaultComponent{

    private final static RenderingHints AALIAS = new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    
    
    private Color headingBlue = new Color(0x33, 0x00, 0xcc);
    private SpinnerNumberModel resizeModel;
    private GDPTable table;
    /**
     * Holds one component per table cell, indexed [row][column]; it is only replaced by a larger
     * array, so after a shrink it keeps the largest row count seen and its trailing entries are
     * null.
     */
    private javax.swing.JComponent componentArray[][];
    /**
     * Holds the row number panel of each row; panels of removed rows are detached but kept, so the
     * same panel is added again when the row comes back.
     */
    private JComponent rowNumPanels[];
    /**
     * numRows is the row count the grid currently shows and oldNumRows is the count before the
     * latest rebuild; the build loop adds only rows at index oldNumRows or higher.
     */
    private int oldNumRows, numRows;
    private Color bgColor = new Color(0, 0, 0, 100);
    private Color fgColor = Color.WHITE;
    private boolean splitColumn = false;

    public ResizableGridTable(GDPTable table, GDPDataEditor topComp) {
        super(table, topComp);
        init();
        myInitComponents();
    }

    public ResizableGridTable(GDPTable table, GDPDataEditor topComp, boolean splitColumns) {
        super(table, topComp);
        // Must be set before myInitComponents, because it chooses between the split layout and the
        // normal layout.
        this.splitColumn = splitColumns;
        init();
        myInitComponents();
        
        
    }

    private void init() {
        DebugLog.addMessage("ResizableGrid Table created");
        // data is set by the superclass constructor, so this cast only works after super(...) has
        // run.
        table = (GDPTable) data;
    }

    private void spinnerModelChanged(ChangeEvent evt) {
        DebugLog.addMessage("numRows changed, value = " + resizeModel.getNumber().intValue());
        ((GDPResizeableTable) data).setNumRows(resizeModel.getNumber().intValue());
        // myInitComponents rebuilds incrementally from the new row count, then doLayout and
        // validate lay out the grid at its new size.
        myInitComponents();
        doLayout();
        this.validate();
        Container parent = this;
        // Walks up at most ten ancestors to the nearest JPanel and revalidates it, so the
        // container around this grid also makes room for added or removed rows.
        for (int i = 0; i < 10; i++) {
            parent = parent.getParent();
            if (parent instanceof JPanel) {
                ((JPanel) parent).revalidate();
                break;
            }
        }
    }

    private void myInitComponents() {
        Font boldItalicFont = new Font("Arial", Font.BOLD | Font.ITALIC, 12);
        Font boldFont = new Font("Arial", Font.BOLD, 12);
        int rows;
        int cols;
        int numCols = table.getNumColumns();
        // Taken before componentArray is assigned below, so the headings are added only on the
        // first call.
        boolean firstBuild = componentArray == null;
        if(componentArray == null){
            componentArray = new JComponent[table.getNumRows()][numCols];
            rowNumPanels = new JComponent[table.getNumRows()];
        }else{
            //avoid repopulating every time table size changes, just add the new values
            //we can probably safely assume that all old elements will have
            //been populated correctly

            if(table.getNumRows()> componentArray.length){
                // Grow case: copies the existing cell components into a larger array so cells
                // already built and added are reused; the new slots stay null and are filled
                // below.
                JComponent[][] newComponents = new JComponent[table.getNumRows()][numCols];
                for (int i = 0; i < componentArray.length; i++) {
                    for (int j = 0; j < numCols; j++) {
                        newComponents[i][j] = componentArray[i][j];
                    }
                }
                componentArray = newComponents;
                
                JComponent[] newRowNumPanels = new JComponent[table.getNumRows()];
                System.arraycopy(rowNumPanels, 0, newRowNumPanels, 0, rowNumPanels.length);
                rowNumPanels = newRowNumPanels;
            }
            // Shrink case, e.g. from 5 rows to 3: rows 3 and 4 have their cells and row number
            // panels removed from this container, and their cells are nulled so the table's
            // elements are fetched again if the rows come back.
            if(table.getNumRows()<numRows){
                for (int i = table.getNumRows(); i < numRows; i++) {
                    for (int j = 0; j < numCols; j++) {
                        if(componentArray[i][j]!= null && componentArray[i][j].getParent() instanceof JPanel){
                            remove(componentArray[i][j]);
                        }
                        // rows added again hold new elements
                        componentArray[i][j] = null;
                        if(rowNumPanels[i]!=null){
                            remove(rowNumPanels[i]);
                        }
                      
                    }
                }
            }
        }
        oldNumRows = numRows;
        numRows = table.getNumRows();
        // From here numCols is the grid width: two in split mode, otherwise the table's columns
        // plus a leading row number column, e.g. 3 table columns give 4 grid columns.
        numCols = splitColumn?2:numCols+1;

        // The resizeModel check means the row count control is built and added only once, on the
        // first build.
        if (table instanceof GDPResizeableTable && resizeModel == null) {
            GDPResizeableTable resizeTable = (GDPResizeableTable) table;
            JPanel resizeDetailsPanel = new JPanel();
            resizeDetailsPanel.setOpaque(false);

            JLabel numRowsLabel = new JLabel("Number of Rows: ");
            resizeDetailsPanel.add(numRowsLabel);
            JSpinner resizeSpinner = new JSpinner();
            // The spinner starts at the table's row count and runs from 0 to the table's maximum
            // in steps of 1.
            resizeModel = new SpinnerNumberModel(resizeTable.getNumRows(), 0, resizeTable.getMaxRows(), 1);
            resizeSpinner.setModel(resizeModel);
            resizeModel.addChangeListener(new ChangeListener() {

                @Override
                public void stateChanged(ChangeEvent evt) {
                    spinnerModelChanged(evt);

                }
            });
            resizeDetailsPanel.add(resizeSpinner);
            // first row of the grid: the row count, then empty cells
            add(resizeDetailsPanel);
            // Fills the rest of the first grid row with empty labels so the headings start on a
            // row of their own.
            for (int i = 1; i < numCols; i++) {
                add(new JLabel());
            }
        }



        //create components



        if (splitColumn && !(table instanceof GDPResizeableTable)) {
            // Rows per half, rounded up: 5 rows give 3, so the left half shows rows 1 to 3 and the
            // right half shows rows 4 and 5.
            int numSplitRows = numRows/2+numRows%2;
            // One extra grid row holds the headings, and the 4 columns hold two number and value
            // pairs.
            setLayout(new ResizableGridLayout(numSplitRows + 1, 4, 2, 2));

            rows = numRows / 2;
            cols = numCols;

            // cols is 2 here, so the first two column headings are added once for each half.
            for (int j = 0; j < 2; j++) {
                for (int i = 0; i < cols; i++) {

                    JPanel headingPanel = new GradientPanel();
                    JLabel columnLabel = new JLabel(table.getColumnDisplayName(i));
                    columnLabel.setFont(boldItalicFont);
                    columnLabel.setForeground(Color.WHITE);
                    headingPanel.add(columnLabel);
                    add(headingPanel);

                }
            }
            

            for (int i = 0; i < numSplitRows; i++) {
                
                for (int j = 0; j < 2; j++) {
                    // with an odd row count the second half is one row short
                    if (j * numSplitRows + i >= numRows) {
                        break;
                    }
                    JComponent valuePanel = new JPanel();
                    valuePanel.setBackground(new Color(124, 124, 118));
                    
                    // Line i of half j is table row j * numSplitRows + i, shown one-based; e.g.
                    // j=1, i=0 with 3 rows per half shows 4.
                    JLabel num = new JLabel(Integer.toString(j * numSplitRows + i + 1));
                    num.setFont(boldFont);
                    num.setForeground(fgColor);
                    num.setHorizontalTextPosition(JLabel.RIGHT);
                    valuePanel.add(num);
                    add(valuePanel);


                    // Split mode shows only column 0 of each table row.
                    if (componentArray[j * numSplitRows + i][0] == null) {
                        componentArray[j * numSplitRows + i][0] = table.getElement(j * numSplitRows + i, 0).getDefaultComponent(topComp);
                    }
                    valuePanel = componentArray[j * numSplitRows + i][0];
                    
                    add(valuePanel);


                }

            }
            // Split mode ends here and never reaches the normal grid below.
            return;
        }


        setLayout(new ResizableGridLayout(0, numCols, 2, 2));

        rows = numRows;
        cols = numCols;


        

        // a rebuild keeps the headings in place
        for (int i = 0; firstBuild && i < cols; i++) {

            JPanel headingPanel = new GradientPanel();
            JLabel columnLabel = new JLabel(table.getColumnDisplayName(i));
            columnLabel.setFont(boldItalicFont);
            columnLabel.setForeground(Color.WHITE);
            headingPanel.add(columnLabel);
            add(headingPanel);

        }

        // Rows below oldNumRows are already in the container and are skipped with continue; e.g.
        // growing from 3 rows to 5 adds only rows 3 and 4, each as a number panel followed by its
        // cells.
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                JComponent valuePanel = new JPanel();
                valuePanel.setBackground(new Color(124, 124, 118));
                if (j == 0) {
                    // A row shown for the first time gets a new number panel, while a row coming
                    // back after a shrink reuses its kept panel.
                    if (rowNumPanels[i] == null) {
                        JLabel num = new JLabel(Integer.toString(i + 1));
                        num.setFont(boldFont);
                        num.setForeground(fgColor);
                        num.setHorizontalTextPosition(JLabel.RIGHT);
                        valuePanel.add(num);
                        rowNumPanels[i] = valuePanel;
                    } else if (i >= oldNumRows) {
                        valuePanel = rowNumPanels[i];
                    } else {
                        continue;
                    }
                } else {
                    if (componentArray[i][j - 1] == null) {
                        // Grid column j shows table column j - 1, because grid column 0 holds the
                        // row number.
                        componentArray[i][j - 1] = table.getElement(i, j - 1).getDefaultComponent(topComp);
                    }
                    if(i>=oldNumRows){
                        valuePanel = componentArray[i][j - 1];
                    }else{
                        continue;
                    }
                }

                add(valuePanel);
              
                
            }
        }
    }

      /**
       * Heading background, painted as a vertical gradient between the two BluePanel blues from
       * the top to the bottom of the panel's current size.
       */
      private class GradientPanel extends JPanel {
        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g;
            Color c1, c2;
            c1 = BluePanel.MELNENIX_BLUE_1;
            c2 = BluePanel.MELNENIX_BLUE_2;
            g2.setPaint(new GradientPaint(0, 0, c1, 0, getSize().height, c2));
            g2.fillRect(0, 0, getSize().width, getSize().height);
            g2.setRenderingHints(AALIAS);
        }
    }

    public boolean isSplitColumn() {
        return splitColumn;
    }

    public void setSplitColumn(boolean splitColumn) {
        this.splitColumn = splitColumn;
    }


@Override
public void removeNotify(){
    // Lets the superclass detach the component first, then logs the removal.
    super.removeNotify();
    DebugLog.addMessage("ResizableGrid Table Remove Notify");
}

}
