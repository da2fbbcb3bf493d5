/*
 * Builds a Swing switchboard for one NKSystem: a status table with one row per output and one
 * column per level, and on the right a Virtual Routing toggle with function, level and input
 * button panels. Choosing a table row and at least one level enables the input buttons. An input
 * click sends a switch request, and the Protect toggle sends a protect request, each with a bit
 * mask built from the selected levels. The NKSystem reports status changes through a listener that
 * repaints only the affected cells. Settings changes either refresh state in place or queue one
 * delayed full rebuild of the buttons and table. Right-click popups on buttons or the table's
 * first column add, delete, rename or renumber entries, then rebuild the panel and tell NKVCPModel
 * to update.
 */
package com.tallarix.nk.vcp;

import com.tallarix.common.lnf.Box9Border;
import com.tallarix.common.lnf.UIUtils;
import com.tallarix.nk.vcp.options.NKVCPModel;
import com.tallarix.phoenix.gdpdatasupport.editor.BluePanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import org.openide.util.RequestProcessor;

/**
 * Panel that contains the switchboard.
 */
public class 
SwitchboardPanel
 	extends 
JPanel
{
	private static final long serialVersionUID = -1645632344579089954L;

	/**
	 * Backs jTableStatus and reads live from currentNKSystem. It is created in the constructor
	 * before setNKSystem runs, because setNKSystem calls fireTableStructureChanged on it.
	 */
	private StatusTableModel tableModel;
    /**
     * Button that the most recent popup was shown for; the four popup menu handlers act on it.
     * showPopup sets it, and for a table click it is a fresh OutputButton for the clicked row.
     */
    private VCPButton popupOwner;

    /**
     * close() sets this to null, so the listeners, the model and the rebuild methods check for
     * null before using it.
     */
    private NKSystem currentNKSystem = null;
    private InputActionListener inputActionListener;
    private InputMouseListener inputMouseListener;

    /**
     * These three arrays are rebuilt on every setNKSystem or recreateSwitchboard. Element i has
     * getIndex() == i, and that index is mapped to the system's own numbers through getOut, getIn
     * or getLev.
     */
    private OutputButton[] outputButtons;
    private InputButton[] inputButtons;
    private LevelButton[] levelButtons;
    
    /**
     * Cell and key colours shared by SwitchboardTableCellRenderer and the key labels built in
     * initComponents, so each key matches the cells it describes.
     */
    public final static Color ROW_SELECT_BLUE        = new Color(198, 213, 253);
    public final static Color INVALID_GREY           = new Color(230, 230, 240);
    public final static Color MY_PROTECT_DARK_YELLOW = new Color(255, 255, 140);
    public final static Color MY_PROTECT_LIGHT_YELLOW= new Color(255, 255, 204);
    public final static Color PROTECT_DARK_PINK      = new Color(255, 150, 150);
    public final static Color PROTECT_LIGHT_PINK     = new Color(255, 204, 204);
    public final static Color NOT_AVAILABLE_GREY     = new Color(245, 245, 245);

    /**
     * Creates new form SwitchboardPanel
     */
    public SwitchboardPanel(NKSystem system) 
    {
        // Must run first: it creates jTableStatus, the toggle buttons and the button panels that
        // the rest of the constructor uses.
        initComponents();
        currentNKSystem = system;
        // currentNKSystem is assigned and activated here, so the setNKSystem(system) call at the
        // end sees the same system and skips its deactivate/activate step.
        currentNKSystem.activate();
        jToggleButtonProtect.addActionListener(new ActionListener()
        {
			@Override
			public void actionPerformed(ActionEvent evt) 
			{
				// The click's own toggle state is thrown away. The button's selected state is
				// driven only by isProtectedByMe, set from the selection listener below and from
				// statusListener.
				jToggleButtonProtect.setSelected(false);
				protectActionPerformed(evt);
			}
        });

        // Replaces the empty placeholder model installed by initComponents.
        tableModel = new StatusTableModel();
        jTableStatus.setModel(tableModel);
        // Column 0 reports JButton.class and gets ButtonRenderer; every level column reports
        // String.class and gets SwitchboardTableCellRenderer.
        jTableStatus.setDefaultRenderer(JButton.class, new ButtonRenderer());
        // A zero-margin sample button is measured only to get a row height that fits the
        // button-rendered cells in column 0; it is never shown.
        JButton button = new JButton("Input 10");
        button.setMargin(new Insets(0, 0, 0, 0));
        jTableStatus.setRowHeight(button.getPreferredSize().height);
        jTableStatus.setDefaultRenderer(java.lang.String.class, new SwitchboardTableCellRenderer());
        // Starting width only; createDstButtons later sets column 0 to the widest output button's
        // preferred width plus 10.
        jTableStatus.getColumnModel().getColumn(0).setWidth(120);
        jTableStatus.getColumnModel().getColumn(0).setPreferredWidth(120);
        jTableStatus.getColumnModel().getColumn(0).setResizable(false);
        // Keeps the output buttons in step with the table selection and scrolls the selected row
        // into view.
        jTableStatus.getSelectionModel().addListSelectionListener(new ListSelectionListener()
        {
            public void 
            valueChanged(ListSelectionEvent e) 
            {
                int row = jTableStatus.getSelectedRow();
                if(row >= 0)
                {
                    outputButtonClicked(row);
                    // Scrolling only applies when the table sits directly in a JViewport, as it
                    // does inside jScrollPaneTable.
                    if(!(jTableStatus.getParent() instanceof JViewport))
                        return;
                    JViewport viewport = (JViewport)(jTableStatus.getParent());
                    // This rectangle is relative to the table where the
                    // northwest corner of cell (0,0) is always (0,0).
                    Rectangle rect = jTableStatus.getCellRect(jTableStatus.getSelectedRow(), 0, true);
                    // The location of the view relative to the table
                    Point pt = viewport.getViewPosition();
                    // Translate the cell location so that it is relative
                    // to the view, assuming the northwest corner of the
                    // view is (0,0)
                    rect.setLocation(rect.x-pt.x, rect.y-pt.y);
                    // Scroll the area into view
                    viewport.scrollRectToVisible(rect);
                } else {
                    // An empty selection clears the table selection and every output button.
                    outputButtonClicked(-1);
                }
            }
        });
        // Selects the first row at start-up. outputButtons is still null here, so
        // outputButtonClicked returns at once and only the scroll step does anything.
        jTableStatus.setRowSelectionInterval(0,0);
        
        // Changing the column order is not allowed
        jTableStatus.getTableHeader().setReorderingAllowed(false);
        // With single selection, getSelectedRow and getMinSelectionIndex always name the same row.
        jTableStatus.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        ListSelectionModel rowSM = jTableStatus.getSelectionModel();
        // Second selection listener: sets the Protect toggle to show whether the newly selected
        // output is protected by this panel.
        rowSM.addListSelectionListener(new ListSelectionListener() 
        {
            public void valueChanged(ListSelectionEvent e) 
            {
                // Skips the stream of events fired while a selection is still being dragged, so
                // the status is read once per final selection.
                if (e.getValueIsAdjusting()) 
                    return;

                ListSelectionModel lsm = (ListSelectionModel) 
                                         e.getSource();
                if( lsm.isSelectionEmpty())
                {
                    jToggleButtonProtect.setSelected(false);
                } else
                {
                    // Converts the row index to the system's output number. isProtectedByMe is
                    // passed -1 as the level argument, the same as in statusListener.
                    int selectedRow = lsm.getMinSelectionIndex();
                    int output      = currentNKSystem.getOut(selectedRow);
                    jToggleButtonProtect.setSelected(currentNKSystem.isProtectedByMe(output, -1));
                }
            }
        });  
        
        // Created before any buttons exist, because LevelButton and OutputButton attach
        // inputActionListener in their constructors and createInputButtons attaches both
        // listeners.
        inputActionListener = new InputActionListener();
        inputMouseListener =  new InputMouseListener();
        // Mouse presses and releases on the table feed showPopup, which opens the menu only over
        // column 0.
        jTableStatus.addMouseListener(inputMouseListener);
        
        // First build of the input and level buttons. setNKSystem below rebuilds them again
        // together with the output buttons and the column headers.
        createInputButtons();
        createLevelButtons();

        popupOwner = null;
        setNKSystem(system);
    }

    private void
    createLevelButtons()
    {
        // Saves the old level buttons' selected states by index so a rebuild keeps the chosen
        // levels. On the first call there are no old buttons, so the array has length zero.
        boolean levelStates[] = levelButtons == null 
                               ? new boolean[0]
                               : new boolean[levelButtons.length];

        lvlButtonPanel.removeAll();

        if(levelButtons != null)
        {
            for(int i = 0; i < levelButtons.length; i++)
            {
                levelStates[i] = levelButtons[i].isSelected();
                // Detaches the old buttons from the shared mouse listener before the array is
                // replaced.
                levelButtons[i].removeMouseListener(inputMouseListener);
                levelButtons[i] = null;
            }
        }

        levelButtons = new LevelButton[currentNKSystem.getSettings().getNumLevels()];
        JScrollPane jsp = null;
        JPanel panelToAdd = lvlButtonPanel;
        // More than 8 levels go into a two-column grid inside a vertical scroll pane. For example,
        // 12 levels make 6 rows that scroll. With 8 or fewer, lvlButtonPanel itself becomes the
        // two-column grid.
        if(levelButtons.length > 8)
        {
            panelToAdd = new JPanel(new GridLayout(0, 2, 0, 0)); // Infinite number of buttons 2 columns
            // The layout is set again on every rebuild because the level count can move across the
            // 8-level boundary between calls.
            lvlButtonPanel.setLayout(new BorderLayout());
            jsp = new JScrollPane(panelToAdd, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
            jsp.setViewportView(panelToAdd);
            lvlButtonPanel.add(jsp, BorderLayout.CENTER);
        } 
        else
        {
            lvlButtonPanel.setLayout(new GridLayout(0, 2, 0, 0)); // Infinite number of buttons 2 columns
        }

        for(int i = 0; i < currentNKSystem.getSettings().getNumLevels(); i++)
        {
            levelButtons[i] = new LevelButton(i);
            panelToAdd.add(levelButtons[i]);
            levelButtons[i].addMouseListener(inputMouseListener);
            // States are restored only for indices that existed before. For example, going from 4
            // levels with buttons 1 and 2 selected to 6 levels keeps 1 and 2 selected and leaves 4
            // and 5 unselected.
            if(i < levelStates.length)
            {
                levelButtons[i].setSelected(levelStates[i]);
            }
        }

        // numLevels % 2 is 0 or 1, so at most one filler is added, filling the last cell of the
        // two-column grid. For example, 5 levels gives 3 rows with one filler.
        for(int i = 0; i < currentNKSystem.getSettings().getNumLevels() % 2; i++)
        {
            JPanel filler = new JPanel();
            filler.putClientProperty("ForceBackground", Boolean.TRUE);
            filler.setBorder(Box9Border.getInstance());
            panelToAdd.add(filler);
        }

        if(jsp != null)
        {
            // Minimum width is the grid's preferred width plus the vertical scroll bar's width
            // plus 15. Minimum height is capped at 200. For example, a 180 by 300 grid with a
            // 0-width bar gives 195 by 200.
            jsp.setMinimumSize(new Dimension((int)(panelToAdd.getPreferredSize().getWidth() +
                                                   jsp.getVerticalScrollBar().getWidth() + 15), 
                                             (int)Math.min(panelToAdd.getPreferredSize().getHeight(), 200)));
        }
    }


    private void 
    createDstButtons()
    {
        // Builds one OutputButton per output and tracks the widest preferred width, so column 0 of
        // the table can be sized to fit the labels.
        int maxWidth = 0;

        // Every use of dstButtonPanel is guarded by a null check. When it is null, the buttons
        // still exist for selection tracking and width measurement.
        if(dstButtonPanel != null)
        {
            dstButtonPanel.removeAll();
        }
        if(outputButtons != null)
        {
            for(int i = 0; i < outputButtons.length; i++)
            {
                outputButtons[i] = null;
            }
        }

        outputButtons = new OutputButton[currentNKSystem.getSettings().getNumOuts()];

        for(int i = 0; i < currentNKSystem.getSettings().getNumOuts(); i++)
        {
            outputButtons[i] = new OutputButton(i);
            int myWidth = outputButtons[i].getPreferredSize().width;
            if(myWidth > maxWidth)
                maxWidth = myWidth;

            if(dstButtonPanel != null)
                dstButtonPanel.add(outputButtons[i]);
        }

        if(dstButtonPanel != null)
        {
            // Adds numOuts % 16 filler panels. For example, 20 outputs gives 4 fillers.
            for(int i = 0; i < currentNKSystem.getSettings().getNumOuts() % 16; i++)
            {
                JPanel filler = new JPanel();
                filler.putClientProperty("ForceBackground", Boolean.TRUE);
                filler.setBorder(Box9Border.getInstance());
                dstButtonPanel.add(filler);
            }
        }

        // Adds 10 pixels of padding. For example, a widest button of 110 gives a fixed,
        // non-resizable 120-pixel output column.
        maxWidth += 10;
        jTableStatus.getColumnModel().getColumn(0).setWidth(maxWidth);
        jTableStatus.getColumnModel().getColumn(0).setPreferredWidth(maxWidth);
        jTableStatus.getColumnModel().getColumn(0).setResizable(false);
    }

    private void
    createInputButtons()
    {
        srcButtonPanel.removeAll();

        if(inputButtons != null)
        {
            for(int i = 0; i < inputButtons.length; i++)
            {
                // Detaches both shared listeners from the old buttons before the array is
                // replaced.
                inputButtons[i].removeActionListener(inputActionListener);
                inputButtons[i].removeMouseListener(inputMouseListener);
                inputButtons[i] = null;
            }
        }
        inputButtons = new InputButton[currentNKSystem.getSettings().getNumIns()];
        for(int i = 0; i < currentNKSystem.getSettings().getNumIns(); i++)
        {
            // Each input button gets the action listener, which leads to inputButtonClicked and a
            // switch request, and the mouse listener, which leads to the popup.
            inputButtons[i] = new InputButton(i);
            srcButtonPanel.add(inputButtons[i]);
            inputButtons[i].addActionListener(inputActionListener);
            inputButtons[i].addMouseListener(inputMouseListener);
        }

        // Adds numIns % 16 filler panels to the one-column grid. For example, 20 inputs gives 4
        // fillers.
        for(int i = 0; i < currentNKSystem.getSettings().getNumIns() % 16; i++)
        {
            JPanel filler = new JPanel();
            filler.putClientProperty("ForceBackground", Boolean.TRUE);
            filler.setBorder(Box9Border.getInstance());
            srcButtonPanel.add(filler);
        }

        // Clearing the fixed preferred size first makes getPreferredSize measure the new children
        // instead of returning the size pinned on the previous rebuild. The measured size is then
        // pinned as both preferred and minimum.
        srcButtonPanel.setPreferredSize(null);
        srcButtonPanel.setPreferredSize(srcButtonPanel.getPreferredSize());
        srcButtonPanel.setMinimumSize(srcButtonPanel.getPreferredSize());
        srcButtonPanel.doLayout();
        // The parent is the viewport of sourceScroll. It is widened to the grid's preferred width,
        // keeping its own height, so the input column is wide enough for the buttons; the
        // horizontal scroll bar is disabled.
        srcButtonPanel.getParent().setPreferredSize(new Dimension(srcButtonPanel.getPreferredSize().width, srcButtonPanel.getParent().getPreferredSize().height));
        srcButtonPanel.getParent().setMinimumSize(srcButtonPanel.getParent().getPreferredSize());
    }

    /**
     * Debounce flag. It is set when a delayed rebuild is queued and cleared on the EDT after the
     * rebuild runs. While it is set, settingsListener ignores every property change, including the
     * three flag changes.
     */
    private boolean recreatePending = false;
    
    /**
     * Runs on a RequestProcessor thread after the post delay, then moves the rebuild onto the EDT
     * because the Swing components may only be changed there.
     */
    private Runnable recreateRunnable = new Runnable()
    {
        public void run()
        {
            SwingUtilities.invokeLater(new Runnable() 
            { 
                public void run() 
                {  
                	recreateSwitchboard();
                    recreatePending = false;
                }
            });
        }
    };
    
    private PropertyChangeListener settingsListener = new PropertyChangeListener()
    {
        public void propertyChange(PropertyChangeEvent evt)
        {
            if(!recreatePending)
            {
                // These three settings change only enabled states and status, not the set of
                // buttons. They refresh the Virtual toggle and button enablement, clear the status
                // cache, re-request status and repaint the table, without a rebuild.
                if(evt.getPropertyName().equals("virtualEnabled") 
                || evt.getPropertyName().equals("mcEnabled")
                || evt.getPropertyName().equals("protectEnabled"))
                {
                    SwingUtilities.invokeLater(new Runnable()
                    {
                        public void run() 
                        {
                            NKSystem system = getNKSystem();
                            
                            if(system != null) 
                            {
                                jToggleButtonVirtual.setSelected(system.getSettings().getVirtualEnabled());
                                updateSrcAndFuncEnabled();
                                system.clearStatusCache();
                                system.multiStatusRequest(-1);
                                if(tableModel != null) 
                                    tableModel.fireTableDataChanged(); 
                            }
                        }
                    });
                } else
                {
                    // Any other property name queues a full rebuild 100 ms later. Further changes
                    // arriving before it runs are dropped by the recreatePending check, so a burst
                    // of changes produces one rebuild.
                    recreatePending = true;
                    RequestProcessor.getDefault().post(recreateRunnable, 100); 
                }
            }
        }
    };


    /**
     * Get the NKSystem that this panel displays.
     * 
     * @return The NKSystem associated with this panel.
     */
    public NKSystem 
    getNKSystem() 
    {
        return currentNKSystem;
    }

    /**
     * Set the NKSystem that this panel will display.
     * 
     * @param system The new system to for the panel to display
     */
    public void 
    setNKSystem(NKSystem system) 
    {
        // Detaches this panel's listeners from the previous system before any switch, so only the
        // displayed system notifies this panel.
        if(currentNKSystem != null)
        {
            currentNKSystem.removeStatusChangeListener(statusListener);
            currentNKSystem.removePropertyChangeListener(settingsListener);
        }
        // Only a different system is deactivated and replaced. Passing the current system, as the
        // constructor does, keeps it active and just rebuilds the panel.
        if(currentNKSystem != system)
        {
            currentNKSystem.deactivate();
            currentNKSystem = system;
            currentNKSystem.activate();
        }
        // The MC and Protect toggles referred to the previous state, so both are cleared before
        // the rebuild.
        jToggleButtonProtect.setSelected(false);
        jToggleButtonMC.setSelected(false);
        // A structure change recreates the table columns from the new level count, which drops
        // column widths and header renderers. That is why createDstButtons and
        // resetStatusTableRendering must run after it.
        tableModel.fireTableStructureChanged();
        createDstButtons();
        createInputButtons();
        createLevelButtons();
        resetStatusTableRendering();

        // Function toggles take their enabled flags from the new system's settings;
        // updateSrcAndFuncEnabled at the end also requires a selected output and level.
        jToggleButtonVirtual.setSelected(system.getSettings().getVirtualEnabled());
        jToggleButtonMC.setEnabled(system.getSettings().getMcEnabled());
        jToggleButtonProtect.setEnabled(system.getSettings().getProtectEnabled());

        // With exactly one level, that level is preselected so choosing a row is enough to enable
        // the input buttons.
        if((levelButtons != null) && (levelButtons.length == 1))
            levelButtons[0].setSelected(true);
        revalidate();

        // Listeners are attached only after the panel has been rebuilt for this system.
        currentNKSystem.addStatusChangeListener(statusListener);
        currentNKSystem.addPropertyChangeListener(settingsListener);
        jPanelSwitchboard.validate();
        updateSrcAndFuncEnabled();
    }
    
    /**
     * Close this panel.
     */
    public void 
    close()
    {
        // Afterwards the model shows 9 columns and 1 row, and statusListener and
        // recreateSwitchboard return early because currentNKSystem is null.
        if (currentNKSystem != null) 
        {
            currentNKSystem.deactivate();
            currentNKSystem = null;
        }
    }

    private void 
    resetStatusTableRendering() 
    {
        // Installs a new gradient header renderer on every column. It has to run after each
        // fireTableStructureChanged because the recreated columns come without one.
        for (int i = 0; i < jTableStatus.getColumnCount(); i++) 
        {
            HeaderTableCellRenderer hr = new HeaderTableCellRenderer();
            TableColumn col = jTableStatus.getColumnModel().getColumn(i);
            col.setHeaderRenderer(hr);
            if(i != 0) 
                jTableStatus.getColumnModel().getColumn(0).setResizable(true);
        }
    }


    private void 
    recreateSwitchboard() 
    {
        // Same rebuild sequence as setNKSystem, but it keeps the current system and its listeners.
        // It is used by the delayed settings path and right after each popup edit.
        if(currentNKSystem == null) 
            return;
        jToggleButtonVirtual.setSelected(currentNKSystem.getSettings().getVirtualEnabled());
        tableModel.fireTableStructureChanged();
        createDstButtons();
        createInputButtons();
        createLevelButtons();
        resetStatusTableRendering();
        revalidate();
        jPanelSwitchboard.doLayout();
        updateSrcAndFuncEnabled();
    }

    public void 
    notifyStatusChanged(int output, int levelNum) 
    {
       // Column is levelNum + 1 because column 0 holds the output name. The output argument is
       // used directly as the row index.
       tableModel.fireTableCellUpdated(output, levelNum + 1);
    }

    private NKStatusChangeListener statusListener = new NKStatusChangeListener() 
    {
        public void             
        nkStatusChanged(final NKStatusChangeEvent ev) 
        {
            // Status events may arrive off the EDT. This re-posts the same call onto the EDT and
            // returns, so the body below only runs on the EDT.
            if(!SwingUtilities.isEventDispatchThread())
            {
                SwingUtilities.invokeLater(new Runnable() 
                    {
                       public void run() { nkStatusChanged(ev); }
                    });
                return;
            } 
            else
            {
                if(currentNKSystem == null)
                    return;

                if(tableModel == null)
                    return;
                
                // Scans every row rather than stopping at the first, so every row whose output
                // number matches the changed output is repainted.
                for(int row = 0; row < tableModel.getRowCount(); row++)
                {
                    if(currentNKSystem.getOut(row) == ev.getChangedOutput())
                    {
                        long level = ev.getChangedLevels();
                        // Keeps only the low 32 bits. For example, a negative int -1 widened to
                        // long is 0xFFFFFFFFFFFFFFFF and becomes 0x00000000FFFFFFFF, so only level
                        // bits 0 to 31 can match.
                        level &= 0xFFFFFFFFL; // remove sign extend on java 
                        for(int col = 0; col < currentNKSystem.getSettings().getNumLevels(); col++)
                        {
                            // A column's bit is 1 shifted by that column's system level number.
                            // For example, if column index 2 maps to level 3, its bit is 0x8, and
                            // cell (row, 3) is repainted when the event's mask has 0x8 set.
                            long columnLevel = (1L << currentNKSystem.getLev(col));
                            if((columnLevel & level) != 0)
                                tableModel.fireTableCellUpdated(row, col + 1);
                        }
                    }
                }

                // If the protect status of my currently selected output changed
                if(ev.getChangedOutput() == currentNKSystem.getOut(jTableStatus.getSelectedRow()))
                {
                    jToggleButtonProtect.setSelected(currentNKSystem.isProtectedByMe(ev.getChangedOutput(), -1));
                }
            }
        }
    };


    /**
     * Colours a status cell by the protect status of its output and level. A status of 0xFF takes
     * the plain branch: blue if selected, grey for empty text, a different grey for "Invalid",
     * otherwise white. A status equal to this panel's NK address is yellow, and any other value is
     * pink, matching the key labels under the table.
     */
    private class
    SwitchboardTableCellRenderer
     extends 
    DefaultTableCellRenderer
    {
        private static final long serialVersionUID = 1605410246554307549L;

        @Override
        public Component getTableCellRendererComponent
        ( JTable table
        , Object value
        , boolean isSelected
        , boolean hasFocus
        , int row
        , int column
        )
        {
            int output = currentNKSystem.getOut(row);
            // column - 1 because column 0 is the output name and level columns start at 1.
            int levelNum = currentNKSystem.getLev(column - 1);
            int protectStatus = currentNKSystem.getProtectStatus(output,levelNum);
                
            // Text and colours are set directly and this component is returned as is, so
            // DefaultTableCellRenderer's own selection colours are never applied; each branch
            // below sets the background.
            this.setText(value.toString());
            this.setForeground(Color.BLACK);

            if(protectStatus == 0xFF)
            {
                if (isSelected) 
                {
                    this.setBackground(ROW_SELECT_BLUE);
                } else if (value.equals("")) 
                {
                    this.setBackground(NOT_AVAILABLE_GREY);
                } else if (value.toString().equals("Invalid")) 
                {
                    this.setBackground(INVALID_GREY);
                } else 
                    this.setBackground(Color.WHITE);
            } 
            else if (protectStatus == currentNKSystem.getSettings().getNkAddress())
            {
                if (isSelected) 
                {
                    this.setBackground(MY_PROTECT_DARK_YELLOW);
                } else
                    this.setBackground(MY_PROTECT_LIGHT_YELLOW);
            } else
            {
                if (isSelected) 
                {
                    this.setBackground(PROTECT_DARK_PINK);
                } else
                    this.setBackground(PROTECT_LIGHT_PINK);
            }
            return this;
        }
    }

    /**
     * Antialiasing hint applied at the end of GradientPanel.paintComponent.
     */
    private static final RenderingHints AALIAS = new RenderingHints
          (RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      
    /**
     * Components built in initComponents and reused by the rebuild methods.
     */
    private JPanel mainButtons;
    private JPanel dstButtonPanel;
    private JPanel srcButtonPanel;
    private JPanel funcButtonPanel;
    private JPanel lvlButtonPanel;
    private JMenuItem jMenuItemAdd;
    private JMenuItem jMenuItemDelete;
    private JMenuItem jMenuItemEditText;
    private JMenuItem jMenuItemEditValue;
    private JPanel jPanelSwitchboard;
    private JPopupMenu jPopupMenu;
    private JScrollPane jScrollPaneTable;
    private JTable jTableStatus;
    private JToggleButton jToggleButtonVirtual;
    private JToggleButton jToggleButtonMC;
    private JToggleButton jToggleButtonProtect;

    private class HeaderTableCellRenderer extends DefaultTableCellRenderer 
    {
        private static final long serialVersionUID = 3205146913389243495L;
        public Component getTableCellRendererComponent
            (JTable table,
            Object value,
            boolean isSelected,
            boolean hasFocus,
            int row,
            int column) 
        {
            // Builds a new gradient panel holding a centred bold white 11-point label for every
            // header cell it renders.
            JPanel cell = new GradientPanel();
            JLabel label = new JLabel(value.toString());
            label.setForeground(Color.WHITE);
            label.setFont(new Font("SansSerif", Font.BOLD, 11));
            cell.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 2));
            cell.add(label);
            return cell;
        }
    }

    private class GradientPanel extends JPanel 
    {
        private static final long serialVersionUID = 1L;
        protected void 
        paintComponent(Graphics g) 
        {
            // First paints the whole area in the switchboard's background, then a vertical
            // gradient between BluePanel's two blue colours. The gradient is inset one pixel on
            // each side; for example, at width 100 it covers x = 1 to 98, leaving a one-pixel
            // background edge on both sides.
            Graphics2D g2 = (Graphics2D)g;
            Color c1 = BluePanel.MELNENIX_BLUE_1, c2 = BluePanel.MELNENIX_BLUE_2;
            g2.setPaint(SwitchboardPanel.this.getBackground());
            g2.fillRect(0, 0, this.getSize().width, this.getSize().height);
            
            g2.setPaint(new GradientPaint(0, 0, c1, 0, this.getSize().height, c2));
            g2.fillRect(1, 0, this.getSize().width-2, this.getSize().height);
            g2.setRenderingHints(AALIAS);
        }
    }

    /**
     * Draws column 0 as a button whose pressed look follows row selection. One instance is
     * reconfigured and returned for every cell.
     */
    class ButtonRenderer extends JButton implements TableCellRenderer 
    {
        private static final long serialVersionUID = -1383683137770434402L;
        public ButtonRenderer() 
        {
            setOpaque(true);
            setFocusable(true);
            setFocusPainted(true);
            setMargin(new Insets(0, 0, 0, 0));
        }

        public Component getTableCellRendererComponent
            (JTable table,
            Object value,
            boolean isSelected,
            boolean hasFocus,
            int row,
            int column) 
        {
            // The margin is reset on each render so the text fits the row height computed from a
            // zero-margin button.
            setMargin(new Insets(0, 0, 0, 0));
            if(isSelected) 
            {
                setForeground(table.getForeground());
                setBackground(table.getSelectionBackground());
                setSelected(true);
            } else
            {
                setForeground(table.getForeground());
                // For unselected rows the Panel colours from UIManager are used, and the
                // Panel.foreground set next replaces the table foreground set just above.
                setBackground(UIManager.getColor("Panel.background"));
                setForeground(UIManager.getColor("Panel.foreground"));
                setSelected(false);
            }
            setText((value == null) ? "" : value.toString());
            return this;
        }
    }

    /**
     * Rows are outputs and columns are levels plus the leading output column. Every value is
     * fetched from currentNKSystem on demand, with no copy held here.
     */
    class StatusTableModel extends AbstractTableModel 
    {

        private static final long serialVersionUID = 8033055787340545801L;

        public int getColumnCount() 
        { 
            // Without a system the table shows 9 columns (output plus 8 levels) and a single row.
            if(currentNKSystem == null)
                return 9; // if no router just show 8 levels (column 0 always exists)
            return currentNKSystem.getSettings().getNumLevels() + 1; 
        }
        public int getRowCount() 
        { 
            if(currentNKSystem == null)
                return 1; // if no router just show a single row
            return currentNKSystem.getSettings().getNumOuts(); 
        }

        public Object 
        getValueAt(int row, int col) 
        {
            int out, level, status;
            try
            {
                switch(col)
                {
                    case 0:
                        return currentNKSystem.getOutButtonString(row);
                    default:
                        
                        if(currentNKSystem == null)
                            return "";

                        out = currentNKSystem.getOut(row);
                        level = currentNKSystem.getLev(col - 1);

                        // status is looked up by the system's output and level numbers, not by row
                        // and column.
                        status = currentNKSystem.getStatus(out, level);

                        // A status of 0xFFFFFFFF is shown as empty text, which
                        // SwitchboardTableCellRenderer paints in NOT_AVAILABLE_GREY when the cell
                        // is unprotected and unselected.
                        if(status == 0xFFFFFFFF)
                            return "";
                        return currentNKSystem.getInputString(status);
                }
            } 
            catch(ArrayIndexOutOfBoundsException e)
            {
                // This happens sometimes after the number of columns or rows changes
                return "";
            }
        }

        public String 
        getColumnName(int col)
        {
            if(col == 0)
                return "Output";
            // Level column headers use the level button labels.
            if(currentNKSystem != null)
                return currentNKSystem.getLevelButtonString(col - 1);
            else
                return "";

        }

        public Class
        getColumnClass(int c) 
        {
           if(c == 0)
               return JButton.class;
           return java.lang.String.class;
        }

        public boolean
        isCellEditable(int row, int col) 
        {
             // The table is read-only; clicks work only through row selection and the popup mouse
             // listener.
             return false;
        }
    }

    private void
    protectActionPerformed(ActionEvent evt)                             
    {                                       
        // Get the mask of the selected levels
        int levMask = getLevels();

        // Only act when connected, with an output selected and at least
        // one level selected.
        if(currentNKSystem != null && 
           jTableStatus.getSelectedRow() != -1 &&    // must have an output selected
           levMask != 0)                             // must have at least one level
        {
            int output = currentNKSystem.getOut( jTableStatus.getSelectedRow() );
            // Toggles protection. If the output is already protected by this panel on the selected
            // levels, it requests removal (isOn false); otherwise it requests protection.
            boolean isOn = !currentNKSystem.isProtectedByMe(output, levMask);
            currentNKSystem.protectRequest(output,levMask,isOn);
        }
    } 

    void 
    showPopup(MouseEvent evt) 
    {
        // The popup trigger fires on press on some platforms and on release on others, so both
        // mouse handlers call this method.
        if(evt.isPopupTrigger())
        {
            // An exact class match picks out the status table. Any other source is one of the
            // input or level buttons registered with inputMouseListener.
            if(evt.getComponent().getClass() == JTable.class)
            {
                if(jTableStatus.columnAtPoint(evt.getPoint()) == 0)
                {
                    int row = jTableStatus.rowAtPoint(evt.getPoint());
                    // A new OutputButton for the clicked row gives the menu handlers an owner with
                    // that row's index; it is never added to a panel.
                    popupOwner = new OutputButton(row);
                    jPopupMenu.show(jTableStatus, evt.getX(), evt.getY());
                }
            } else
            {
                popupOwner = (VCPButton)evt.getComponent();
                jPopupMenu.show((Component)popupOwner, evt.getX(), evt.getY());
            }
        }
    }

    void
    updateSrcAndFuncEnabled()
    {
        // Returns until all three button arrays and the system exist. The first calls in the
        // constructor happen before the arrays are built.
        if(outputButtons == null)
            return;
        if(inputButtons == null)
            return;
        if(levelButtons == null)
            return;
        if(currentNKSystem == null)
            return;

        // Inputs, MC and Protect are enabled only when at least one output button and at least one
        // level button are selected. For example, an output with no levels leaves them all
        // disabled.
        boolean enable = false;
        for(OutputButton button : outputButtons)
        {
            if(button.isSelected())
            {
                enable = true;
                break;
            }
        }
        // If it should still be enabled, test the level buttons
        if(enable)
        {
            enable = false;
            for(LevelButton button : levelButtons)
            {
                if(button.isSelected())
                {
                    enable = true;
                    break;
                }
            }
        }

        for(InputButton button : inputButtons)
        {
            button.setEnabled(enable);
        }
        // MC and Protect additionally require their settings flags.
        jToggleButtonMC.setEnabled(enable && currentNKSystem.getSettings().getMcEnabled());
        jToggleButtonProtect.setEnabled(enable && currentNKSystem.getSettings().getProtectEnabled());
    }

    void 
    levelButtonClicked(int index) 
    {
        updateSrcAndFuncEnabled();
    }

    void
    outputButtonClicked(int index)
    {
        if(outputButtons == null)
            return;

        // A negative index clears both the table selection and every output button.
        if(index < 0)
        {
            jTableStatus.clearSelection();
            for(int i = 0; i < outputButtons.length; i++)
            {
                outputButtons[i].setSelected(false);
            }
        } else
        {
            currentNKSystem.getOut(index);
            // When called from the table's own selection listener, this row is already selected,
            // so this call changes nothing and fires no further selection event.
            jTableStatus.setRowSelectionInterval(index, index);
            // Leaves exactly the output button whose index matches selected and all others
            // cleared.
            for(int i = 0; i < outputButtons.length; i++)
            {
                if(outputButtons[i].getIndex() != index)
                    outputButtons[i].setSelected(false);
                else
                    outputButtons[i].setSelected(true);
            }
        }
        updateSrcAndFuncEnabled();
    }

    void 
    inputButtonClicked(int index) 
    {
        byte flags = 0;
        if(inputButtons == null)
            return;

        // Maps the button index to the system's input number.
        int input = currentNKSystem.getIn(index);
        // Get the mask of the selected levels
        int levMask = getLevels();

        // Only switch when connected, with an output selected and at least
        // one level selected.
        if(currentNKSystem != null && 
           jTableStatus.getSelectedRow() != -1 &&    // must have an output selected
           levMask != 0)                             // must have at least one level
        {
            // flags is 1 when the MC toggle is selected and 0 otherwise.
            if(jToggleButtonMC.isSelected())
                flags = 1; // MC switch
            else
                flags = 0;
            // Sends the system output of the selected row, the input number, and the level mask.
            // For example, levels 0 and 2 selected give levMask 0b101 = 5.
            currentNKSystem.switchRequest(currentNKSystem.getOut(jTableStatus.getSelectedRow()),
                                          input, levMask, flags);
        }
    }

    private int
    getLevels()
    {
        // ORs in one bit per selected level button, at the bit position given by its system level
        // number. For example, buttons mapped to levels 1 and 4 give 2 + 16 = 18. No selection
        // gives 0, which both callers treat as nothing to do.
        long levMask = 0;
        for (int i = 0; i < levelButtons.length; i++)
        {
            if(levelButtons[i].isSelected())
            {
                levMask |= (1 << currentNKSystem.getLev(i));
            }
        }
        return (int)levMask;
    }

    class 
    InputActionListener 
     implements 
    ActionListener
    {
        public void 
        actionPerformed(ActionEvent evt) 
        {
            // Dispatches by source type. Input buttons send a switch, output buttons change the
            // selection, and level buttons update enablement.
            if(evt.getSource() instanceof InputButton)
            {
                inputButtonClicked(((InputButton)(evt.getSource())).getIndex());
            } else if(evt.getSource() instanceof OutputButton)
            {
                outputButtonClicked(((OutputButton)(evt.getSource())).getIndex());
            } else if(evt.getSource() instanceof LevelButton)
            {
                levelButtonClicked(((LevelButton)(evt.getSource())).getIndex());
            }
        }
    }

    class
    InputMouseListener
     extends
    MouseAdapter
    {
        /**
         * Press and release both go to showPopup, which opens the menu only when the event is the
         * platform's popup trigger.
         */
        public void
        mousePressed(MouseEvent evt)
        {
            showPopup(evt);
        }

        public void
        mouseReleased(MouseEvent evt)
        {
            showPopup(evt);
        }
    }

/**
 * This method is called from within the constructor to initialize the form.
 */    
    private void initComponents() {
        // Four popup items, Edit Text, Edit Value, Add and Delete, all act on popupOwner.
        jPopupMenu = new JPopupMenu();
        jMenuItemEditText = new JMenuItem();
        jMenuItemEditValue = new JMenuItem();
        jMenuItemAdd = new JMenuItem();
        jMenuItemDelete = new JMenuItem();
        jPanelSwitchboard = new JPanel();
        jToggleButtonMC = new PanelToggleButton();
        jToggleButtonProtect = new PanelToggleButton();
        jToggleButtonVirtual = new PanelToggleButton();
        jScrollPaneTable = new JScrollPane();
        jTableStatus = new JTable();

        jMenuItemEditText.setText("Edit Text");
        jMenuItemEditText.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jMenuItemEditTextActionPerformed(evt);
            }
        });
        jPopupMenu.add(jMenuItemEditText);

        jMenuItemEditValue.setText("Edit Value");
        jMenuItemEditValue.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jMenuItemEditValueActionPerformed(evt);
            }
        });
        jPopupMenu.add(jMenuItemEditValue);

        jMenuItemAdd.setText("Add");
        jMenuItemAdd.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jMenuItemAddActionPerformed(evt);
            }
        });
        jPopupMenu.add(jMenuItemAdd);

        jMenuItemDelete.setText("Delete");
        jMenuItemDelete.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jMenuItemDeleteActionPerformed(evt);
            }
        });
        jPopupMenu.add(jMenuItemDelete);

        setLayout(new BorderLayout());

        jPanelSwitchboard.setPreferredSize(new Dimension(22, 40));

        JLabel label = new JLabel("Functions");
        UIUtils.formatHeader(label);

        jToggleButtonMC.setText("MC");
        // Function toggles get a 40-pixel preferred width and keep their natural height.
        jToggleButtonMC.setPreferredSize(new Dimension(40, jToggleButtonMC.getPreferredSize().height));

        jToggleButtonProtect.setText("Protect");
        jToggleButtonProtect.setPreferredSize(new Dimension(40, jToggleButtonProtect.getPreferredSize().height));

        jToggleButtonVirtual.setText("Virtual Routing");
        jToggleButtonVirtual.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                jToggleButtonVirtualActionPerformed(e);
            }
        });

        // Empty placeholder model; the constructor replaces it with StatusTableModel.
        jTableStatus.setModel(new DefaultTableModel(
            new Object [][] {

            },
            new String [] {

            }
        ));
        jScrollPaneTable.setViewportView(jTableStatus);

        // Key row under the table. Each label uses the same colour that
        // SwitchboardTableCellRenderer gives the matching cell state.
        JLabel jLabelKey = new JLabel("Key:");
        jLabelKey.setHorizontalAlignment(JLabel.RIGHT);

        JLabel jLabelProtectedByMe = new JLabel("Protected By Me");
        jLabelProtectedByMe.setForeground(Color.BLACK);
        jLabelProtectedByMe.setBackground(MY_PROTECT_LIGHT_YELLOW);
        jLabelProtectedByMe.setHorizontalAlignment(JLabel.CENTER);
        jLabelProtectedByMe.setBorder(BorderFactory.createLineBorder(new Color(0x006699)));
        jLabelProtectedByMe.setOpaque(true);
        JLabel jLabelProtectedByOther = new JLabel("Protected By Other");
        jLabelProtectedByOther.setForeground(Color.BLACK);
        jLabelProtectedByOther.setBackground(PROTECT_LIGHT_PINK);
        jLabelProtectedByOther.setHorizontalAlignment(JLabel.CENTER);
        jLabelProtectedByOther.setBorder(BorderFactory.createLineBorder(new Color(0x006699)));
        jLabelProtectedByOther.setOpaque(true);
        JLabel jLabelInvalid = new JLabel("Invalid Status");
        jLabelInvalid.setForeground(Color.BLACK);
        jLabelInvalid.setBackground(INVALID_GREY);
        jLabelInvalid.setHorizontalAlignment(JLabel.CENTER);
        jLabelInvalid.setBorder(BorderFactory.createLineBorder(new Color(0x006699)));
        jLabelInvalid.setOpaque(true);
        JLabel jLabelNoRouter = new JLabel("No Router ");
        jLabelNoRouter.setForeground(Color.BLACK);
        jLabelNoRouter.setBackground(NOT_AVAILABLE_GREY);
        jLabelNoRouter.setHorizontalAlignment(JLabel.CENTER);
        jLabelNoRouter.setBorder(BorderFactory.createLineBorder(new Color(0x006699)));
        jLabelNoRouter.setOpaque(true);

        JPanel jPanelStatus = new JPanel(new GridBagLayout());
        UIUtils.formatInsetJPanel(jPanelStatus);
        JLabel header = new JLabel("Status");
        UIUtils.formatHeader(header);
        // Status panel rows: the header spans all 5 columns in row 0, the table fills row 1 with
        // full weight, and the key labels sit in row 2.
        jPanelStatus.add(header, new GridBagConstraints(0, 0, 5, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        jPanelStatus.add(jScrollPaneTable, new GridBagConstraints(0, 1, 5, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        Insets insets = new Insets(2, 1, 2, 1);

        jPanelStatus.add(jLabelKey, new GridBagConstraints(0, 2, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, insets, 0, 0));
        jPanelStatus.add(jLabelProtectedByMe, new GridBagConstraints(1, 2, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, insets, 0, 0));
        jPanelStatus.add(jLabelProtectedByOther, new GridBagConstraints(2, 2, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, insets, 0, 0));
        jPanelStatus.add(jLabelInvalid, new GridBagConstraints(3, 2, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, insets, 0, 0));
        jPanelStatus.add(jLabelNoRouter, new GridBagConstraints(4, 2, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, insets, 0, 0));

        jPanelSwitchboard.setLayout(new GridBagLayout());

        // Create Sub Panels for the buttons
        funcButtonPanel = new JPanel(new GridLayout(0, 2, 0, 0)); // Infinite number of buttons 2 columns    
        funcButtonPanel.add(jToggleButtonMC);                      // MC Button
        funcButtonPanel.add(jToggleButtonProtect);                 // Protect Button
        lvlButtonPanel = new JPanel(new GridLayout(0, 2, 0, 0));  // Infinite number of buttons 2 columns    
        // Inputs are one column per row inside a vertical-only scroll pane; createInputButtons
        // sizes the viewport to the grid's width.
        srcButtonPanel = new JPanel(new GridLayout(0, 1, 0, 0));   // Infinite number of buttons 1 column    
        JScrollPane sourceScroll = new JScrollPane(srcButtonPanel, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        // Move panels into the switchboard panel
        jPanelSwitchboard.add(jToggleButtonVirtual, new GridBagConstraints(1, 0, 2, 1, 0, 0, GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        header = new JLabel("Functions");

        UIUtils.formatHeader(header);
        jPanelSwitchboard.add(header, new GridBagConstraints(1, 1, 1, 1, 0, 0, GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        UIUtils.formatInsetJPanel(funcButtonPanel);
        jPanelSwitchboard.add(funcButtonPanel, new GridBagConstraints(1, 2, 1, 1, 0, 0, GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        header = new JLabel("Levels");
        UIUtils.formatHeader(header);
        jPanelSwitchboard.add(header, new GridBagConstraints(1, 3, 1, 1, 0, 0, GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        UIUtils.formatInsetJPanel(lvlButtonPanel);
        jPanelSwitchboard.add(lvlButtonPanel, new GridBagConstraints(1, 4, 1, 1, 0, 0, GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        header = new JLabel("Input");
        UIUtils.formatHeader(header);
        jPanelSwitchboard.add(header, new GridBagConstraints(1, 5, 1, 1, 0, 0, GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        UIUtils.formatInsetJPanel(sourceScroll);
        jPanelSwitchboard.add(sourceScroll, new GridBagConstraints(1, 6, 1, 1, 0, 1, GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        // The status panel spans all 7 rows in column 0 and takes all the horizontal weight.
        jPanelSwitchboard.add(jPanelStatus, new GridBagConstraints(0, 0, 1, 7, 1, 1, GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        add(jPanelSwitchboard, BorderLayout.CENTER);

    }

    /**
     * Each menu handler edits the system through popupOwner, rebuilds the panel at once on the
     * EDT, then tells NKVCPModel to update using the system's serial number.
     */
    private void jMenuItemDeleteActionPerformed(ActionEvent evt) {
        
        popupOwner.remove();
        recreateSwitchboard();
        NKVCPModel.getDefault().update(currentNKSystem.getSettings().getSerialNum());
    }

    private void jMenuItemAddActionPerformed(ActionEvent evt) {
        
        popupOwner.add();
        recreateSwitchboard();
        NKVCPModel.getDefault().update(currentNKSystem.getSettings().getSerialNum());
    }

    private void jMenuItemEditValueActionPerformed(ActionEvent evt) {
        // The value dialog is one-based; setValue converts it before storing.
        setValue(popupOwner);  
        recreateSwitchboard();
        NKVCPModel.getDefault().update(currentNKSystem.getSettings().getSerialNum());
    }

    private void jMenuItemEditTextActionPerformed(ActionEvent evt) {
        setLabel(popupOwner);
        recreateSwitchboard();
        NKVCPModel.getDefault().update(currentNKSystem.getSettings().getSerialNum());
    }

    private void jToggleButtonVirtualActionPerformed(ActionEvent e)
    {                                                     
        NKSystem system = getNKSystem();

        if(system != null)
        {
            // Writes the toggle state into the settings and asks NKVCPModel to update for this
            // serial number.
            system.getSettings().setVirtualEnabled(jToggleButtonVirtual.isSelected());
            NKVCPModel.getDefault().update(system.getSettings().getSerialNum());
        }
    }

    private class
    PanelToggleButton 
    extends
    JToggleButton
    {
        private static final long serialVersionUID = -1073834346763889529L;

        /**
         * Colours are set once here and again on every state change, so selection and pressing
         * update the look straight away.
         */
        public PanelToggleButton()
        {
            setMargin(new Insets(0, 0, 0, 0));
            updateColor();

            // GUI Colors
            addChangeListener(new ChangeListener() 
            {
                @Override
                public void 
                stateChanged(ChangeEvent e) 
                {
                    updateColor();
                }

            });
        }

        /**
         * Sets the <code>text</code> property, wrapping it in centered
         * HTML unless it already starts with &lt;html&gt;.
         */               
        public void
        setText(String text)
        {
            // Plain text is wrapped as centred HTML; for example, "MC" becomes
            // "<html><center>MC</center></html>". Text already starting with <html>, and null,
            // pass through unchanged.
            if((text != null) && (!text.startsWith("<html>")))
                text = "<html><center>" + text + "</center></html>";
            super.setText(text);
        }

        protected void 
        updateColor() 
        {
            // When disabled only the foreground changes, to grey; the background keeps its last
            // value.
            if(isEnabled())
            {
                boolean selected = isSelected();
                if(!selected)
                {
                    setBackground(UIManager.getDefaults().getColor("Panel.background"));
                    setForeground(UIManager.getDefaults().getColor("Panel.foreground"));
                } else
                {
                    // Selected buttons take the Defaults.SelectionBackground and
                    // Defaults.SelectionForeground colours from UIManager.
                    setBackground(UIManager.getDefaults().getColor("Defaults.SelectionBackground"));
                    setForeground(UIManager.getDefaults().getColor("Defaults.SelectionForeground"));
                }
            } else
            {
                setForeground(Color.decode("#AAAAAA"));
            }
        }

        /**
         * Enables (or disables) the button and updates its colors.
         */               
        public void
        setEnabled(boolean enabled)
        {
            // super.setEnabled runs first so updateColor reads the new enabled state.
            super.setEnabled(enabled);
            updateColor();
        }
    }

    /**
     * Same HTML wrapping and enabled colouring as PanelToggleButton, but with no selected state or
     * change listener; InputButton builds on it.
     */
    private static class
    PanelButton 
    extends
    JButton
    {
        private static final long serialVersionUID = 1658636304904721081L;
        public PanelButton()
        {
            setMargin(new Insets(0, 0, 0, 0));
            updateColor();
        }


        /**
         * Sets the <code>text</code> property, wrapping it in centered
         * HTML unless it already starts with &lt;html&gt;.
         */               
        public void
        setText(String text)
        {
            if((text != null) && (!text.startsWith("<html>")))
                text = "<html><center>" + text + "</center></html>";
            super.setText(text);
        }

        protected void 
        updateColor() 
        {
            if(isEnabled())
            {
                setBackground(UIManager.getDefaults().getColor("Panel.background"));
                setForeground(UIManager.getDefaults().getColor("Panel.foreground"));
            } else
            {
                setForeground(Color.decode("#AAAAAA"));
            }
        }

        /**
         * Enables (or disables) the button and updates its colors.
         */               
        public void
        setEnabled(boolean enabled)
        {
            super.setEnabled(enabled);
            updateColor();
        }
    }

    private void 
    setLabel(VCPButton button) 
    {
        // A cancelled dialog returns null and leaves the label alone; an empty entry is passed on
        // as a new label.
        String msgIn = JOptionPane.showInputDialog(this, "Set " + button.getTypeText() + " Name", button.getNKLabel());
        if(msgIn != null)
        {
            button.setNKLabel(msgIn);
        }
    }

    private void 
    setValue(VCPButton button) 
    {
        // The dialog shows the value plus one and stores the entry minus one. For example, a
        // stored 4 shows as "5", and typing "7" stores 6. Non-numeric text makes Integer.parseInt
        // throw a NumberFormatException, which is not caught here.
        String msgIn = JOptionPane.showInputDialog(this, "Set " + button.getTypeText(), String.valueOf(button.getValue() + 1));

        if(msgIn != null)
        {
            int newValue = Integer.parseInt(msgIn) - 1;
            button.setValue(newValue);
        }
    }

    /**
     * Common operations the popup menu needs. The index is the button's position in its panel
     * array, and the value is the system number it maps to.
     */
    private interface
    VCPButton
    {
        public int  getIndex();
        public void setIndex(int index);

        public void add();
        public void remove();

        public int getValue();
        public void setValue(int newValue);

        public void setNKLabel(String newLabel);
        public String getNKLabel();

        public String getTypeText();
    }

    private class
    InputButton 
     extends 
    PanelButton
     implements 
    VCPButton
    {
        private static final long serialVersionUID = 6720521984736552813L;
        private int index;
        /**
         * The label comes from the system's input button string. Listeners are attached by
         * createInputButtons, not here.
         */
        public InputButton(int index) 
        {
            super();
            setIndex(index);
            setText(currentNKSystem.getInputButtonString(index));
        }

        public int  getIndex() { return index; }
        public void setIndex(int index) { this.index = index; }

        @Override
        public void add() 
        {
            currentNKSystem.addInputButton();
        }

        @Override
        public void remove() 
        {
            currentNKSystem.deleteInputButton(index);
        }

        @Override
        public void setValue(int newValue) 
        {
            currentNKSystem.setInputButtonValue(index, newValue);
        }

        @Override
        public String 
        getTypeText() { return "Input"; }

        @Override
        public int getValue() 
        {
            return currentNKSystem.getIn(index);
        }

        @Override
        public String getNKLabel() 
        {
            return currentNKSystem.getInputButtonString(index);
        }

        @Override
        public void setNKLabel(String newLabel) 
        {
            currentNKSystem.setInputButtonLabel(index, newLabel);
        }
    }

    private class
    LevelButton
     extends 
    PanelToggleButton
     implements 
    VCPButton
    {
        private static final long serialVersionUID = -1150311362110785268L;
        private int index;
        public LevelButton(int index) 
        {
            super();
            setIndex(index);
            setText(currentNKSystem.getLevelButtonString(index));
            // Registers the shared action listener itself, so clicks reach levelButtonClicked.
            addActionListener(inputActionListener);
        }

        public int  getIndex() { return index; }
        public void setIndex(int index) { this.index = index; }

        @Override
        public void add() 
        {
            currentNKSystem.addLevelButton();
        }

        @Override
        public void remove() 
        {
            currentNKSystem.deleteLevelButton(index);
        }

        @Override
        public int getValue() 
        {
            return currentNKSystem.getLev(index);
        }

        @Override
        public void setValue(int newValue) 
        {
            currentNKSystem.setLevelButtonValue(index, newValue);
        }

        @Override
        public String getTypeText() { return "Level"; }

        @Override
        public String getNKLabel() 
        {
            return currentNKSystem.getLevelButtonString(index);
        }

        @Override
        public void setNKLabel(String newLabel) 
        {
            currentNKSystem.setLevelButtonLabel(index, newLabel);
        }
    }

    private class
    OutputButton 
     extends 
    PanelToggleButton
     implements 
    VCPButton
    {
        private static final long serialVersionUID = -5952300619829535057L;
        private int index;
        public OutputButton(int index) 
        {
            super();
            setIndex(index);
            setText(currentNKSystem.getOutButtonString(index));
            // Registers the shared action listener itself, so clicks reach outputButtonClicked.
            addActionListener(inputActionListener);
        }

        public int  getIndex() { return index; }
        public void setIndex(int index) { this.index = index; }

        @Override
        public void add() 
        {
            currentNKSystem.addOutputButton();
            // Add, remove and setValue on outputs each call multiStatusRequest(255) after changing
            // the output list.
            currentNKSystem.multiStatusRequest(255);
        }

        @Override
        public void remove() 
        {
            currentNKSystem.deleteOutputButton(index);
            currentNKSystem.multiStatusRequest(255);
        }

        @Override
        public int getValue() 
        {
            return currentNKSystem.getOut(index);
        }

        @Override
        public void setValue(int newValue) 
        {
            currentNKSystem.setOutputButtonValue(index, newValue);
            currentNKSystem.multiStatusRequest(255);
        }

        @Override
        public void setNKLabel(String newLabel) 
        {
            currentNKSystem.setOutputButtonLabel(index, newLabel);
        }

        @Override
        public String getNKLabel() 
        {
            return currentNKSystem.getOutButtonString(index);
        }

        @Override
        public String getTypeText() { return "Output"; }
    }

    /**
     * Single-method callback that receives the menu's ActionEvent.
     */
    interface PopUpHandler
    {
        public void doAction(ActionEvent evt);
    }

}
