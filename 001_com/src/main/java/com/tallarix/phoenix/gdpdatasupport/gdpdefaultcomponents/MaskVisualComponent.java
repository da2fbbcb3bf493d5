/*
 * Draws up to 32 bit flags as a grid of image squares and lets the user change them with the
 * mouse. The grid has two rows of sixteen, with an extra gap after every eighth column. The flags
 * live in one int, selection: mouse handlers map the pointer to a bit index with getNumFromPos,
 * change bits through setSel or a toggle, and notify ChangeListeners on release. Drawing goes
 * through a cached image, img, which recreateImage rebuilds whole and updateSingleSquare patches
 * one square at a time; paintComponent copies it and outlines the hovered square. Drawing, hover
 * and hit testing all place squares from the same startX, startY, paddedBoxSize and halfWayGap
 * values.
 */
package com.tallarix.phoenix.gdpdatasupport.gdpdefaultcomponents;

import com.tallarix.phoenix.gdpdatasupport.editor.BluePanel;
import com.tallarix.tbusprotocols.DebugLog;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

/**
 * Component for editing bit flags as a bank of squares. Users can set and clear
 * multiple flags by dragging over the squares. This component can deal with up to
 * 32bit mask flags.
 *
 */
public class MaskVisualComponent extends JComponent
{       
    private int size;
       
    /**
     * One shared antialiasing hint, added to both the cached image's graphics and the direct
     * screen graphics so squares look the same on either path.
     */
    private final static RenderingHints AALIAS = new RenderingHints(
            RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    
    /**
     * Created on the first fire and then reused for every notification; its source is always this
     * component.
     */
    private ChangeEvent changeEvent = null;
    private EventListenerList listenerList = new EventListenerList();
    
    /**
     * These defaults are overwritten in init from the button image size, so paddedBoxSize stays
     * boxSize + 2, a one-pixel gap on each side of a square.
     */
    protected int boxSize = 24;
    protected int paddedBoxSize = 26;
    /**
     * Extra horizontal pixels between column 7 and column 8, which splits each row into two groups
     * of eight.
     */
    protected int halfWayGap = 6;
    
    private Color focusColor;
        
    private int dragY = -1, dragX;
    /**
     * Every constructor overwrites this default; the value decides the layout in getDimension and
     * bounds every index check.
     */
    private int numBits = 32;
    
    /**
     * Index of the square under the pointer, or -1 for none; paintComponent outlines this square
     * in orange.
     */
    private int hoverNum = -1;
    /**
     * Square currently held down, drawn with the darker image until release resets this to -1.
     */
    private int mouseDownNum = -1;

    /**
     * Direction of a multi-select drag: true sets each square crossed, false clears it. Decided by
     * the state of the square first pressed.
     */
    private boolean dragTurningOn = false;
    
    /**
     * When true, selection holds a square index rather than a bit mask; isSel, setSel and the
     * release handler branch on it.
     */
    private boolean intData = false;
    /**
     * Taken from the constructor's multi flag: true makes a click toggle one bit and a drag paint
     * many, false keeps one bit at a time.
     */
    private boolean allowDrag = false;
    
    private BufferedImage empty_8, empty_16, empty_32;
    
    private int lastClicked = -1;
    
    /**
     * Whole-component rendering of all squares and labels; null until the first paint or state
     * change that rebuilds it.
     */
    private BufferedImage img;
    
    /**
     * Cleared on each press and set by any drag step over a square, so mouseReleased can tell a
     * drag (notify only) from a plain click (apply and notify).
     */
    private boolean changedByDrag = false;
    
    //
    // Variables used when doing single item selection
    // When intData is true then we use this as the selection. The selection
    // is simply the bit number that is currently selected
    private int selection = 0;
    
    /**
     * Supplies the square images and their size; may be null until getButton fills it with the
     * shared instance.
     */
    private SquareButton sqb;
    
    private boolean drawNumbers = true;
    
    /**
     * If this is false then it cannot be edited by the user
     */
    private boolean editable = true;
    
    public MaskVisualComponent()
    {
            // Defaults to labelled squares using the shared button images, then to eight bits in
            // multi-select mode below.
            this(true, SquareButton.getInstance());
    }
    
    public MaskVisualComponent(boolean drawNumbers, SquareButton images)
    {
            this(8/* Bit Count */, true /* Multi Select? */, 
                            drawNumbers, images);
    }
    
    /**
     * numBits is expected in 1..32, since the layout has room for two rows of sixteen and the mask
     * is one int.
     */
    public MaskVisualComponent(int numBits, boolean multi, 
            boolean drawNumbers, SquareButton images)
    {
            sqb = images;
            
            this.drawNumbers = drawNumbers;
            this.numBits = numBits;
            
            this.intData = false;
            
            allowDrag = multi;
            
            // Runs last because it sizes the component from numBits and the button's image size,
            // both set above.
            init();
    }
    
    /**
     * Computes the preferred size from the bit count: a 3-pixel margin on each side (the 6 added
     * for the border), one row up to 16 bits and two rows beyond.
     */
    private static Dimension getDimension(int numBits,
                                          MaskVisualComponent comp)
    {
            int w, h;
            // Derived from the button rather than comp.paddedBoxSize so the result is right even
            // if called before init sets that field.
            int paddedBoxSize = comp.getButton().imageSize + 2;
            
            if( numBits <= 8 )
            {
                    // With paddedBoxSize 26, eight bits give 8 * 26 + 6 = 214 by 26 + 6 = 32
                    // pixels.
                    w = (numBits * paddedBoxSize) + 6 /* border */;
                    h = (paddedBoxSize) + 6 /* border */;
            }
            else if( numBits <= 16 )
            {
                    w = (numBits * paddedBoxSize) + 
                            6 /* border */ +
                            comp.halfWayGap;
                    
                    h = (paddedBoxSize) + 6 /* border */;
            }
            else
            {
                    // Past 16 bits the width stays at sixteen columns because bits 16 to 31 wrap
                    // to a second row; 24 or 32 bits both give 16 * 26 + 6 + 6 = 428 by 58.
                    w = (16 * paddedBoxSize) + 6 /* border */ + 
                            comp.halfWayGap;
                    
                    h = (paddedBoxSize * 2) + 6 /* border */;
            }
    
            return new Dimension(w, h);
    }
    
    public SquareButton getButton()
    {
            if( sqb == null )
            {
                    sqb = SquareButton.getInstance();
            }
            
            return sqb;
    }
    
    protected void init()
    {
            // Sizes come from the image actually used, so a different SquareButton changes the
            // whole grid scale.
            boxSize = getButton().imageSize;
            paddedBoxSize = boxSize + 2;
    
            Dimension dim = getDimension(numBits, this);
            setPreferredSize(dim);
    
            // Press, release and exit handling sit in mouseListener; drag painting and hover
            // tracking sit in the motion adapter below.
            addMouseListener(new mouseListener());
    
            addMouseMotionListener(new MouseMotionAdapter()
            {
                    public void mouseDragged(MouseEvent me)
                    {
                        boolean hoverPainted = false;
                        
                        // A read-only component ignores drags entirely, including hover updates.
                        if(!isEditable())
                            return;
                        
                            if(isEnabled())
                            {
                                    int val = getNumFromPos(me.getX(), me.getY());
            
                                    if( val >= 0 )
                                    {
                                            // Multi-select paints every square crossed toward
                                            // dragTurningOn, skipping squares already in that
                                            // state. Passing back over a square therefore does not
                                            // flip it again.
                                            if( allowDrag )
                                            {
                                                    boolean currentlySelected = isSel(val);
                                                    
                                                    if( currentlySelected != 
                                                        dragTurningOn )
                                                    {
                                                            setSel(val, 
                                                                    dragTurningOn);
                                                                                                                        
                                                            changedByDrag = true;
                                                    }
                                            }
                                            else
                                            {
                                                    // Single-select makes the square under the pointer
                                                    // the only set bit, so dragging moves the one
                                                    // selection along.
                                                    clearSel();
                                                    setSel(val, true);
                                                    
                                                    changedByDrag = true;
                                            }
                                            
                                            // setHover repaints only the old and new square areas,
                                            // then hoverNum moves to the square just handled.
                                            setHover(hoverNum, false);
                                            hoverNum = val;
                                            setHover(hoverNum, true);
                                            hoverPainted = true;
                                    }

                                    // Pointer off every square: hoverNum becomes -1, which removes
                                    // the outline on the next paint, and setHover on -1 does
                                    // nothing.
                                    if(!hoverPainted && hoverNum != val) 
                                    {
                                            setHover(hoverNum, false);
                                            hoverNum = val;
                                            setHover(hoverNum, true);
                                    }
                            }
                    }
    
                    public void mouseMoved(MouseEvent me)
                    {
                        if(!isEditable())
                            return;
                        
                            if(isEnabled())
                            {
                                    int val = getNumFromPos(me.getX(), me.getY());
            
                                    // Hover is only repainted when the pointer crosses into a
                                    // different square, not on every movement.
                                    if(hoverNum != val) 
                                    {
                                            setHover(hoverNum, false);
                                            hoverNum = val;
                                            setHover(hoverNum, true);
                                    }
                            }
                    }
            });
            
            addKeyListener(new KeyListener()
            {

                    public void keyTyped(KeyEvent e)
                    {
                    }

                    public void keyReleased(KeyEvent e)
                    {
                    }

                    public void keyPressed(KeyEvent e)
                    {
                    }
            });
    }
    
    /**
     * Handles the click half of editing: a press records what was pressed and which way a drag
     * should go, and a release either applies a click or reports a finished drag.
     */
    private class mouseListener extends MouseAdapter
    {
            public void mousePressed(MouseEvent me)
            {
                    if(!isEditable())
                        return;
                    
                    if(isEnabled())
                    {
                            // Record where the last click was
                            dragY = me.getY();
                            dragX = me.getX();
                            
                            // The held square is redrawn darker, so the cache is rebuilt only when
                            // the pressed square changes.
                            int val = getNumFromPos(me.getX(), me.getY());
            
                            hoverNum = val;
                            if( mouseDownNum != val )
                            {
                                    mouseDownNum = val;
                                    
                                    recreateImage();
                                    repaint();
                            }
            
                            // This is used to record whether we are trying to 
                            // set all the flags to on or off
                            dragTurningOn = !isSel(val);
                            // Reset on every press so a drag from an earlier gesture cannot make
                            // this release skip the click.
                            changedByDrag = false;
            
                            // Takes keyboard focus on each press.
                            requestFocus();
                    }
            }
            
            public void mouseClicked(MouseEvent me)
            { 
                    
            }
            
            public void mouseReleased(MouseEvent e)
            {
                    if(!isEditable() || !isEnabled())
                        return;
                    
                    DebugLog.addMessage("Release");
                    
                    // Cleared before the rebuild below so the pressed square returns to its normal
                    // image.
                    mouseDownNum = -1;
                    
                    if( changedByDrag )
                    {
                            // Bits were already changed square by square during the drag, so only
                            // listeners need telling.
                            flushSelection();
                    }
                    else
                    {
                            // Check if another individual was selected.
                            int val = getNumFromPos(e.getX(), e.getY());
                            // val is -1 when the pointer is off the grid; releasing there changes
                            // nothing and fires no event.
                            if( 
                                    (val >= 0) && 
                                    (!changedByDrag) && 
                                    (val < numBits) )
                            {

                                    // Work out new settings
                                    if( !intData )
                                    {
                                            if( allowDrag )
                                            {
                                                    // Toggle: with selection 0b0101, releasing on square
                                                    // 1 gives 0b0111 and releasing on square 2 gives
                                                    // 0b0001.
                                                    selection 
                                                            ^= (1 << val);
                                            }
                                            else
                                            {
                                                    // Single-select replaces the whole mask, for example
                                                    // square 4 gives 16.
                                                    selection = 
                                                            (1 << val);
                                            }
                                    }
                                    else
                                    {
                                            // Index mode stores the square number itself.
                                            selection = val;
                                    }

                                    flushSelection();
                            }
                    }
                    
                    recreateImage();
                    repaint();
            }
            
            public void mouseExited(MouseEvent e)
            {
                    if(!isEditable()) 
                    {
                            return;
                    }
                    
                    // Leaving the component drops the hover outline even while disabled, since
                    // only editability is checked.
                    setHover(hoverNum, false);
                    hoverNum = -1;
                    
                    recreateImage();
                    repaint();
            }
    }

    /**
     * Get the numeric representation of the squares clicked for this position
     * @param x
     * @param y
     * @return 
     */
    private int getNumFromPos(int x, int y)
    {
            // Starts at -1 so a position outside both rows, or outside the columns, stays a miss.
            int retVal = -1;
            
            if( ( x >= 0 ) && ( y >= 0 ) )
            {
                    int col = getColFromX(x);
                    if( col != -1 )
                    {
                            // Rows are paddedBoxSize tall from startY: the first row maps to the
                            // column number, the second to column + 16.
                            y -= startY;
                            if( y < paddedBoxSize )
                            {
                                    retVal = col;
                            }
                            else if( y < (paddedBoxSize * 2) )
                            {
                                    retVal = col + 16;
                            }
                    }
                    
                    // Squares past numBits are not drawn, so hits on their positions count as
                    // misses.
                    if( retVal >= numBits )
                    {
                            return -1;
                    }
                    else
                    {
                            return retVal;
                    }
            }
            else
            {
                    return -1;
            }
    }
    
    private int getColFromX(int x)
    {
            // Example with startX 3, paddedBoxSize 26 and halfWayGap 6: x = 246 becomes 243, which
            // is past 208 and below 422, so column (243 - 6) / 26 = 9.
            x = x - startX;
            
            // Check intial box?
            if( x < 0)
            {
                    // Points left of the first square count as column 0 rather than a miss.
                    return 0;
            }
            // Check left box?
            else if( x < (8 * paddedBoxSize) )
            {
                    // Left group of eight columns, no gap to subtract.
                    return x/paddedBoxSize;
            }
            // Check right box?
            else if( x < ( (16 * paddedBoxSize) + halfWayGap ) )
            {
                    // Right group: the gap is removed before dividing, so columns 8 to 15 line up
                    // with where drawSingleSquare placed them.
                    return (x-halfWayGap)/paddedBoxSize;
            }
            
            // Not in a box.
            return -1;
    }
    
    /**
     * Listeners hear only about edits made with the mouse; setSelection does not fire.
     */
    public void addChangeListener(ChangeListener cl)
    {
            listenerList.add(ChangeListener.class, cl);
    }
    
    public void removeChangeListener(ChangeListener cl)
    {
            listenerList.remove(ChangeListener.class, cl);
    }
    
    @Override
    public Dimension getMinimumSize()   
    {
            // Keeps layouts from shrinking the grid below the size that fits every square.
            return getPreferredSize();
    }
    
    /**
     * The listener list is a flat array of class and listener pairs, so the loop steps by two and
     * reads the listener at i + 1.
     */
    protected void fireChangeEvent()
    {
        // Guaranteed to return a non-null array
        Object[] listeners = listenerList.getListenerList();

        // Process the listeners last to first, notifying
        // those that are interested in this event
        for(int i = listeners.length - 2; i >= 0; i -= 2) 
        {
                if (listeners[i] == ChangeListener.class) 
                {
                    if (changeEvent == null) 
                    {
                        changeEvent = new ChangeEvent(this);
                    }
                        
                    ((ChangeListener) listeners[i + 1]).stateChanged(changeEvent);
                }
        }
    }

    /**
     * Labels are one-based, so bit 0 shows 1 and bit 31 shows 32.
     */
    private void drawSingleNumber(Graphics2D big, int i)
    {
            if( !isDrawNumbers() )
            {
                    return;
            }

            // Draw numbers
            big.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                            RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

            // The label is centred inside the padded cell using its measured bounds. Example: with
            // bounds height 12 and top -10, offsetY = (26 - 12) / 2 + 10 = 17 below the row's top.
            big.setFont(new Font("Arial", Font.PLAIN, 10));

            if( isEnabled() )
            {
                    // Selected labels take the panel foreground colour; unselected and disabled
                    // labels use dark grey.
                    if( isSel(i) )
                    {
                            big.setColor(BluePanel.FOREGROUND);
                    }
                    else
                    {
                            big.setColor(Color.DARK_GRAY);
                    }
            }
            else
            {
                    big.setFont(new Font("Arial", Font.PLAIN, 10));
                    big.setColor(Color.DARK_GRAY);
            }

            Rectangle2D rect = big.getFontMetrics().getStringBounds(
                            Integer.toString(i+1), big);

            int offsetX = (int) (rect.getX() + 
                    ((paddedBoxSize - rect.getWidth())/2d));
            
            int offsetY = (int) (((paddedBoxSize - rect.getHeight())/2d) - 
                    rect.getY());

            // Same four-way placement as drawSingleSquare. Bits 8 to 15 keep their full index
            // times the cell width plus the gap; bits 16 to 31 are shifted back by 16 columns and
            // down one row.
            if( i < 8 )
            {
                    big.drawString(Integer.toString(i + 1),
                            startX + (i*paddedBoxSize) + offsetX,
                            startY + offsetY);
            }
            else if( i < 16 )
            {
                    big.drawString(Integer.toString(i + 1),
                            startX + ((i)*paddedBoxSize) + offsetX + halfWayGap,
                            startY + offsetY);
            }
            else if( i < 24 )
            {
                    big.drawString(Integer.toString(i + 1),
                            startX + ((i-16)*paddedBoxSize) + offsetX,
                            startY + paddedBoxSize + offsetY);
            }
            else
            {
                    big.drawString(Integer.toString(i + 1),
                            startX + ((i-16)*paddedBoxSize) + offsetX + halfWayGap,
                            startY + paddedBoxSize + offsetY);
            }
    }

    private void drawNumbers(Graphics2D big)
    {
            // The dark grey colour is set before the early return, so the passed graphics is left
            // with that colour either way.
            big.setColor(Color.DARK_GRAY);

            if( !isDrawNumbers() )
            {
                    return;
            }

            for( int i = 0; i < numBits; i++ )
            {
                    drawSingleNumber(big, i);
            }
    }

    /**
     * Draws one square and its label into both the cached image and the live screen, so a change
     * shows at once without a full repaint. It does nothing before the cache exists, leaving the
     * first paint to build it.
     */
    private void updateSingleSquare(int i)
    {
        if(img != null) 
        {
            Graphics2D g2 = (Graphics2D) getGraphics();
            g2.addRenderingHints(AALIAS);

            Graphics2D imgG = (Graphics2D) img.getGraphics();

            drawSingleSquare(imgG, i);
            drawSingleSquare(g2, i);

            drawSingleNumber(imgG, i);
            drawSingleNumber(g2, i);
        }
    }

    /**
     * Repaints the area of hoverNum, not of val; every caller passes hoverNum, so the two agree.
     */
    private void setHover(int val, boolean on)
    {
        if((img != null) && (val >= 0) && (val < numBits)) 
        {
            int x, y, i;

            i = hoverNum;

            if(i < 8) 
            {
                    x = startX + (i * paddedBoxSize);
                    y = startY;
            } 
            else if(i < 16) 
            {
                    x = startX + ((i) * paddedBoxSize) +
                            halfWayGap;

                    y = startY;
            } 
            else if(i < 24) 
            {
                    x = startX + ((i - 16) * 
                            paddedBoxSize);

                    y = startY + paddedBoxSize;
            } 
            else 
            {
                    x = startX + ((i - 16) * 
                            paddedBoxSize) + halfWayGap;

                    y = startY + paddedBoxSize;
            }

            // One pixel wider and taller than the box because drawRect covers boxSize + 1 pixels,
            // which the orange outline needs cleared.
            repaint(x, y, boxSize + 1, boxSize + 1);
        }
    }

    /**
     * Picks one of six button images from enabled state, whether the square is held down, and
     * whether it is set. Held-down images apply only while enabled.
     */
    protected BufferedImage getImageForSquare(int i)
    {
            BufferedImage sqimg;

            if( isEnabled() )
            {
                    if(i == mouseDownNum)
                    {
                            if( isSel(i) )
                            {
                                    sqimg = getButton().litDarkImage;	
                            }
                            else
                            {
                                    sqimg = getButton().dark;
                            }
                    }
                    else
                    {
                            if( isSel(i) )
                            {
                                    sqimg = getButton().lit;
                            }
                            else
                            {			
                                    sqimg = getButton().square;
                            }	
                    }
            }
            else
            {
                    if( isSel(i) )
                    {
                            sqimg = getButton().disabledLit;
                    }
                    else
                    {
                            sqimg = getButton().disabledSquare;
                    }
            }

            return sqimg;
    }
    
    private void drawSingleSquare(Graphics2D big, int i)
    {
        BufferedImage sqimg = getImageForSquare(i);
        
        int x, y;

        // Example with startX 3, paddedBoxSize 26 and halfWayGap 6: bit 10 lands at x = 3 + 260 +
        // 6 = 269, y = 3; bit 27 at x = 3 + 11 * 26 + 6 = 295, y = 29.
        if( i < 8 )
        {
                x = startX + (i*paddedBoxSize);
                y = startY;
        }
        else if( i < 16 )
        {
                x = startX + ((i)*paddedBoxSize) + 
                        halfWayGap;

                y = startY;
        }
        else if( i < 24 )
        {
                x = startX + ((i-16) * paddedBoxSize);
                y = startY + paddedBoxSize;
        }
        else
        {
                x = startX + ((i-16) * 
                        paddedBoxSize) + halfWayGap;

                y = startY + paddedBoxSize;
        }

        // Copies only the top-left boxSize square of the source image at 1:1 scale.
        big.drawImage(sqimg, x, y, x + boxSize, y + boxSize, 
                0, 0, boxSize, boxSize/* Size */, this);
    }
    
    private void drawSquares(Graphics2D big, int numBits)
    {    
            for( int i = 0; i < numBits; i++ )
            {
                    drawSingleSquare(big, i);
            }
    }    

	/**
	 * Clears the selection.
	 */
    private void clearSel()
    {
            // Walks bits from the lowest, clearing and redrawing each set one, and stops once
            // selection reaches 0. Clearing bit 31 also ends the loop, because the shifted bit
            // reaches 1 << 31 before selection hits 0.
            int bitnum = 0;
            int bit = 1;

            while( selection != 0 )
            {
                    if( ( selection & bit ) != 0 )
                    {
                            selection = selection & ~bit;
                            updateSingleSquare(bitnum);
                    }

                    bitnum++;
                    bit <<= 1;
            }
    }
    
    private void setSel(int i, boolean sel)
    {
            // In mask mode only bit i changes; the other bits stay as they were.
            if( !intData )
            {
                    if( sel )
                    {
                            selection |= (1 << i);
                    }
                    else
                    {
                            selection &= ~(1 << i);
                    }
            }
            else // Single selection stores the bit number itself
            {
                    // In index mode, selecting stores i and redraws the old square so its lit
                    // image goes away; a request to deselect leaves selection unchanged.
                    if( sel )
                    {
                            int oldSelection = selection;
                            selection = i;
                            
                            updateSingleSquare(oldSelection);
                    }
            }

            updateSingleSquare(i);
    }
    
    private boolean isSel(int i)
    {
            if( !intData )
            {    
                    // Shift binds tighter than &, so this reads as (1 << i) & selection.
                    if( (1 << i & selection) != 0 )
                    {
                            return true;	
                    }
                    else
                    {
                            return false;
                    }
            }
            else
            {
                    if( selection == i )
                    {
                            return true;
                    }
                    else
                    {
                            return false;
                    }
            }
    }
    
    private void flushSelection()
    {
            // Kept separate so every user-made change goes through one notification point.
            fireChangeEvent();
    }       
  
    private void recreateImage()
    {
            Dimension compDim = getDimension(numBits, this);
            
            // A new image the size of the preferred dimension is allocated on each rebuild, then
            // every square and label is drawn into it.
            img = new BufferedImage(compDim.width,
                                            compDim.height, 
                                            BufferedImage.TYPE_4BYTE_ABGR);
            
            Graphics2D g2 = (Graphics2D) img.getGraphics();

            g2.addRenderingHints(AALIAS);

            boolean hasFocus = hasFocus();

            this.drawSquares(g2, numBits);

            this.drawNumbers(g2);
    }

    /**
     * A 3-pixel offset on each side, matching the 6 added for the border in getDimension, so
     * squares sit inside the preferred size.
     */
    int startX = 3, startY = 3;
    
    BufferedImage bi;
    Graphics2D big;
    
    /**
     * Try to centre the graphic on the screen
     * @param w
     * @param h 
     */
    private void setCenterValues(int w, int h)
    {
            boolean print = startX == -1;

            int comph, compw;

            if( numBits <= 8 )
            {
                    comph = 13;
                    compw = numBits * boxSize - 1;
            }
            else if( numBits <= 16 )
            {
                    comph = 13;
                    compw = (8 * boxSize - 1) + 6 + (((numBits-8)) * boxSize)-1;
            }
            else
            {
                    comph = 30;
                    compw = (16 * boxSize) + 5;
            }

            startX = (int) ( ((w/2f)) - (compw /2f));
            startY = (int) ( ((h/2f)) - (comph/2f));

            if( print )
            {
                    DebugLog.addMessage("w="+w+", h="+h+" | cW="+compw+", cH="
                                            +comph+" | x="+startX+", y="+startY);
            }
    }

    /**
     * Set the value of the data that is being represented by the selection.
     * @param selection 
     */
    public void setSelection(int selection)
    {
            switch(numBits)
            {
                    // Bits above numBits are stripped so isSel and getSelection never see flags
                    // that have no square.
                    case 8:
                            selection = 0xFF & selection;
                            break;
                    case 16:
                            selection = 0xFFFF & selection;
                            break;
                    // All 32 bits fit the int, so no mask is needed.
                    case 32:
         
                            break;
                    default:
                            // Builds numBits low ones: for 12 bits the mask is 0xFFF, so 0x1234
                            // becomes 0x234.
                            int mask = 0;
                            
                            for (int i = 0; i < numBits; i++)
                            {
                                mask = (mask << 1) | 1;
                            }
                            
                            selection = selection & mask;
                            break;
            }
            
            this.selection = selection;
            
            // Repaints the whole grid from the new value without notifying change listeners.
            recreateImage();
            repaint();
    }
    
    /**
     * Gets the value being represented by the current selection.
     * @return 
     */
    public int getSelection()
    {
            // In mask mode bit i belongs to the square labelled i + 1.
            return selection;
    }
    
    @Override
    protected void paintComponent(Graphics g)
    {
            super.paintComponent(g);
            
            // The cache is built lazily here because img stays null until the first paint or state
            // change.
            if(img == null) 
            {
                    recreateImage();
            }
            
            // An opaque component fills its background before the cached image, which has
            // transparent areas between squares.
            if (isOpaque()) 
            {
                g.setColor(getBackground());
                g.fillRect(0, 0, getWidth(), getHeight());
            }
            
            g.drawImage(img, 0, 0, this);
            
            // The hover outline is drawn over the cached image on every paint rather than stored
            // in it, so moving the hover only needs a partial repaint.
            if((hoverNum >= 0) && 
               (hoverNum >= 0) && 
               (hoverNum < numBits)) 
            {
                    int x, y, i;
                    i = hoverNum;

                    if(i < 8) 
                    {
                            x = startX + (i * paddedBoxSize);
                            y = startY;
                    } 
                    else if(i < 16) 
                    {
                            x = startX + ((i) * paddedBoxSize) +
                                    halfWayGap;

                            y = startY;
                    } 
                    else if(i < 24) 
                    {
                            x = startX + ((i - 16) * 
                                    paddedBoxSize);

                            y = startY + paddedBoxSize;
                    } 
                    else 
                    {
                            x = startX + ((i - 16) * 
                                    paddedBoxSize) + halfWayGap;

                            y = startY + paddedBoxSize;
                    }

                    g.setColor(Color.ORANGE);
                    g.drawRect(x, y, boxSize, boxSize);
            }
    }
    
    @Override
    public void setEnabled(boolean enabled)
    {
            // Switching enabled state changes every square's image and label colour, so an
            // existing cache is rebuilt. Without a cache, the first paint draws the new state.
            super.setEnabled(enabled);
            
            if(img != null) 
            {
                    recreateImage();
                    repaint();
            }
    }

    /**
     * Returns true if numbers are being drawn
     * @return 
     */
    public boolean isDrawNumbers()
    {
        return drawNumbers;
    }

    public boolean isEditable()
    {
        return editable;
    }

    public void setEditable(boolean editable)
    {
        // Only the mouse handlers read this; the squares look the same whether or not the
        // component is editable.
        this.editable = editable;
    }
}
