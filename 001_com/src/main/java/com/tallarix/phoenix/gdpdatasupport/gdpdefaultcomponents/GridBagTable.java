package com.tallarix.phoenix.gdpdatasupport.gdpdefaultcomponents;

import com.tallarix.phoenix.gdpdatasupport.editor.GDPDataEditor;
import com.tallarix.phoenix.gdpdatasupport.gdpdataelements.GDPResizeableTable;
import com.tallarix.phoenix.gdpdatasupport.gdpdataelements.GDPTable;
import com.tallarix.tbusprotocols.DebugLog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * This class provides GridBag layout in a table instance. 
 */
public class GridBagTable extends GDPDefaultComponent {
  
  private GDPTable table; //the GDPTable being displayed
  private JComponent[][] componentArray;
  private JPanel[] rowNumPanels;
  private int oldNumRows;
  private int numRows;

  private static final RenderingHints AALIAS = new RenderingHints(RenderingHints.KEY_ANTIALIASING,
    RenderingHints.VALUE_ANTIALIAS_ON);
  private Color headingBlue = new Color(51,0,204);
  
  private boolean splitColumn = false;
  private Color bgColor = new Color(0,0,0,100);
  private Color fgColor = Color.WHITE;
  
  private SpinnerNumberModel resizeModel; //only if table is resizeable
  
  
  /** 
   * Constructs new form GridBagTable
   * @param table GDP table which contains the dataElement to be displayed.
   * @param topComp the editor containing this component
   */
  public GridBagTable(GDPTable table, GDPDataEditor topComp) {
    super(table,topComp);
    init();
    myInitComponents();
  }

  /** 
   * Constructs an instance of GridBagTable
   * @param table GDP table which contains the dataElement to be displayed.
   * @param splitColumns if true splits the table into two tables, each with their own set of 
   * column headings.
   * @param topComp the editor containing this component
   */
  public GridBagTable(GDPTable table, GDPDataEditor topComp, boolean splitColumns) {
    super(table,topComp);
    // Must be set before the first build, which chooses the layout.
    splitColumn = splitColumns;
    init();
    myInitComponents();
    }
  
  
  private void init(){
    table = (GDPTable)data;
    setLayout(new GridBagLayout());
  }
  
  
  /**
   * Stores the new row count in the table, then rebuilds and lays out this grid again.
   */
  private void spinnerModelChanged(ChangeEvent evt){
    DebugLog.addMessage("numRows changed, value = " +resizeModel.getNumber().intValue());
    ((GDPResizeableTable)data).setNumRows(resizeModel.getNumber().intValue());
    myInitComponents();
    doLayout();
    validate();
    Container parent = this;
    // Climbs at most 10 ancestors and revalidates the first JPanel, so the enclosing layout picks
    // up the new size.
    for (int i=0;i<10;i++){
      //Step up through the parents until a JPanel is found
      parent = parent.getParent();
      if (parent instanceof JPanel){
        ((JPanel)parent).revalidate();
        break;
      }
    }
  }


   private void myInitComponents() {
       int startY = 0;
        Font boldItalicFont = new Font("Arial", Font.BOLD | Font.ITALIC, 12);
        Font boldFont = new Font("Arial", Font.BOLD, 12);
        int numCols = table.getNumColumns();
        // In the unsplit layout headings are added only on the first build, so a rebuild after
        // resizing does not add a second heading row.
        boolean firstBuild = componentArray == null;

        if (componentArray == null){
          componentArray = new JComponent[table.getNumRows()][numCols];
          rowNumPanels = new JPanel[table.getNumRows()];
        }else{
          // The arrays only grow; after shrinking, the extra capacity is kept and later growth
          // within it needs no copy.
          if (table.getNumRows()>componentArray.length){
            JComponent[][] oldVals = componentArray;
            componentArray = new JComponent[table.getNumRows()][numCols];
            for (int i=0;i<oldVals.length;i++){
              for (int j=0;j<numCols;j++){
                componentArray[i][j] = oldVals[i][j];
              }
            }
            JPanel[] oldPanels = rowNumPanels;
            rowNumPanels = new JPanel[table.getNumRows()];
            System.arraycopy(oldPanels, 0, rowNumPanels, 0, oldPanels.length);
          }
          // When rows were removed, detach the panels of the dropped rows and clear their cells.
          if (table.getNumRows()<numRows){
            for (int i=table.getNumRows();i<numRows;i++){
              for (int j=0;j<numCols;j++){
                // A cell's parent is the panel wrapping it; removing that panel takes the cell out
                // of the grid.
                if ((componentArray[i][j]!=null)&&(componentArray[i][j].getParent()instanceof JPanel)){
                  remove((JPanel)componentArray[i][j].getParent());
                }
                //rows added again hold new elements
                componentArray[i][j] = null;
                // The row-number panel is removed but kept in the array, so a re-added row reuses
                // it with the right number.
                if (rowNumPanels[i]!=null){
                   remove(rowNumPanels[i]);
                }
              }
            }
          }
        }

        // oldNumRows is 0 on the first build, so every cell gets a panel then; later rebuilds add
        // cell panels only for rows beyond the previous count.
        oldNumRows = numRows;
        numRows = table.getNumRows();

        //component lists will contain one component for each cell in the table
        GridBagConstraints gridBagConstraints = new GridBagConstraints();

        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.insets = new Insets(1,1,1,1);
        gridBagConstraints.ipadx = 10;
        gridBagConstraints.ipady = 4;

        //Set the Headings & Populate
        numCols = (splitColumn)?2:(numCols+1);
        if (table instanceof GDPResizeableTable){
          // The spinner is created once, so rebuilds started by its own listener do not add
          // another.
          if (resizeModel==null){
            GDPResizeableTable resizeTable = (GDPResizeableTable)table;
            // A gridwidth of 0 is GridBagConstraints.REMAINDER, so the spinner panel spans the
            // whole first row; startY then moves headings and rows down by one.
            gridBagConstraints.gridwidth = 0;
            JPanel resizeDetailsPanel = new JPanel();
            resizeDetailsPanel.setOpaque(false);
            resizeDetailsPanel.add(new JLabel("Number of Rows: "));
            JSpinner resizeSpinner = new JSpinner();
            // Starts at the current row count; the spinner offers values from 1 to getMaxRows in
            // steps of 1.
            resizeModel = new SpinnerNumberModel(resizeTable.getNumRows(),1,
              resizeTable.getMaxRows(),1);
            resizeSpinner.setModel(resizeModel);
            resizeModel.addChangeListener(new ChangeListener(){
              public void stateChanged(ChangeEvent evt) {
                spinnerModelChanged(evt);
              }
            });
            resizeDetailsPanel.add(resizeSpinner);
            add(resizeDetailsPanel,gridBagConstraints);
          }
          gridBagConstraints.gridwidth = 1;
          startY = 1;
        }

        if (splitColumn && (!(table instanceof GDPResizeableTable))){
          for (int i=0;i<2;i++){

            for (int j=0;j<numCols;j++){
              JPanel valuePanel = new GradientPanel();
              JLabel headingLabel = new JLabel(table.getColumnDisplayName(j));
              headingLabel.setFont(boldItalicFont);
              headingLabel.setForeground(Color.WHITE);
              valuePanel.add(headingLabel);
              gridBagConstraints.gridx = (i*2)+j;
              gridBagConstraints.gridy = startY;
              if ((i==1)&&(j==0)){
                // A wider left inset separates the second half from the first.
                gridBagConstraints.insets = new Insets(1,4,1,1);
              }else{
                gridBagConstraints.insets = new Insets(1,1,1,1);
              }
              add(valuePanel, gridBagConstraints);
            }

            //Populate
            int splitNumRows = (numRows/2) + (numRows%2);//should round up
            for (int j =0; j<splitNumRows;j++){
              //the second half has one row fewer when numRows is odd
              if ((i*splitNumRows)+j >= numRows){
                break;
              }
              for (int k=0;k<numCols;k++) {

                //create a subPanel for each column in the row
                JPanel valuePanel = new JPanel();
                valuePanel.setBackground(new Color(124,124,118));

                JLabel label;

                //populate each List
                if (k==0) {
                  //Show the row number
                  label = new JLabel(Integer.toString((i*splitNumRows)+j+1));
                  label.setFont(boldFont);
                  label.setForeground(fgColor);
                  label.setHorizontalTextPosition(SwingConstants.RIGHT);
                  valuePanel.add(label);
                } else {
                  if (componentArray[(i*splitNumRows)+j][k-1] == null){
                    componentArray[(i*splitNumRows)+j][k-1] = table.getElement((i*splitNumRows)+j,k-1).getDefaultComponent(topComp);
                  }
                  valuePanel.setLayout(new BorderLayout());
                  valuePanel.add(componentArray[(i*splitNumRows)+j][k-1], BorderLayout.CENTER);
                }
                gridBagConstraints.gridx = (i*2)+k;
                // Grid row startY holds the headings, so data rows begin one row below.
                gridBagConstraints.gridy = j+1+startY;
                if ((i==1)&&(k==0)){
                  gridBagConstraints.insets = new Insets(1,4,1,1);
                }else{
                  gridBagConstraints.insets = new Insets(1,1,1,1);
                }
                add(valuePanel, gridBagConstraints);

              }

            }
          }
        } else {

          //a rebuild keeps the headings in place
          for (int j=0;firstBuild && j<numCols;j++){
            JPanel valuePanel = new GradientPanel();
            JLabel headingLabel = new JLabel(table.getColumnDisplayName(j));
            headingLabel.setFont(boldItalicFont);
            headingLabel.setForeground(Color.WHITE);
            valuePanel.add(headingLabel);
            gridBagConstraints.gridx = j;
            gridBagConstraints.gridy = startY;
            gridBagConstraints.insets = new Insets(1,1,1,1);
            add(valuePanel, gridBagConstraints);
          }

          //Populate
          gridBagConstraints.insets = new Insets(1,1,1,1);
          for (int i =0; i<numRows;i++){

            for (int j=0;j<numCols;j++) {

              //create a subPanel for each column in the row
              JPanel valuePanel = new JPanel();
              valuePanel.setBackground(new Color(124,124,118));
              gridBagConstraints.gridx = j;
              gridBagConstraints.gridy = i+1+startY;

              //populate
              if (j==0) {
                  // Row-number panels are cached and added again on every rebuild; adding a
                  // component already in this container moves it to the new constraints.
                  if (rowNumPanels[i]==null){
                  JLabel label;
                  //Show the row number
                  label = new JLabel(Integer.toString(i+1));
                  label.setFont(boldFont);
                  label.setForeground(fgColor);
                  label.setHorizontalTextPosition(SwingConstants.RIGHT);
                  valuePanel.add(label);
                  rowNumPanels[i] = valuePanel;
                }else{
                  valuePanel = rowNumPanels[i];
                }
                add(valuePanel, gridBagConstraints);

              } else {
                // Each cell's component is created once and reused across rebuilds.
                if (componentArray[i][j-1] == null){
                  componentArray[i][j-1] = table.getElement(i,j-1).getDefaultComponent(topComp);
                }
                //only rows added since the last rebuild need new cell panels
                if (i>=oldNumRows){
                  valuePanel.setLayout(new BorderLayout());
                  valuePanel.add(componentArray[i][j-1], BorderLayout.CENTER);
                  add(valuePanel, gridBagConstraints);
                }
              }
            }
          }
        }
      }

    private class TranslucentPanel extends JPanel {
      protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D)g;
        g2.setColor(bgColor);
        g2.fillRect(0,0,getSize().width,getSize().height);
      }

      /**
       * Returning false makes Swing paint what lies behind first, so the fill with bgColor, alpha
       * 100 of 255, lets it show through.
       */
      public boolean isOpaque(){
        return false;
      }

    }
    private class GradientPanel extends JPanel {
      protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D)g;
        Color c1 = new Color(153,204,255);
        Color c2 = new Color(0,51,204);
        
        // Vertical gradient from c1 at the top to c2 at the bottom, sized to the current height on
        // every paint.
        g2.setPaint(new GradientPaint(0,0,c1, 0,this.getSize().height,c2));
        g2.fillRect(0,0,getSize().width,getSize().height);
      }

    }
    
    /** Returns whether the table is currently split over two columns. <p>
     */
    public boolean isSplitColumn() {
      return splitColumn;
    }
    
    /** Sets whether to split the table into two, over two columns.<p>
     * If so, each column will have its own full set of headings.
     * @param splitColumn sets true to split the table over two columns, false not to.
     */
    public void setSplitColumn(boolean splitColumn) {
      // Takes effect only on a later rebuild; the current layout is left unchanged.
      this.splitColumn = splitColumn;
    }
    
    
    /**
     * Drops all children and cached cells when leaving the hierarchy; the next build recreates the
     * arrays as a first build.
     */
    public void removeNotify(){
      super.removeNotify();
      DebugLog.addMessage("GridBag Table Remove Notify");
      removeAll();
      componentArray = null;
      rowNumPanels = null;
    }
  
  private void initComponents() {
    setLayout(new GridBagLayout());
  }

}
