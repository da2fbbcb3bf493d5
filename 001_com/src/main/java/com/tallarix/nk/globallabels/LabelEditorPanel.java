/*
 * Builds a Swing panel that edits four label tables (destination labels, source labels, resource
 * types and signal classes), each backed by a LabelEditorTableModel and shown in a JXTable,
 * together with a find bar, a button preview panel and a modal Edit dialog for bulk changes.
 * Selecting or editing a cell in the source or destination table sends its text through
 * setPreviewText to every INKButtonPreview built from NKButtonFactory, tagged 0 for sources and 1
 * for destinations. Focus handlers record which of those two tables was used last in
 * selectedTable, and the Edit dialog reads it to preselect its table and row range. The dialog's
 * Copy, Paste and Fill buttons run Copier, Paster or Filler on the chosen model; Copy and Paste
 * share the panel's CopyBuffer, which keeps a copied range for later pastes. Row numbers in the
 * dialog are 1-based, and each runner subtracts one before touching the model.
 */
package com.tallarix.nk.globallabels;

import com.tallarix.common.lnf.UIUtils;
import com.tallarix.nk.swingutils.INKButtonPreview;
import com.tallarix.nk.swingutils.INKButtonPreviewFactory;
import com.tallarix.nk.swingutils.NKButtonFactory;
import com.tallarix.nk.swingutils.table.AutoSelectingPropertyChangeListener;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.EventObject;
import java.util.LinkedList;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;

import org.jdesktop.swingx.JXFindBar;
import org.jdesktop.swingx.JXTable;

/**
 * The constructor assigns the four models before initComponents runs, because initComponents
 * installs those fields into the tables.
 */
public class LabelEditorPanel extends javax.swing.JPanel
{
	
	/**
	 * Model behind jXTableDests; the Edit dialog's runners write to it when "Destination Labels"
	 * is chosen, and its row count is the default range end when nothing is selected.
	 */
	LabelEditorTableModel destTableModel;
	LabelEditorTableModel sourceTableModel;
	LabelEditorTableModel resTypeTableModel;
	LabelEditorTableModel resClassTableModel;
	
	/**
	 * Last Edit dialog used; doCopy, doPaste and doFill set it from the pressed button's top-level
	 * window, and jButtonEditActionPerformed sets it once the modal dialog has closed.
	 */
	EditDialog dialog;
	
	/**
	 * Values taken by the last Copy; null until the first copy, which is why a new Edit dialog
	 * starts with Paste disabled.
	 */
	CopyBuffer buffer;
	
	/**
	 * 0 when the destination table last gained focus, 1 when the source table did; it indexes the
	 * dialog's radio buttons and picks which table's selection seeds the range.
	 */
	int selectedTable=0;
	/**
	 * Filled once in initComponents from the preview factories that returned a non-null preview;
	 * setPreviewText pushes text to each entry.
	 */
	private Collection<INKButtonPreview> previewButtons=new LinkedList<INKButtonPreview>();
	
	/**
	 * Renderer for column 0 of every table, which centres the text and draws an etched border
	 * around it.
	 */
	private class CustomTableCellRenderer extends DefaultTableCellRenderer
	{
		public Component getTableCellRendererComponent( JTable table, 
														Object value,
														boolean isSelected, 
														boolean hasFocus, 
														int row,
														int column
													  )
		{
			// The default renderer returns itself, a JLabel, so the check normally passes; other
			// component types are returned unchanged.
			Component cell=super.getTableCellRendererComponent( table, value, isSelected, hasFocus, row, column );
			if ( cell instanceof JLabel )
			{
				( ( JLabel ) cell ).setHorizontalAlignment( SwingConstants.CENTER );
				( ( JLabel ) cell ).setBorder( BorderFactory.createEtchedBorder() );
			}
			return cell;
		}
	}
	
	/**
	 * Text-field editor for columns 1 and 2 that forwards the typed text to the preview panel; it
	 * is bound to one table so setPreviewText can tell sources from destinations.
	 */
	public class MyTableCellEditor extends AbstractCellEditor implements TableCellEditor 
	{
		JXTable table;
		
		/**
		 * Field initialisers run before this body, so textField already exists here; calling
		 * doPreview with its empty text clears the previews when the editor is built for a source
		 * or destination table and does nothing for the other two.
		 */
		MyTableCellEditor(JXTable table)
		{
			this.table=table;
			doPreview(textField.getText());
		}
		
		/**
		 * Subclassed so key strokes reach the field even when the table, not the editor, holds
		 * focus.
		 */
		final JTextField textField = new JTextField() 
		{
		    @Override
		    protected boolean processKeyBinding(final KeyStroke ks, 
		                                        final KeyEvent e, 
		                                        final int condition, 
		                                        final boolean pressed) 
	        {
		        // The preview is sent the field's text as it stands before this key binding is
		        // handled.
		        doPreview(getText());
		        // Only a focused field processes the key normally; otherwise the key would act on
		        // a component that is not yet ready to receive it.
		        if ( hasFocus() ) 
		        {
		            return super.processKeyBinding(ks, e, condition, pressed);
		        } 
		        else 
		        {
		            // take the focus first and replay the key once it has arrived
		            requestFocus();
			        SwingUtilities.invokeLater(
		            new Runnable() 
		            {
		                public void run() 
		                {
		                    processKeyBinding(ks, e, condition, pressed);
		                }
		            });
		            // Returning true marks the key as consumed, so the table does not handle it as
		            // well while the replay is pending.
		            return true;
		        }
		    }
		};
		
		private void doPreview(String text)
		{
			setPreviewText(text,table);
		}

		/**
		 * Loads the cell value into the shared field; the value is cast to String, so the edited
		 * columns must hold strings.
		 */
		public Component getTableCellEditorComponent(	JTable table, 
													    Object value,
														boolean isSelected, 
														int rowIndex,
														int vColIndex 
													)
		{
			textField.setText((String)value);
			// Focus is left on the table here, and the field's processKeyBinding takes it over on
			// the first key stroke.
			table.requestFocusInWindow();
		    return textField;
		}
		
		/**
		 * A shift-click never starts editing, so shift-clicks can extend the row selection
		 * instead.
		 */
		public boolean isCellEditable(EventObject evt)
	    {
	    	if ( evt instanceof MouseEvent )
	    	{
	    		if ( ( ( MouseEvent )evt ).isShiftDown() )
	    			return false;
	    	}
	    	return true;
	    }
	    
		/**
		 * The committed value is the field's current text, with no trimming or conversion.
		 */
		public Object getCellEditorValue() 
		{
			return textField.getText();
	    }
	}
	
	/**
	 * Listens to both the row and the column selection models of one table and previews the text
	 * of the anchor cell.
	 */
	public class SelectionListener implements ListSelectionListener
	{
		JXTable table;
		
		SelectionListener(JXTable table)
		{
			this.table=table;
		}

		public void valueChanged(ListSelectionEvent e)
		{
			// Anchor indices follow the cell the user last clicked or moved to, and they are view
			// indices, which getValueAt on the table also expects.
			int rowIndex=table.getSelectionModel().getAnchorSelectionIndex();
			int vColIndex=table.getColumnModel().getSelectionModel().getAnchorSelectionIndex();
			// Column 0 is skipped because it holds the row number column, and a row index of -1
			// means no selection.
			if ( vColIndex > 0 && rowIndex>=0 )
			{
				String text=(String)table.getValueAt(rowIndex,vColIndex);
				setPreviewText(text,table);
			}
        }
		
	}
	
	/**
	 * Sends text to every preview button, with 0 for the source table and 1 for the destination
	 * table; calls for the resource type or signal class tables are ignored.
	 */
	void setPreviewText(String text,JXTable table)
	{
		if ( table!=jXTableSources && table!=jXTableDests )
			return;
		for ( INKButtonPreview preview:previewButtons)
			preview.setDisplayText(text,table==jXTableSources?0:1);
	}

	/**
	 * Added to all four tables: the focused table becomes the find bar's target and gets the
	 * normal highlight colour, while the others dim their selection to light grey.
	 */
	public class TableFocusListener implements FocusListener
	{
		public void focusGained(FocusEvent e)
		{
			// The order here must match TABLE_NAMES index by index, because index i picks the
			// label shown above the find bar.
			JXTable tables[]=new JXTable[]{ jXTableSources, jXTableDests, jXTableResClasses, jXTableResTypes };
			for ( int i=0; i<tables.length; i++ )
			{
				JXTable table=tables[i];
				if ( table==e.getSource() )
				{
					jLabelFindTarget.setText(TABLE_NAMES[i]);
					jXFindBar1.setSearchable(table.getSearchable());
					table.setSelectionBackground(SystemColor.textHighlight);
				}
				else
				{
					table.setSelectionBackground(Color.LIGHT_GRAY);
				}
			}
		}

		public void focusLost(FocusEvent e)
		{
		}
		
	}
	
	/**
	 * Builds the panel with two default models for destinations and sources and two models built
	 * with the arguments (256,1,0) for resource types and signal classes.
	 */
	public LabelEditorPanel()
	{
		this
		(
		 new LabelEditorTableModel(),
		 new LabelEditorTableModel(),
		 new LabelEditorTableModel(256,1,0), 
		 new LabelEditorTableModel(256,1,0)
		);
	}
	
	/**
	 * Arguments are in the order source, destination, resource type, resource class, which differs
	 * from the order of the fields.
	 */
	public LabelEditorPanel( LabelEditorTableModel sourceTableModel, LabelEditorTableModel destTableModel, LabelEditorTableModel resTypeTableModel, LabelEditorTableModel resClassTableModel )
	{
		this.destTableModel=destTableModel;
		this.sourceTableModel=sourceTableModel;
		this.resTypeTableModel=resTypeTableModel;
		this.resClassTableModel=resClassTableModel;
		RowComparator rowComparator=new RowComparator();
		// initComponents must run before the loop below because it creates the tables; the loop
		// then overrides its setCellSelectionEnabled(true) so every table selects whole rows.
		initComponents();
		JXTable tables[]=new JXTable[]{ jXTableDests, jXTableSources, jXTableResTypes, jXTableResClasses };
		SelectionListener listener;
		// The same listener goes on both selection models so the preview updates whether the row
		// or the column anchor moves.
		jXTableDests.getSelectionModel().addListSelectionListener(listener=new SelectionListener(jXTableDests) );
        jXTableDests.getColumnModel().getSelectionModel().addListSelectionListener( listener );
		jXTableSources.getSelectionModel().addListSelectionListener(listener=new SelectionListener(jXTableSources) );
        jXTableSources.getColumnModel().getSelectionModel().addListSelectionListener( listener );
		// Every table is set up the same way; column 2 exists only in tables with more than two
		// columns, so each column-2 step is guarded.
		for ( JXTable table:tables )
		{
			table.getTableHeader().setReorderingAllowed(false);
			table.setCellSelectionEnabled(false);
			table.setRowSelectionAllowed(true);
			table.setColumnSelectionAllowed(false);
			table.getColumnModel().getColumn(0).setCellRenderer(new CustomTableCellRenderer());
			// editors that update the panel preview while typing
			table.getColumnModel().getColumn(1).setCellEditor(new MyTableCellEditor(table));
			if(table.getColumnCount()>2) {
				table.getColumnModel().getColumn(2).setCellEditor(new MyTableCellEditor(table));
			}
			// Prototype values size the columns: four characters for the number column, ten for
			// column 1 and forty for column 2.
			table.getColumnExt	(0).setPrototypeValue( "1000" );
			table.getColumnExt	(1).setPrototypeValue( "1234567890" );
			if(table.getColumnCount()>2) {
				table.getColumnExt	(2).setPrototypeValue( "1234567890223456789033345678904444567890");
			}
			// Sorting by the label columns uses RowComparator, which places blank cells last.
			table.getColumnExt	(1).setComparator( rowComparator );
			if(table.getColumnCount()>2) {
				table.getColumnExt	(2).setComparator( rowComparator );
			}
			// Adds the find-bar focus listener on top of the focus adapters that initComponents
			// attached to the source and destination tables.
			table.addFocusListener(new TableFocusListener());
		}
	}
	
	/**
	 * Modal bulk-edit dialog; the constructor builds the whole form and shows it, and because the
	 * dialog is application-modal it returns only after a button has closed it.
	 */
	class EditDialog extends JDialog
	{
		JPanel tablePanel;
		JPanel fillPanel;
		JPanel rangePanel;
		JPanel labelPanel;
		JPanel extPanel;
		JPanel blankPanel;
		JPanel buttonPanel;
		
		JRadioButton destRadioButton;
		JRadioButton sourceRadioButton;
		JTextField rangeStartTextfield;
		JTextField rangeEndTextfield;
		JTextField valueTextfield;
		
		JCheckBox blankCheckBox;
		JCheckBox autoIncrementCheckBox;
		
		JButton paste;
		
		JCheckBox labelCheckBox;
		JCheckBox descCheckBox;
		
		JSpinner extensionSpinner;
		
		public EditDialog()
		{
			// Owned by the window holding the panel, and application-modal, so setVisible(true) at
			// the end blocks until dispose.
			super
			( 
			 SwingUtilities.getWindowAncestor(LabelEditorPanel.this), "Edit", Dialog.ModalityType.APPLICATION_MODAL
			);
			// Each sub-panel is stacked vertically: table choice, range, fill options, buttons.
			setLayout(new BoxLayout(getContentPane(),BoxLayout.Y_AXIS));
			
			tablePanel=new JPanel();
			rangePanel=new JPanel();
			labelPanel=new JPanel();
			extPanel=new JPanel();
			fillPanel=new JPanel();
			blankPanel=new JPanel();
			buttonPanel=new JPanel();
			
			ButtonGroup tableButtonGroup=new ButtonGroup();
			destRadioButton=new JRadioButton("Destination Labels");
			sourceRadioButton=new JRadioButton("Source Labels");
			tablePanel.add(destRadioButton);
			tablePanel.add(sourceRadioButton);
			// The group is built from the panel's children in insertion order, so index 0 is the
			// destination button and index 1 the source button, matching selectedTable's values.
			tableButtonGroup.add((JRadioButton)tablePanel.getComponent(0));
			tableButtonGroup.add((JRadioButton)tablePanel.getComponent(1));
			
			((JRadioButton)tablePanel.getComponent(selectedTable)).setSelected(true);
			tablePanel.setBorder(BorderFactory.createTitledBorder("Table"));
			
			rangeStartTextfield=new JTextField(4);
			rangeEndTextfield=new JTextField(4);
			
			labelCheckBox=new JCheckBox("Label");
			descCheckBox=new JCheckBox("Description");
			
			int[] rows;
			int[] cols;
			
			// The range is seeded from the table that last gained focus.
			if(selectedTable==1)
			{
				rows = jXTableSources.getSelectedRows();
				cols = jXTableSources.getSelectedColumns();
			}
			else
			{
				rows = jXTableDests.getSelectedRows();
				cols = jXTableDests.getSelectedColumns();
			}
			
			// With a selection, the range spans the lowest to the highest selected model row,
			// shown 1-based; for example, view rows selected that map to model rows 7, 2 and 4
			// sort to 2, 4, 7 and give Start 3 and End 8.
			if(rows.length>0)
			{
				// the range is in model rows, whatever the table's sort order
				JXTable table=selectedTable==1 ? jXTableSources : jXTableDests;
				for(int x=0; x<rows.length; x++)
				{
					rows[x]=table.convertRowIndexToModel(rows[x]);
				}
				// Sorting is needed because converting a sorted view can put model rows out of
				// order.
				Arrays.sort(rows);
				int start=rows[0] + 1;
				int end=rows[rows.length - 1] + 1;
				rangeStartTextfield.setText(String.valueOf(start));
				rangeEndTextfield.setText(String.valueOf(end));
			}
			else
			{
				// Without a selection the range defaults to every row, using the destination
				// model's row count.
				rangeStartTextfield.setText("1");
				rangeEndTextfield.setText(String.valueOf(destTableModel.getRowCount()));
			}

			// Ticks Label for a selected column 1 and Description for a selected column 2; with
			// row selection only these are usually empty, leaving both boxes unticked.
			for(int x=0; x<cols.length; x++)
			{
				if(cols[x]==1)
				{
					labelCheckBox.setSelected(true);
				}
				if(cols[x]==2)
				{
					descCheckBox.setSelected(true);
				}
			}
			
			GroupLayout groupLayout=new GroupLayout(rangePanel);
			rangePanel.setLayout(groupLayout);
			groupLayout.setAutoCreateGaps(true);
			groupLayout.setAutoCreateContainerGaps(true);
			
			JLabel jLabelStart=new JLabel("Start");
			JLabel jLabelEnd=new JLabel("End");
			
			groupLayout.setHorizontalGroup(
			groupLayout.createSequentialGroup()
				.addComponent(jLabelStart)
				.addGroup
				( 
				 groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addComponent(rangeStartTextfield)
					.addComponent(labelCheckBox)
				)
					.addComponent(jLabelEnd)
					.addGroup
					( 
					 groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addComponent(rangeEndTextfield)
						.addComponent(descCheckBox)
					)
			);
			groupLayout.setVerticalGroup(
				groupLayout.createSequentialGroup()
					.addGroup
					( 
					 groupLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
						.addComponent(jLabelStart)
						.addComponent(rangeStartTextfield)
						.addComponent(jLabelEnd)
						.addComponent(rangeEndTextfield)
					)
					.addGroup
					( 
					 groupLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
						.addComponent(labelCheckBox)
						.addComponent(descCheckBox)
					)
			);
			rangePanel.setBorder(BorderFactory.createTitledBorder("Range"));            

			// Fill options: a base text, a Blank option that writes empty strings, and an
			// extension number appended to each row when Auto Increment is ticked.
			valueTextfield=new JTextField();
			blankCheckBox=new JCheckBox("Blank");
			autoIncrementCheckBox=new JCheckBox("Auto Increment");
			autoIncrementCheckBox.setSelected(true);
			extensionSpinner=new JSpinner();
			
			// Blank disables the text, Auto Increment and extension controls; clearing it
			// re-enables them, with the spinner enabled only while Auto Increment is ticked.
			blankCheckBox.addChangeListener
			(
			 new ChangeListener() 
			 {
			     public void stateChanged(ChangeEvent e) 
			     {
			    	 if(blankCheckBox.isSelected() )
			    	 {
				    	valueTextfield.setEnabled(false);
				    	autoIncrementCheckBox.setEnabled(false);
				    	extensionSpinner.setEnabled(false);
			    	 }
			    	 else
			    	 {
				     	valueTextfield.setEnabled(true);
				     	autoIncrementCheckBox.setEnabled(true);
				     	if(autoIncrementCheckBox.isSelected() )
				     	{
				     		extensionSpinner.setEnabled(true);
				     	}
				     	else
				     	{
				     		extensionSpinner.setEnabled(false);
				     	}
			    	 }
			     }
			 }
			);

			// Auto Increment toggles the spinner only while Blank is clear, so it cannot re-enable
			// the spinner under a blank fill.
			autoIncrementCheckBox.addChangeListener
			(
			 new ChangeListener() 
			 {
			     public void stateChanged(ChangeEvent e) 
			     {
			    	 if(blankCheckBox.isSelected() == false)
			    	 {
				    	 
				    	 if(autoIncrementCheckBox.isSelected() )
				     	 {
				     		extensionSpinner.setEnabled(true);
				     	 }
				     	 else
				     	 {
				     		extensionSpinner.setEnabled(false);
				     	 }
			    	 }
			     }
			 }
			);
			
			GroupLayout groupLayout2=new GroupLayout(fillPanel);
			fillPanel.setLayout(groupLayout2);
			groupLayout2.setAutoCreateGaps(true);
			groupLayout2.setAutoCreateContainerGaps(true);
			
			JLabel jLabelLabel=new JLabel("Label");
			JLabel jLabelExt=new JLabel("Ext");
			JLabel jLabelOr=new JLabel("Or");
			// The extension starts at 1, so an auto-incremented fill of "In" over three rows
			// yields In1, In2, In3.
			extensionSpinner.setValue(1);

			groupLayout2.setHorizontalGroup(
			groupLayout2.createSequentialGroup()
				.addGroup
				( 
				 groupLayout2.createParallelGroup(GroupLayout.Alignment.LEADING)				
				    .addComponent(jLabelLabel)
					.addComponent(valueTextfield)
					.addGroup
					( 
					 groupLayout2.createSequentialGroup()
					    .addComponent(jLabelOr)
					    .addComponent(blankCheckBox)
					)
				)
				.addGroup
				( 
				 groupLayout2.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addComponent(jLabelExt)
					.addComponent(extensionSpinner)
			    )
			    .addGroup
				( 
				 groupLayout2.createParallelGroup(GroupLayout.Alignment.LEADING)
				    .addComponent(autoIncrementCheckBox)
				)
			);
			
			groupLayout2.setVerticalGroup(
			groupLayout2.createSequentialGroup()
			    .addGroup
				( 
				 groupLayout2.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addComponent(jLabelLabel)
					.addComponent(jLabelExt)
				)
				.addGroup
				( 
				 groupLayout2.createParallelGroup(GroupLayout.Alignment.LEADING)				
					.addComponent(valueTextfield)
					.addComponent(extensionSpinner)
					.addComponent(autoIncrementCheckBox)
				)
			    .addGroup
				( 
			     groupLayout2.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(jLabelOr)
				    .addComponent(blankCheckBox)
				)
			);

			fillPanel.setBorder(BorderFactory.createTitledBorder("Fill with"));    
			((FlowLayout)buttonPanel.getLayout()).setAlignment(FlowLayout.TRAILING);
			JButton copy=new JButton("Copy");
			paste=new JButton("Paste");
			
			// Paste is available only once some Copy has stored a buffer, whether in this dialog
			// or an earlier one.
			if(buffer!=null)
			{
				paste.setEnabled(true);
			}
			else 
			{
				paste.setEnabled(false);
			}
			
			JButton fill=new JButton("Fill");
			JButton cancel=new JButton("Cancel");
			
			// Each action hides the dialog first, runs its work while the button still belongs to
			// the dialog so doCopy, doPaste or doFill can find it, then disposes it, which
			// releases the modal setVisible call.
			copy.addActionListener
		    (
			 new ActionListener() 
			 {
			     public void actionPerformed(ActionEvent e) 
			     {
			    	 setVisible(false);
			    	 doCopy(e);
			    	 dispose();
			     }
			 }
			);
			
			paste.addActionListener
		    (
			 new ActionListener() 
			 {
			     public void actionPerformed(ActionEvent e) 
			     {
			    	 setVisible(false);
			    	 doPaste(e);
			    	 dispose();
			     }
			 }
			);
			
			fill.addActionListener
		    (
			 new ActionListener() 
			 {
			     public void actionPerformed(ActionEvent e) 
			     {
			    	 setVisible(false);
			    	 doFill(e);
			    	 dispose();
			     }
			 }
			);
			
			cancel.addActionListener
		    (
			 new ActionListener() 
			 {
			     public void actionPerformed(ActionEvent e) 
			     {
			    	 setVisible(false);
			    	 dispose();
			     }
			 }
			);
			
			buttonPanel.add(copy);
			buttonPanel.add(paste);
			buttonPanel.add(fill);
			buttonPanel.add(cancel);
			
			getContentPane().add(tablePanel);
			getContentPane().add(rangePanel);
			getContentPane().add(fillPanel);
			getContentPane().add(buttonPanel);

			// Packing before positioning gives the dialog its final size before it is centred on
			// the panel's window.
			pack();
		    setLocationRelativeTo(getTopLevelAncestor());
		    fill.requestFocusInWindow();
			// Blocks here until one of the four buttons disposes the dialog.
			setVisible(true);
			
		}
	}
	
	
	/**
	 * The dialog is found from the pressed button's top-level window and then the copy runs
	 * synchronously on the event thread.
	 */
	void doCopy(ActionEvent e)
	{
		dialog=(EditDialog)(((JButton)e.getSource()).getTopLevelAncestor());
		new Copier(dialog).run();
	}
	
	void doPaste(ActionEvent e)
	{
		dialog=(EditDialog)(((JButton)e.getSource()).getTopLevelAncestor());
		new Paster(dialog).run();
	}
	
	void doFill(ActionEvent e)
	{
		dialog=(EditDialog)(((JButton)e.getSource()).getTopLevelAncestor());
		new Filler(dialog).run();
	}

	/**
	 * Ordered store of copied strings; addNext and getNext walk the same cursor, first down the
	 * label index then across columns, so values come back in the order they were added.
	 */
	class CopyBuffer
	{
		/**
		 * Sized numLabels by numCols; with both columns copied over rows A and B, the calls La,
		 * Da, Lb, Db fill [0][0], [1][0], [0][1], [1][1], and getNext returns them in that same
		 * order.
		 */
		public String[][] buffer;
		private int label;
		private int col;
		
		CopyBuffer(int numLabels,int numCols)
		{
			buffer= new String[numLabels][numCols];
			reset();
		}
		
		void reset()
		{
			label=0;
			col=0;
		}
		
		int getNumLabels()
		{
			return buffer.length;
		}
		
		int getNumCols()
		{
			return buffer[0].length;
		}
		
		/**
		 * Stores at the cursor and advances it, wrapping the label index to 0 and moving to the
		 * next column after the last label.
		 */
		void addNext(String val)
		{
			buffer[label][col]=val;
			if(label==buffer.length-1)
			{
				label=0;
				col++;
			}
			else
			{
				label++;
			}
		}
		
		/**
		 * Reads at the cursor and advances it exactly as addNext does; reset must be called first
		 * to start from the beginning.
		 */
		String getNext()
		{
			String val=buffer[label][col];
			if(label==buffer.length-1)
			{
				label=0;
				col++;
			}
			else
			{
				label++;
			}
			return val;
		}
	}
	
	/**
	 * Copies the chosen columns of the range into a new CopyBuffer, replacing any earlier one.
	 */
	class Copier implements Runnable
	{
		EditDialog dialog;
		
		Copier(EditDialog dialog)
		{
			this.dialog=dialog;
		}
		
		/**
		 * A start or end that does not parse as an integer aborts the copy, leaving the earlier
		 * buffer in place.
		 */
		public void run() 
		{
			int start=0;
			int end=0;
			try
			{
				start=Integer.parseInt(dialog.rangeStartTextfield.getText())-1;
				end=Integer.parseInt(dialog.rangeEndTextfield.getText())-1;
			}
			catch(Exception e)
			{
				e.printStackTrace();
				return;
			}
			
				
			int numCols=0;
			if(dialog.labelCheckBox.isSelected()==true)
			{
				numCols++;
			}
			if(dialog.descCheckBox.isSelected()==true)
			{
				numCols++;
			}
			
			// The buffer holds one slot per row per ticked column, so rows 1 to 4 with both boxes
			// ticked give 4 by 2 slots.
			buffer=new CopyBuffer(end-start+1,numCols);
				
			LabelEditorTableModel model;
			if(dialog.destRadioButton.isSelected()==true)
			{
				model = destTableModel;
			}
			else
			{
				model = sourceTableModel;
			}
			
		    // The do-while reads at least the start row, then rows up to end, calling toString on
		    // each value.
		    do
		    {

				if(dialog.labelCheckBox.isSelected()==true)
				{
					buffer.addNext(model.getValueAt(start,1).toString());
				}
				
				if(dialog.descCheckBox.isSelected()==true)
				{
					buffer.addNext(model.getValueAt(start,2).toString());
				}	
				
			} while(++start<=end);
		    
			// Enables Paste in the dialog that issued the copy.
			if(buffer!=null)
			{
				dialog.paste.setEnabled(true);
			}
		}
		
		
		
	}
	
	/**
	 * Writes the buffered values back into the chosen model, starting at the range start,
	 * consuming values in copy order for whichever columns are ticked now.
	 */
	class Paster implements Runnable
	{
		EditDialog dialog;
		
		Paster(EditDialog dialog)
		{
			this.dialog=dialog;
		}
		
		public void run() 
		{
			int start=0;
			int end=0;
			try
			{
				start=Integer.parseInt(dialog.rangeStartTextfield.getText())-1;
				end=Integer.parseInt(dialog.rangeEndTextfield.getText())-1;
			}
			catch(Exception e)
			{
				e.printStackTrace();
				return;
			}
			
			// Rewinds the cursor so every paste starts from the first copied value.
			buffer.reset();
			
			int numLabels=buffer.getNumLabels();
			int numCols=buffer.getNumCols();
			
			// The range is cut to the number of copied rows: Start 3, End 10 and a four-row buffer
			// give model rows 2 to 5.
			if (end>=start+numLabels)
			{
				end=start+numLabels-1;
			}
				
			LabelEditorTableModel model;
			if(dialog.destRadioButton.isSelected()==true)
			{
				model = destTableModel;
			}
			else
			{
				model = sourceTableModel;
			}
			
			// The end is then cut to the model's last row, so a paste near the bottom stops at the
			// table end.
			if(end>=model.getRowCount())
			{
				end=model.getRowCount()-1;
			}
			if( start>=model.getRowCount() )
			{
				//blow out when start is past the last row.
				return;
			}
			// An empty buffer leaves the model untouched.
			if(numLabels==0 || numCols==0)
			{
				return;
			}
			
		    for ( ; start<=end; start++) 
		    {
				if(dialog.labelCheckBox.isSelected()==true)
				{
					model.setValueAt(buffer.getNext(), start, 1);
				}
						
				if(dialog.descCheckBox.isSelected()==true)
				{
					model.setValueAt(buffer.getNext(), start, 2);
				}
			}
		}

	}

	/**
	 * Writes one fixed or incrementing text into the ticked columns of each row in the range.
	 */
	class Filler implements Runnable
	{
		EditDialog dialog;
		
		Filler(EditDialog dialog)
		{
			this.dialog=dialog;
		}
		
		public void run() 
		{
			int start=0;
			int end=0;
			int ext=0;
			
			try
			{
				start=Integer.parseInt(dialog.rangeStartTextfield.getText())-1;
				end=Integer.parseInt(dialog.rangeEndTextfield.getText())-1;
				// The spinner value is parsed from its string form, so a non-integer value aborts
				// the fill like bad range text.
				ext=Integer.parseInt(dialog.extensionSpinner.getValue().toString());
			}
			catch(Exception e)
			{
				e.printStackTrace();
				return;
			}
			
			
			// A start after the end fills only the start row.
			if (start>end )
			{
				end=start;
			}
				
			LabelEditorTableModel model;
			if(dialog.destRadioButton.isSelected()==true)
			{
				model = destTableModel;
			}
			else
			{
				model = sourceTableModel;
			}
			
			// Start and end are clamped to the last model row, so a range beyond the table fills
			// at most its last row.
			if(start>=model.getRowCount())
			{
				start=model.getRowCount()-1;
			}
			if(end>=model.getRowCount())
			{
				end=model.getRowCount()-1;
			}
			
			// The counter begins at the spinner value and is the number appended to the first row.
			int inc=ext;			
			
		    for ( ; start<=end; start++) 
		    {
		    	String label;
		    	if(dialog.blankCheckBox.isSelected() )
		    	{
		    		label=""; 	
		    	}
		    	else
		    	{
		    		if( dialog.autoIncrementCheckBox.isSelected())
		    		{
		    			 // Text and counter are joined directly, so base "Mic" with counter 7
		    			 // gives "Mic7".
		    			 label=new StringBuilder(dialog.valueTextfield.getText()).append(String.valueOf(inc)).toString();
		     		}
		    		else
		    		{
		    			label=dialog.valueTextfield.getText();
		    		}
		    	}
		    	
				if(dialog.labelCheckBox.isSelected()==true)
				{
					model.setValueAt(label, start, 1);
				}
				
				if(dialog.descCheckBox.isSelected()==true)
				{
					model.setValueAt(label, start, 2);
				}
				
				// The counter advances only for auto-incremented, non-blank fills, once per row
				// even when both columns are written.
				if(dialog.blankCheckBox.isSelected()==false && dialog.autoIncrementCheckBox.isSelected() )
				{
					inc++;
				}
			}
		}
	}
	
    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {
		// Layout: the source and destination tables sit side by side on the left, the preview,
		// signal class and resource type panels stack on the right, and the find bar with the Edit
		// button spans the bottom.
		UIUtils.formatBottomJPanel( this );
        jPanelFind = new javax.swing.JPanel();
        jXFindBar1 = new JXFindBar();
        jButtonEdit = new javax.swing.JButton();
        jLabelFindTarget = new javax.swing.JLabel();
        jPanelPreview = new javax.swing.JPanel();
        jPanelTables = new javax.swing.JPanel();
        JPanel jPanelDests = new javax.swing.JPanel();
        jLabelDests = new javax.swing.JLabel();
        JScrollPane jScrollPaneDests = new javax.swing.JScrollPane();
        jXTableDests = new org.jdesktop.swingx.JXTable();
        AutoSelectingPropertyChangeListener.installListener( jXTableDests );
        JPanel jPanelSources = new javax.swing.JPanel();
        jLabelSources = new javax.swing.JLabel();
        JScrollPane jScrollPaneSources = new javax.swing.JScrollPane();
        jXTableSources = new org.jdesktop.swingx.JXTable();
        AutoSelectingPropertyChangeListener.installListener( jXTableSources );
        JLabel jLabelResTypes = new JLabel();
        JPanel jPanelResTypes = new JPanel();
        JScrollPane jScrollPaneResTypes = new javax.swing.JScrollPane();
        jXTableResTypes = new JXTable();
        AutoSelectingPropertyChangeListener.installListener( jXTableResTypes );
        JLabel jLabelResClasses = new JLabel();
        JPanel jPanelResClasses = new JPanel();
        JScrollPane jScrollPaneResClasses = new javax.swing.JScrollPane();
        jXTableResClasses = new JXTable();
        AutoSelectingPropertyChangeListener.installListener( jXTableResClasses );

        // The find bar starts on the destination table, matching the "Destinations" title set
        // below; TableFocusListener retargets it later.
        jXFindBar1.setSearchable(jXTableDests.getSearchable());

        jButtonEdit.setText("Edit...");
        jButtonEdit.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonEditActionPerformed(evt);
            }
        });

        jLabelFindTarget.setText("Destinations");
		UIUtils.formatHeader( jLabelFindTarget );

        jPanelFind.setLayout(new java.awt.GridBagLayout());

        jPanelFind.add(jLabelFindTarget, new java.awt.GridBagConstraints(0, 0, 2, 1, 1.0, 0.0, java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.BOTH, new java.awt.Insets(0, 0, 0, 0), 0, 0));

        jPanelFind.add(jXFindBar1, new java.awt.GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));

        jPanelFind.add(jButtonEdit, new java.awt.GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.EAST, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));

        UIUtils.formatInsetJPanel( jPanelFind );

        jPanelPreview.setLayout(new java.awt.GridBagLayout());

        {
			// Preview rows are built only when the factory returns a non-null array; each factory
			// whose preview is non-null gets a label and its component on a new grid row.
			INKButtonPreviewFactory sourceButtonPreviewFactories[]=NKButtonFactory.getInstance().getPreviewFactories();
			if ( sourceButtonPreviewFactories!=null )
			{
				JLabel lbl;
				int previewY=0;
				lbl=new JLabel("Panel Preview");
				UIUtils.formatHeader( lbl );
				jPanelPreview.add
				( 
				 lbl,
				 new java.awt.GridBagConstraints
				 (
				  0, previewY++, 2, 1, 1.0, 0.0,
				  java.awt.GridBagConstraints.CENTER, 
				  java.awt.GridBagConstraints.HORIZONTAL, 
				  new java.awt.Insets( 0, 0, 5, 0 ), 
				  0, 0
				 )
				);
				for ( INKButtonPreviewFactory factory:sourceButtonPreviewFactories )
				{
					INKButtonPreview preview=factory.getButtonPreview();
					if ( preview!=null )
					{
						lbl=new JLabel( factory.getFamilyName() + ": " );
						jPanelPreview.add
						( 
						 lbl,
						 new java.awt.GridBagConstraints
						 (
						  0, previewY, 1, 1, 0.5, 0.0,
						  java.awt.GridBagConstraints.EAST, 
						  java.awt.GridBagConstraints.NONE, 
						  new java.awt.Insets( 0, 0, 5, 0 ), 
						  0, 0
						 )
						);
						// Registering the preview here is what lets setPreviewText reach it.
						previewButtons.add(preview);
						jPanelPreview.add
						( 
						 preview.getComponent(),
						 new java.awt.GridBagConstraints
						 (
						  1, previewY++, 1, 1, 0.5, 0.0,
						  java.awt.GridBagConstraints.WEST, 
						  java.awt.GridBagConstraints.NONE, 
						  new java.awt.Insets( 0, 0, 5, 0 ), 
						  0, 0
						 )
						);
					}
				}
				// An empty panel with full weight in the last row takes up the spare space so the
				// previews stay at the top.
				jPanelPreview.add
				( 
				 new JPanel(),
				 new java.awt.GridBagConstraints
				 (
				  0, previewY, 1, 1, 1.0, 1.0,
				  java.awt.GridBagConstraints.EAST, 
				  java.awt.GridBagConstraints.NONE, 
				  new java.awt.Insets( 0, 0, 0, 0 ), 
				  0, 0
				 )
				);
			}
        }
		UIUtils.formatInsetJPanel( jPanelPreview );
		// Fixing the minimum size at the preferred size keeps GridBagLayout from collapsing the
		// preview panel when space runs short.
		jPanelPreview.setMinimumSize( jPanelPreview.getPreferredSize() );

        jPanelTables.addComponentListener(new java.awt.event.ComponentAdapter() {
            public void componentResized(java.awt.event.ComponentEvent evt) {
                jPanelTablesComponentResized(evt);
            }
        });

	jLabelDests.setText("Destination Labels");
	UIUtils.formatHeader( jLabelDests );

        // The table takes the model field, so that field must be assigned before initComponents is
        // called.
        jXTableDests.setModel(this.destTableModel);
        jXTableDests.setCellSelectionEnabled(true);
        jXTableDests.setColumnControlVisible(true);
        jXTableDests.setShowGrid(true);
        jXTableDests.setTableHeader(jXTableDests.getTableHeader());
        jXTableDests.addComponentListener(new java.awt.event.ComponentAdapter() {
            public void componentResized(java.awt.event.ComponentEvent evt) {
                jXTableComponentResized(evt);
            }
        });
	// Records the destination table as the dialog's default target and previews its selected cell.
	jXTableDests.addFocusListener(new FocusAdapter(){
			public void focusGained(FocusEvent evt) {
				jXTableDestsFocusGained(evt);
			}
		});
        jScrollPaneDests.setViewportView(jXTableDests);

        jPanelDests.setLayout(new BorderLayout());
        jPanelDests.add( jLabelDests, BorderLayout.NORTH );
        jPanelDests.add( jScrollPaneDests, BorderLayout.CENTER );

        jLabelSources.setText("Source Labels");
		UIUtils.formatHeader( jLabelSources );

        jXTableSources.setModel(this.sourceTableModel);
        jXTableSources.setCellSelectionEnabled(true);
        jXTableSources.setColumnControlVisible(true);
        jXTableSources.setShowGrid(true);
        jXTableSources.setTableHeader(jXTableSources.getTableHeader());
        jXTableSources.addComponentListener(new java.awt.event.ComponentAdapter() {
            public void componentResized(java.awt.event.ComponentEvent evt) {
                jXTableComponentResized(evt);
            }
        });
	jXTableSources.addFocusListener(new FocusAdapter(){
			public void focusGained(FocusEvent evt) {
				jXTableSourcesFocusGained(evt);
			}
		});
        jScrollPaneSources.setViewportView(jXTableSources);

        jPanelSources.setLayout(new BorderLayout());
        jPanelSources.add( jLabelSources, BorderLayout.NORTH );
        jPanelSources.add( jScrollPaneSources, BorderLayout.CENTER );

        jLabelResTypes.setText("Resource Types");
		UIUtils.formatHeader( jLabelResTypes );

        jXTableResTypes.setModel(this.resTypeTableModel);
        jXTableResTypes.setCellSelectionEnabled(true);
        jXTableResTypes.setColumnControlVisible(true);
        jXTableResTypes.setShowGrid(true);
        jXTableResTypes.setTableHeader(jXTableResTypes.getTableHeader());
        jXTableResTypes.addComponentListener(new java.awt.event.ComponentAdapter() {
            public void componentResized(java.awt.event.ComponentEvent evt) {
                jXTableComponentResized(evt);
            }
        });
        jScrollPaneResTypes.setViewportView(jXTableResTypes);

        jPanelResTypes.setLayout(new BorderLayout());
        jPanelResTypes.add(jLabelResTypes, BorderLayout.NORTH);
        jPanelResTypes.add(jScrollPaneResTypes, BorderLayout.CENTER);

        jLabelResClasses.setText("Signal Classes");
		UIUtils.formatHeader( jLabelResClasses );

        jXTableResClasses.setModel(this.resClassTableModel);
        jXTableResClasses.setCellSelectionEnabled(true);
        jXTableResClasses.setColumnControlVisible(true);
        jXTableResClasses.setShowGrid(true);
        jXTableResClasses.setTableHeader(jXTableResClasses.getTableHeader());
        jXTableResClasses.addComponentListener(new java.awt.event.ComponentAdapter() {
            public void componentResized(java.awt.event.ComponentEvent evt) {
                jXTableComponentResized(evt);
            }
        });
        jScrollPaneResClasses.setViewportView(jXTableResClasses);

        jPanelResClasses.setLayout(new BorderLayout());
        jPanelResClasses.add(jLabelResClasses, BorderLayout.NORTH);
        jPanelResClasses.add(jScrollPaneResClasses, BorderLayout.CENTER);

		UIUtils.formatInsetJPanel( jPanelDests );
		UIUtils.formatInsetJPanel( jPanelSources );
		UIUtils.formatInsetJPanel( jPanelResTypes );
		UIUtils.formatInsetJPanel( jPanelResClasses );

        jPanelTables.setLayout(new java.awt.GridBagLayout());

		jPanelTables.add
		(
		 jPanelDests,
		 new GridBagConstraints
 		 (
		  0, 0, 1, 1, 1.0, 1.0,
		  GridBagConstraints.WEST,
		  GridBagConstraints.BOTH, 
		  new Insets( 0, 0, 0, 5 ),
		  0, 0
		 )
		);

		jPanelTables.add
		(
		 jPanelSources,
		 new GridBagConstraints
 		 (
		  1, 0, 1, 1, 1.0, 1.0,
		  GridBagConstraints.EAST,
		  GridBagConstraints.BOTH, 
		  new Insets( 0, 0, 0, 0 ),
		  0, 0
		 )
		);

		// The tables panel spans three rows so the preview, signal class and resource type panels
		// can stack beside it; only the tables column gets horizontal weight.
		JPanel srcAndDestPanel = new JPanel( new GridBagLayout() );
		srcAndDestPanel.add
		(
		 jPanelTables,
		 new GridBagConstraints
 		 (
		  0, 0, 1, 3, 1.0, 1.0,
		  GridBagConstraints.WEST,
		  GridBagConstraints.BOTH, 
		  new Insets( 5, 5, 5, 5 ),
		  0, 0
		 )
		);
		// The preview takes no vertical weight, while the signal class and resource type panels
		// split the spare height evenly at 0.5 each.
		srcAndDestPanel.add
		(
		 jPanelPreview,
		 new GridBagConstraints
 		 (
		  1, 0, 1, 1, 0.0, 0.0,
		  GridBagConstraints.NORTH,
		  GridBagConstraints.BOTH, 
		  new Insets( 5, 0, 5, 5 ),
		  0, 0
		 )
		);
		srcAndDestPanel.add
		(
		 jPanelResClasses,
		 new GridBagConstraints
 		 (
		  1, 1, 1, 1, 0.0, 0.5,
		  GridBagConstraints.NORTH,
		  GridBagConstraints.BOTH, 
		  new Insets( 5, 0, 5, 5 ),
		  0, 0
		 )
		);
		srcAndDestPanel.add
		(
		 jPanelResTypes,
		 new GridBagConstraints
 		 (
		  1, 2, 1, 1, 0.0, 0.5,
		  GridBagConstraints.NORTH,
		  GridBagConstraints.BOTH, 
		  new Insets( 5, 0, 5, 5 ),
		  0, 0
		 )
		);
		srcAndDestPanel.add
		(
		 jPanelFind,
		 new GridBagConstraints
 		 (
		  0, 3, 2, 1, 1.0, 0.0,
		  GridBagConstraints.WEST,
		  GridBagConstraints.BOTH, 
		  new Insets( 0, 5, 5, 5 ),
		  0, 0
		 )
		);
		
        setLayout(new java.awt.BorderLayout());

        add(srcAndDestPanel, BorderLayout.CENTER);

    }

	/**
	 * Sets selectedTable to 1 and previews the selected cell; getValueAt on column 0 previews the
	 * row number text.
	 */
	private void jXTableSourcesFocusGained(FocusEvent evt) {
		selectedTable=1;
	    int selCol=jXTableSources.getSelectedColumn();
	    int selRow=jXTableSources.getSelectedRow();
	    if ( selRow>=0 && selCol>=0 )
	    	setPreviewText( jXTableSources.getValueAt( selRow, selCol ).toString(), jXTableSources );
	}

	private void jXTableDestsFocusGained(FocusEvent evt) {
		selectedTable=0;
	    int selCol=jXTableDests.getSelectedColumn();
	    int selRow=jXTableDests.getSelectedRow();
	    if ( selRow>=0 && selCol>=0 )
	    	setPreviewText( jXTableDests.getValueAt( selRow, selCol ).toString(), jXTableDests );
	}

	/**
	 * Opens the modal Edit dialog; the constructor returns, and the field is set, only after the
	 * dialog is closed.
	 */
	private void jButtonEditActionPerformed(java.awt.event.ActionEvent evt) {
	    
		dialog=new EditDialog();
	    
	}

	private void jPanelTablesComponentResized(java.awt.event.ComponentEvent evt) {
	}

	/**
	 * Gives column 0 a preferred width of 50, and then either 150 to column 1 with the remainder
	 * of the parent width to column 2, or the whole remainder to column 1.
	 */
	private void jXTableComponentResized(java.awt.event.ComponentEvent evt) {										 
		JXTable source = (JXTable) evt.getComponent();
		source.getColumnModel().getColumn(0).setPreferredWidth(50);   	
		if(source.getColumnCount()>2) {
			source.getColumnModel().getColumn(1).setPreferredWidth(150);
			// With a parent 600 pixels wide, three columns get 50, 150 and 400; in a two-column
			// table column 1 gets 550.
			source.getColumnModel().getColumn(2).setPreferredWidth(source.getParent().getWidth()-50-150);
		} else {
			source.getColumnModel().getColumn(1).setPreferredWidth(source.getParent().getWidth()-50);
		}
	}
    private org.jdesktop.swingx.JXFindBar jXFindBar1;
    private javax.swing.JButton jButtonEdit;
    private javax.swing.JLabel jLabelFindTarget;
    private javax.swing.JPanel jPanelFind;
    private javax.swing.JPanel jPanelPreview;
    private javax.swing.JPanel jPanelTables;
    /**
     * Indexed in the order sources, destinations, signal classes, resource types, matching the
     * table array in TableFocusListener.focusGained.
     */
    private final static String TABLE_NAMES[]={"Sources","Destinations", "Signal Classes", "Resource Types"};
    private org.jdesktop.swingx.JXTable jXTableDests;
    private org.jdesktop.swingx.JXTable jXTableSources;
    private org.jdesktop.swingx.JXTable jXTableResTypes;
    private org.jdesktop.swingx.JXTable jXTableResClasses;
    private javax.swing.JLabel jLabelDests;
    private javax.swing.JLabel jLabelSources;
	
	/**
	 * Column comparator for label sorting: spaces are ignored, blank values sort after everything
	 * else, and the rest go through NaturalStringComparator.DEFAULT.
	 */
	public class RowComparator implements Comparator {

		public int compare(Object o1, Object o2) {
			// All spaces are removed before comparing, so "In 1" and "In1" compare as the same
			// text.
			String s1=o1.toString().replace(" ","");
			String s2=o2.toString().replace(" ","");
			// Comparing "" with "A1" returns 1, and comparing "A1" with "" returns -1, so blanks
			// end up last in ascending order.
			if ( s1.equals("") )
			{
				// s1 is blank, so it has to come "after" s2, unless s2 is blank too
				return s2.equals("") ? 0 : 1;
			}
			else if ( s2.equals("") )
			{
				// s2 is blank, so it has to come "after" s1
				return -1;
			}
			else
			{
				return NaturalStringComparator.DEFAULT.compare( s1, s2 );
			}
		}
	}
}
